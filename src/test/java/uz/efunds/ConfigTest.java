/*
 * Checks Config's lookup order and defaults. A system property beats an environment variable,
 * which beats the default; blank values count as unset and values are trimmed. The backend address
 * loses a trailing slash. On a phone platform the mobile hooks load as GluonMobile, while the data
 * directory falls back to .efunds under the user's home. The last test swaps Config's private
 * static fields by reflection and restores them in finally.
 */
package uz.efunds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Field;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import uz.efunds.mobile.GluonMobile;

/** Start-up switches (job 41) and the phone hooks (job 44). */
class ConfigTest {

    @Test
    void propertyWinsThenEnvironmentThenDefaultAndBlankCountsAsUnset() {
        System.setProperty("efunds.test.key", "  from-prop  ");
        // The spaces around the property value are trimmed.
        assertEquals("from-prop", Config.get("EFUNDS_TEST_UNSET_ENV", "efunds.test.key", "def"));
        System.setProperty("efunds.test.key", " ");
        // PATH is set in every environment, so a blank property falls through to it.
        assertEquals(System.getenv("PATH").trim(), Config.get("PATH", "efunds.test.key", "def"));
        System.clearProperty("efunds.test.key");
        assertEquals("def", Config.get("EFUNDS_TEST_UNSET_ENV", "efunds.test.key", "def"));
        // A null default is passed through when nothing is set.
        assertNull(Config.get("EFUNDS_TEST_UNSET_ENV", "efunds.test.key", null));
    }

    @Test
    void backendAddressDropsTrailingSlashAndSkipsAnUnfilledBuildValue() {
        // The earlier value is kept so the finally block can put it back for later tests.
        String old = System.getProperty("efunds.url");
        try {
            System.setProperty("efunds.url", "http://example.test:9000/");
            assertEquals("http://example.test:9000", Config.baseUrl());
            System.clearProperty("efunds.url");
            // The test build bakes in no server.url, so the placeholder is skipped.
            assertEquals("http://localhost:8080", Config.defaultUrl());
        } finally {
            if (old != null) System.setProperty("efunds.url", old);
        }
    }

    @Test
    void onAPhoneConfigLoadsGluonHooksAndFallsBackToHomeWithoutAttachStorage() throws Exception {
        String platform = System.getProperty("javafx.platform");
        // Saving dataDir, hooks and hooksLoaded first lets the test reset Config to an unloaded
        // state and then restore it exactly.
        Object[] saved = {field("dataDir").get(null), field("hooks").get(null), field("hooksLoaded").get(null)};
        try {
            System.setProperty("javafx.platform", "android");
            field("dataDir").set(null, null);
            field("hooks").set(null, null);
            // Setting hooksLoaded to false forces mobileHooks to load again under the android
            // platform setting.
            field("hooksLoaded").set(null, false);
            assertInstanceOf(GluonMobile.class, Config.mobileHooks());
            // No Attach storage service on this machine: the hook fails, home is next.
            assertEquals(Path.of(System.getProperty("user.home"), ".efunds"), Config.dataDir());
        } finally {
            if (platform == null) System.clearProperty("javafx.platform");
            else System.setProperty("javafx.platform", platform);
            field("dataDir").set(null, saved[0]);
            field("hooks").set(null, saved[1]);
            field("hooksLoaded").set(null, saved[2]);
        }
    }

    private static Field field(String name) throws Exception {
        Field f = Config.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
