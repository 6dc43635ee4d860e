/*
 * Drives the running app end to end against a test server for the account flows: sign-up, e-mail
 * verification, sign-in, password reset, saved sessions, sign-out, onboarding, language change,
 * input rules and the handling of rejected tokens. Each test starts the app through the shared
 * UiTest helpers and acts on visible text looked up by translation key. It then checks both the
 * screen shown and the server's record of the user. The static helpers wait for a screen class,
 * create an unverified user, and sign in either through the autologin properties or through the
 * form.
 */
package uz.efunds;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import uz.efunds.api.ApiClient;
import uz.efunds.api.Session;
import uz.efunds.model.ApiKey;
import uz.efunds.model.Source;
import uz.efunds.model.User;
import uz.efunds.ui.AuthView;
import uz.efunds.ui.OnboardingView;
import uz.efunds.ui.Shell;
import uz.efunds.ui.VerifyEmailView;

class AccountJobsTest extends UiTest {

    static void onScreen(Class<?> c) {
        waitUntil(c.getSimpleName(), () -> c.isInstance(App.get().currentScreen()));
    }

    static String unverifiedUser() throws Exception {
        // nanoTime makes each address unique, so tests never collide on an existing account.
        String email = "unv" + System.nanoTime() + "@test.uz";
        get(new ApiClient(url).register(email, "secret1", "Unv User"));
        return email;
    }

    static void autologin(String email) {
        // Helper-made users all have the password secret1, which these properties replay at
        // launch.
        System.setProperty("efunds.autologin.email", email);
        System.setProperty("efunds.autologin.password", "secret1");
        startApp();
    }

    static void signIn(String email, String password) {
        fill(t("auth.emailPrompt"), email);
        fill(t("auth.passwordPrompt"), password);
        click(t("auth.signIn"));
    }

    @Test void signIn() throws Exception {
        String email = newUser(true);
        get(api(email).updateMe(ApiClient.body("language", "ru")));
        startApp();
        signIn(email, "secret1");
        onScreen(Shell.class);
        assertEquals(email, App.user().email);
        waitUntil("language synced", () -> "en".equals(App.user().language));
        assertEquals("en", me(email).language);
    }

    @Test void createAccount() throws Exception {
        String email = "new" + System.nanoTime() + "@test.uz";
        startApp();
        click(t("auth.createAccount"));
        fill(t("auth.namePrompt"), "Nodira Karimova");
        fill(t("auth.emailPrompt"), email);
        fill(t("auth.passwordPrompt"), "pass123");
        click(t("auth.createAccountBtn"));
        onScreen(VerifyEmailView.class);
        assertShows(t("verify.sub", email));
        // Logging in through the API proves the account exists with the typed name and the app's
        // language, with its e-mail still unverified.
        User u = get(new ApiClient(url).login(email, "pass123")).user;
        assertEquals("Nodira Karimova", u.name);
        assertEquals("en", u.language);
        assertFalse(u.emailVerified);
    }

    @Test void verifyEmail() throws Exception {
        String email = unverifiedUser();
        String old = server.lastCode(email);
        autologin(email);
        onScreen(VerifyEmailView.class);
        click(t("verify.resend"));
        waitText(t("verify.sent", email));
        String shown = fx(UiTest::texts);
        // The countdown may already have ticked once, so either 60 or 59 is accepted.
        assertTrue(shown.contains(t("verify.resendIn", 60)) || shown.contains(t("verify.resendIn", 59)), shown);
        String code = server.lastCode(email);
        // A resend must issue a new code, not repeat the first one.
        assertNotEquals(old, code);
        // The code is entered through the view's own test entry point on the FX thread.
        fx(() -> { ((VerifyEmailView) App.get().currentScreen()).devEnterCode(code); return null; });
        onScreen(OnboardingView.class);
        assertTrue(me(email).emailVerified);
    }

    @Test void resetForgottenPassword() throws Exception {
        String email = newUser(true);
        startApp();
        fill(t("auth.emailPrompt"), email);
        click(t("auth.forgot"));
        click(t("forgot.send"));
        waitText(t("forgot.codeTitle"));
        fx(() -> { ((AuthView) App.get().currentScreen()).devEnterCode(server.lastCode(email)); return null; });
        fill(t("forgot.newPasswordPrompt"), "brandnew9");
        click(t("forgot.save"));
        onScreen(Shell.class);
        assertNotNull(get(new ApiClient(url).login(email, "brandnew9")).token);
        // The old password must stop working once the new one is saved.
        assertThrows(Exception.class, () -> get(new ApiClient(url).login(email, "secret1")));
    }

    @Test void signInAtLaunch() throws Exception {
        String email = newUser(true);
        startSignedIn(email);
        Session s = Session.load();
        assertEquals(email, s.email);
        assertEquals(url, s.baseUrl);
        closeApp();
        // With the autologin e-mail cleared, the second launch can only sign in from the saved
        // session file.
        System.clearProperty("efunds.autologin.email");
        startApp();
        onScreen(Shell.class);
        assertEquals(email, App.user().email);
    }

    @Test void signOut() throws Exception {
        String email = newUser(true);
        startSignedIn(email);
        click(t("nav.settings"));
        click(t("set.logout"));
        onScreen(AuthView.class);
        // Signing out deletes the saved session and clears the current user.
        assertNull(Session.load());
        assertNull(App.user());
    }

    @Test void onboarding() throws Exception {
        String email = newUser(false);
        autologin(email);
        onScreen(OnboardingView.class);
        // The lower-case currency typed here must come back upper-case on the server.
        fill(t("onb.otherCurrency"), "eur");
        click(t("common.continue"));
        fill("0", "2500");
        click(t("common.continue"));
        fill(t("src.namePrompt"), "Acme job");
        fill("0", "900");
        click(t("onb.finish"));
        onScreen(Shell.class);
        User u = me(email);
        assertTrue(u.onboarded);
        assertEquals("EUR", u.currency);
        assertEquals(2500, u.startingBalance, 0.001);
        Source src = get(api(email).sources()).get(0);
        assertEquals("Acme job", src.name);
        assertEquals(900, src.expectedAmount, 0.001);
    }

    @Test void changeLanguage() throws Exception {
        String email = newUser(true);
        // The language property is cleared so the choice made in settings can take effect; finally
        // restores en for the other tests.
        System.clearProperty("efunds.lang");
        try {
            startSignedIn(email);
            click(t("nav.settings"));
            click(t("lang.name.uz"));
            waitUntil("uz screen", () -> I18n.lang().equals("uz") && texts().contains(t("set.logout")));
            // The key now resolves to a non-English text, which proves the bundle switched.
            assertNotEquals("Sign out", t("set.logout"));
            assertEquals("uz", Prefs.language());
            waitUntil("server language", () -> "uz".equals(App.user().language));
            assertEquals("uz", me(email).language);
        } finally {
            System.setProperty("efunds.lang", "en");
            I18n.set("en");
        }
    }

    // ---- rules ----

    @Test void authInputChecks() throws Exception {
        startApp();
        signIn("not-an-email", "secret1");
        waitText(t("auth.errEmail"));
        // A real account with the password 12345 must still fail, with the password error.
        signIn(newUser(true), "12345");
        waitText(t("auth.errPassword"));
        click(t("auth.createAccount"));
        String email = "noname" + System.nanoTime() + "@test.uz";
        fill(t("auth.emailPrompt"), email);
        fill(t("auth.passwordPrompt"), "secret1");
        click(t("auth.createAccountBtn"));
        waitText(t("auth.errName"));
        sleep(500);
        // Half a second later the form is still shown, and the login below proves no account was
        // made.
        assertTrue(fx(() -> App.get().currentScreen() instanceof AuthView));
        assertThrows(Exception.class, () -> get(new ApiClient(url).login(email, "secret1")));
    }

    @Test void codeChecks() throws Exception {
        String email = unverifiedUser();
        autologin(email);
        onScreen(VerifyEmailView.class);
        // A three-digit code must be refused and must leave the account unverified.
        fx(() -> { ((VerifyEmailView) App.get().currentScreen()).devEnterCode("123"); return null; });
        click(t("verify.button"));
        waitText(t("verify.errCode"));
        assertFalse(me(email).emailVerified);
        // Choosing another address drops the saved session as well.
        click(t("verify.otherEmail"));
        onScreen(AuthView.class);
        assertNull(Session.load());
        click(t("auth.forgot"));
        fill(t("auth.emailPrompt"), "nobody");
        click(t("forgot.send"));
        waitText(t("auth.errEmail"));
    }

    @Test void onboardingChecks() throws Exception {
        String email = newUser(false);
        autologin(email);
        onScreen(OnboardingView.class);
        // A two-letter currency, a malformed balance, a blank source name and a negative amount
        // are each refused in turn, and none of them lets onboarding finish.
        fill(t("onb.otherCurrency"), "EU");
        click(t("common.continue"));
        waitText(t("onb.errCurrency"));
        fill(t("onb.otherCurrency"), "USD");
        click(t("common.continue"));
        fill("0", "1.2.3");
        click(t("common.continue"));
        waitText(t("onb.errBalance"));
        fill("0", "100");
        click(t("common.continue"));
        fill(t("src.namePrompt"), " ");
        fill("0", "50");
        click(t("onb.finish"));
        waitText(t("src.errName"));
        fill(t("src.namePrompt"), "Job");
        fill("0", "-5");
        click(t("onb.finish"));
        waitText(t("src.errAmount"));
        assertFalse(me(email).onboarded);
    }

    @Test void savedSessionOnlyForSameServer() throws Exception {
        String email = newUser(true);
        String token = get(api(email).login(email, "secret1")).token;
        // A valid token saved for a different server must not be used: the app stays on sign-in
        // with no user.
        Session.save(token, email, "http://other-server:9");
        startApp();
        onScreen(AuthView.class);
        sleep(500);
        assertTrue(fx(() -> App.get().currentScreen() instanceof AuthView && App.user() == null));
        closeApp();
        // A token this server does not know is discarded quietly, without the session-expired
        // message.
        Session.save("unknown-token", email, url);
        startApp();
        onScreen(AuthView.class);
        waitUntil("session cleared", () -> Session.load() == null);
        assertFalse(fx(UiTest::texts).contains(t("err.sessionExpired")));
    }

    @Test void unauthorizedLogsOutExceptOnAuthCalls() throws Exception {
        String email = newUser(true);
        // A fresh API key serves as the saved session token, so deleting the key later revokes the
        // session.
        ApiKey key = get(api(email).createKey("desk"));
        Session.save(key.key, email, url);
        startApp();
        onScreen(Shell.class);
        // A failed login made through the app's own client must not count as an expired session.
        fx(() -> App.api().login(email, "wrong-pass"));
        sleep(800);
        assertTrue(fx(() -> App.get().currentScreen() instanceof Shell));
        assertFalse(fx(UiTest::texts).contains(t("err.sessionExpired")));
        get(api(email).deleteKey(key.id));
        // Navigating reloads the page; its calls now fail with the deleted key, which signs the
        // user out.
        fx(() -> { App.get().shell().navigate(Shell.Page.NOTEBOOK); return null; });
        waitText(t("err.sessionExpired"));
        onScreen(AuthView.class);
        assertNull(Session.load());
        assertNull(App.user());
    }

    @Test void unverifiedUserGoesToCodeScreen() throws Exception {
        String email = unverifiedUser();
        startApp();
        signIn(email, "secret1");
        onScreen(VerifyEmailView.class);
        closeApp();
        // Resuming the saved session of an unverified user must also land on the code screen,
        // without showing the server's verify-first error.
        Session.save(get(api(email).login(email, "secret1")).token, email, url);
        startApp();
        onScreen(VerifyEmailView.class);
        sleep(1000);
        assertTrue(fx(() -> App.get().currentScreen() instanceof VerifyEmailView));
        assertFalse(fx(UiTest::texts).contains("Please verify your e-mail first"));
    }

    @Test void i18nFallbackAndFormatting() throws Exception {
        try {
            I18n.set("uz");
            String uz = t("set.logout");
            Field f = I18n.class.getDeclaredField("CACHE");
            f.setAccessible(true);
            // Removing the key from the cached uz bundle forces a lookup miss, which must fall
            // back to English; finally puts the key back.
            Properties p = ((Map<String, Properties>) f.get(null)).get("uz");
            p.remove("set.logout");
            try { assertEquals("Sign out", t("set.logout")); } finally { p.setProperty("set.logout", uz); }
            assertNotEquals("Sign out", uz);
            I18n.set("en");
            assertEquals("Step 2 of 3", t("onb.step", 2, 3));
            assertEquals("Can't reach the server at http://x. Check your connection.", t("err.unreachable", "http://x"));
            // Number arguments are formatted with grouping, so 1500 shows as 1,500.
            assertEquals("Resend in 1,500s", t("verify.resendIn", 1500));
        } finally {
            I18n.set("en");
        }
    }
}
