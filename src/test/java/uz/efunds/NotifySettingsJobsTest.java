/*
 * Drives the running JavaFX app through its scene graph to check notifications, settings and
 * start-up switches, and checks every result against the backend through ApiClient. Each action
 * first waits for a visible node matched by predicates (has, button, tip, css) inside a window
 * chosen by MAIN, POPUP or PICKER, or inside a given node. It then acts on the FX thread through
 * fx and confirms the saved state with polling API reads. The start-screen property and the static
 * Currencies flag are shared with later tests, so they are reset in finally blocks. The
 * remote-control test instead runs the app in a child JVM and steers it by writing command files
 * into a temporary directory.
 */
package uz.efunds;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.http.HttpClient;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.*;

import javafx.application.Application;
import javafx.scene.*;
import javafx.scene.control.*;
import javafx.stage.*;

import org.junit.jupiter.api.Test;

import uz.efunds.api.*;
import uz.efunds.model.Notification;
import uz.efunds.ui.*;

/** Jobs 34–43: notifications, settings and the start-up switches. */
class NotifySettingsJobsTest extends UiTest {
    /**
     * Tests wait for this text in the pop-up or the sheet as proof that the push channel has
     * delivered its first notification.
     */
    static final String REMINDER = "Anything spent today?"; // the stand-in's, on connect

    /** 34: the bell badge counts open notifications and opens their list. */
    @Test void bellCountsAndListsOpenNotifications() throws Exception {
        String email = newUser(true);
        // The insight is raised before the app starts, so together with the reminder sent on
        // connect two notifications are open, and that is why the badge must read 2.
        Notification insight = get(api(email).testNotification("insight"));
        startSignedIn(email);
        Node bell = bell();
        // The badge sits beside the bell, so the search starts at the bell's parent and not at the
        // whole window.
        Label badge = (Label) in(bell.getParent(), css("badge"));
        waitUntil("badge 2", () -> "2".equals(badge.getText()));
        press(bell);
        Node sheet = in(MAIN, css("sheet"));
        in(sheet, has(insight.title));
        in(sheet, has(REMINDER));
    }

    /** 35: one raised while the app runs pops up in its own window. */
    @Test void pushedNotificationPopsUp() throws Exception {
        String email = newUser(true);
        ApiClient api = api(email);
        get(api.createSource(ApiClient.body("name", "Acme Payroll", "pay_days", List.of(28), "expected_amount", 3_200_000)));
        startSignedIn(email);
        // Waiting for the reminder first shows that the channel is connected, so the payday prompt
        // raised next arrives as a live push rather than in the initial load.
        in(POPUP, has(REMINDER));
        get(api.testNotification("income_prompt"));
        in(POPUP, has("Payday: Acme Payroll"));
    }

    /** 36: answer (over the channel), acknowledge, dismiss. */
    @Test void answerAcknowledgeAndDismiss() throws Exception {
        String email = signedIn();
        ApiClient api = api(email);
        // The amount is typed with a space the way a user writes it; the check below expects the
        // number 45,000.
        type(in(POPUP, css("notif-amount")), "45 000");
        press(in(POPUP, button(t("common.save"))));
        waitText(t("notif.expenseSaved"));
        // eventually polls up to 40 times, 150 ms apart, which is about 6 s, before it fails.
        eventually("expense 45,000", () -> spent(api, 45_000));

        Notification ack = get(api.testNotification("insight"));
        in(POPUP, has(ack.title));
        press(in(POPUP, button(t("notif.gotIt"))));
        eventually("acknowledged", () -> !open(api, ack.id)); // well before the 12 s auto-ack

        Notification dis = get(api.testNotification("insight"));
        // This second insight is handled through the bell's sheet instead of the pop-up.
        press(bell());
        Node sheet = in(MAIN, css("sheet"));
        in(sheet, has(dis.title));
        press(in(sheet, button(t("notif.dismiss"))));
        // Dismissing the only open entry leaves the sheet empty, so its empty-state text must
        // appear.
        waitText(t("notif.caughtUp"));
        eventually("dismissed", () -> !open(api, dis.id));
    }

    /** 37: Settings sends a test of the picked kind; shows live. */
    @Test void settingsSendsATestNotification() throws Exception {
        String email = signedIn();
        // The settings page's live marker depends on the push channel, so the test waits for the
        // connection before it opens the page.
        waitUntil("channel", () -> App.get().notifications().isConnected());
        settings();
        waitText("● " + t("set.live"));
        click(t("notifkind.insight"));
        click(t("set.sendTest"));
        waitText(t("set.testSent"));
        // The pop-up title must equal that of the first open insight the API lists, which ties the
        // pop-up to the test that Settings requested.
        in(POPUP, has(get(api(email).openNotifications()).stream().filter(x -> "insight".equals(x.kind)).findFirst().orElseThrow().title));
    }

    /** 38: profile name and main currency. */
    @Test void profileSavesNameAndMainCurrency() throws Exception {
        String email = signedIn();
        settings();
        // The name field has no distinct marker, so it is found by the default profile name that a
        // new user starts with.
        TextInputControl name = (TextInputControl) in(MAIN, n -> n instanceof TextField f && "Test User".equals(f.getText()));
        type(name, "Dilnoza Karimova");
        press(in(MAIN, n -> n instanceof CurrencyPicker));
        press(in(PICKER, has("USD")));
        // Picking a new main currency shows a warning that names it before anything is saved.
        waitText(t("set.mainWarn", "USD"));
        click(t("set.saveProfile"));
        waitText(t("set.profileSaved"));
        // Both values are read back from the server, so they must have been stored, not only
        // shown.
        assertEquals("Dilnoza Karimova", me(email).name);
        assertEquals("USD", me(email).currency);
    }

    /** 39: favourite currencies: add from the list, remove. */
    @Test void favouriteCurrenciesAddAndRemove() throws Exception {
        String email = signedIn();
        settings();
        click(t("set.addCurrency"));
        fill(t("cur.search"), "pound");
        press(in(PICKER, has("GBP")));
        // Picking from the list saves the currency at once; no separate save button is pressed.
        eventually("GBP added", () -> me(email).currencies.contains("GBP"));
        // Each favourite currency row has a label that starts with the code and " · ", and that
        // row's remove button is among the label's siblings.
        Node usd = in(MAIN, n -> n instanceof Label l && l.getText() != null && l.getText().startsWith("USD · "));
        press(in(usd.getParent(), n -> n instanceof Button));
        // Both conditions are required so that removing USD must not also drop the GBP added just
        // before.
        eventually("USD removed", () -> !me(email).currencies.contains("USD") && me(email).currencies.contains("GBP"));
    }

    /** 40: an API key is created, shown, works, deleted. */
    @Test void apiKeyCreatedShownAndDeleted() throws Exception {
        String email = signedIn();
        ApiClient api = api(email);
        settings();
        // A new user has no keys, so the empty-state text must show before any key is created.
        waitText(t("set.noKeys"));
        fill(t("set.keyNamePrompt"), "Telegram bot");
        click(t("set.createKey"));
        waitText(t("set.newKey", "Telegram bot"));
        // The new key is read from the monospaced text field, and it is read on the FX thread.
        String key = fx(() -> ((TextField) find(MAIN, n -> n instanceof TextField && css("mono").test(n))).getText());
        assertEquals(List.of("Telegram bot"), get(api.keys()).stream().map(k -> k.name).toList());
        // A fresh client that never signed in uses the key as its token; receiving the same
        // account's email proves that the key authenticates.
        ApiClient bot = new ApiClient(url);
        bot.setToken(key);
        assertEquals(email, get(bot.me()).email);
        // The delete button shows no text, so it is found by its tooltip.
        press(in(MAIN, tip(t("set.deleteKey"))));
        waitText(t("set.noKeys"));
        assertTrue(get(api.keys()).isEmpty());
    }

    /** 41: sign-in names the -Defunds.url backend. */
    @Test void signInShowsTheConfiguredServer() {
        startApp();
        // Without a sign-in the app stays on the sign-in screen, and that screen names the
        // configured url.
        waitText(t("common.server", url));
    }

    /** 42: -Defunds.start.screen opens that page; unknown ids ignored. */
    @Test void startScreenOpensAfterSignIn() throws Exception {
        String email = newUser(true);
        // The property is set before the app starts and cleared in finally, so later tests in this
        // JVM open the default page.
        System.setProperty("efunds.start.screen", "debts");
        try {
            startSignedIn(email);
            waitUntil("debts page", () -> App.get().shell().currentPage() == Shell.Page.DEBTS);
            // Asking for an unknown id must leave the current page unchanged, and the check reads
            // the page on the FX thread.
            fx(() -> { App.get().shell().openDevScreen("nowhere"); return null; });
            assertEquals(Shell.Page.DEBTS, fx(() -> App.get().shell().currentPage()));
        } finally { System.clearProperty("efunds.start.screen"); }
    }

    /** 43: EFUNDS_DEV_DIR is env-only, so a child JVM runs the app. */
    @Test void remoteControlRunsTheCommandFile() throws Exception {
        String email = newUser(true);
        // The temporary directory is the child's home, its command channel and the place of its
        // log; out.txt is read for the text its dump commands write.
        Path dir = Files.createTempDirectory("efunds-dev"), out = dir.resolve("out.txt");
        // The child runs Launch with this JVM's java binary and class path, with user.home pointed
        // at the temporary directory so that anything the app stores under home stays there.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + dir, Launch.class.getName()).redirectErrorStream(true).redirectOutput(dir.resolve("log").toFile());
        pb.environment().putAll(Map.of("EFUNDS_DEV_DIR", "" + dir, "EFUNDS_URL", url, "EFUNDS_LANG", "en",
                "EFUNDS_AUTOLOGIN_EMAIL", email, "EFUNDS_AUTOLOGIN_PASSWORD", "secret1"));
        Process p = pb.start();
        try {
            // The loop fails after 60 s and sleeps 1 s between rounds.
            long end = System.currentTimeMillis() + 60_000;
            // step stays 0 while the shell is still loading and becomes 1 once the key commands
            // are sent; after that the loop only waits for a dump that shows the new key.
            for (int step = 0; !read(out).contains(t("set.newKey", "Remote bot")); sleep(1000)) {
                // The failure message points at the directory, where the child's log shows what
                // went wrong.
                assertTrue(p.isAlive() && System.currentTimeMillis() < end, "see " + dir);
                if (step == 0 && read(out).contains(t("set.saveProfile"))) // the shell is up: create a key
                    send(dir, "fill Key name=Remote bot\nclick " + t("set.createKey") + "\nwait 1500\ndump\n", ++step);
                else if (step == 0) send(dir, "nav settings\ndump\n", 0);
            }
            // The key must also exist on the server and not only appear in the child's dump.
            assertTrue(get(api(email).keys()).stream().anyMatch(k -> "Remote bot".equals(k.name)));
        } finally { p.destroyForcibly().waitFor(); }
    }

    /** Reply rules: the amount check; REST when the channel is down, one reply per click burst. */
    @Test void replyChecksAmountAndFallsBackToRestOffline() throws Exception {
        int port;
        // The socket is closed at once, so nothing listens on the port it reserved and any client
        // aimed there cannot connect.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        PushClient dead = new PushClient(HttpClient.newHttpClient(), "http://localhost:" + port, "t", n -> {}, c -> {});
        dead.start();
        // Both reply and ack must return false on a channel that never connected; ack runs only if
        // reply already returned false.
        assertFalse(dead.reply("x", 1, null) || dead.ack("x"));
        dead.stop();

        String email = signedIn();
        ApiClient api = api(email);
        in(POPUP, has(REMINDER));
        String id = get(api.openNotifications()).get(0).id;
        fx(() -> { App.get().notifications().stop(); return null; }); // the channel goes down
        press(bell());
        Node sheet = in(MAIN, css("sheet")), amount = in(sheet, css("notif-amount"));
        // Zero and empty are both bad amounts; each press must add exactly one more errAmount
        // toast, so a count of i+1 proves that every click was rejected on its own.
        String[] bad = {"0", ""};
        for (int i = 0; i < bad.length; i++) {
            type(amount, bad[i]);
            press(in(sheet, button(t("common.save"))));
            int want = i + 1;
            waitUntil("errAmount #" + want, () -> toasts(t("common.errAmount")) == want);
        }
        // Rejected amounts sent nothing, so the notification is still open.
        assertTrue(open(api, id));
        type(amount, "12 500");
        Node save = in(sheet, button(t("common.save")));
        press(save);
        // The state is read right after the press, while the reply is still pending.
        assertTrue(fx(save::isDisabled), "save stays off while the reply is pending, so a second click sends none");
        waitText(t("notif.savedToNotebook")); // the REST path's toast
        // The expense exists and the notification is closed even though the push channel was
        // stopped.
        eventually("expense 12,500 via REST", () -> spent(api, 12_500) && !open(api, id));
    }

    /** set.errCurrency (typed code, no server currency list). */
    @Test void profileCurrencyMustBeAThreeLetterCode() throws Exception {
        String email = signedIn();
        // The flag is static and shared with later tests, which is why finally sets it back to
        // true.
        Field multi = Currencies.class.getDeclaredField("supported"); // as with a backend lacking /api/currencies
        multi.setAccessible(true);
        multi.setBoolean(null, false);
        try {
            settings();
            // With the flag off, the profile currency is an editable ComboBox instead of a picker.
            ComboBox<?> cur = (ComboBox<?>) in(MAIN, n -> n instanceof ComboBox);
            // A new user's currency is UZS; typing starts only after the loaded form shows it.
            waitUntil("profile", () -> "UZS".equals(cur.getValue()));
            // A four-letter value is rejected and the server keeps UZS.
            type(cur.getEditor(), "EURO");
            click(t("set.saveProfile"));
            waitText(t("set.errCurrency"));
            assertEquals("UZS", me(email).currency);
            // Surrounding spaces and lower case are accepted here, and the saved value is expected
            // as "USD".
            type(cur.getEditor(), " usd ");
            click(t("set.saveProfile"));
            eventually("USD saved", () -> "USD".equals(me(email).currency));
        } finally { multi.setBoolean(null, true); }
    }

    /** Child-JVM main (JavaFX on the class path needs one). */
    public static class Launch { public static void main(String[] a) { Application.launch(App.class, a); } }

    // ---- helpers; the pop-up and currency list are own windows ----

    static final Predicate<Window> MAIN = w -> w == App.stage(), POPUP = w -> w instanceof Stage && w != App.stage(),
            PICKER = w -> w instanceof PopupWindow && w.getScene().getRoot().lookup(".currency-popup") != null;

    /**
     * Matches on a substring, so a label that also holds other text still counts.
     */
    static Predicate<Node> has(String s) { return n -> n instanceof Labeled l && l.getText() != null && l.getText().contains(s); }
    /**
     * Disabled buttons never match, so in() keeps waiting until the button with this exact text is
     * enabled.
     */
    static Predicate<Node> button(String s) { return n -> n instanceof ButtonBase b && s.equals(b.getText()) && !b.isDisabled(); }
    static Predicate<Node> tip(String s) { return n -> n instanceof ButtonBase b && b.getTooltip() != null && s.equals(b.getTooltip().getText()); }
    /**
     * Matches nodes by style class alone, whatever their type.
     */
    static Predicate<Node> css(String c) { return n -> n.getStyleClass().contains(c); }

    /**
     * Searches depth-first in child order and returns the first match; an invisible node hides its
     * whole subtree even if a child is marked visible.
     */
    static Node find(Node n, Predicate<Node> p) {
        if (!n.isVisible()) return null;
        if (p.test(n)) return n;
        if (n instanceof Parent q) for (Node k : q.getChildrenUnmodifiable()) { Node r = find(k, p); if (r != null) return r; }
        return null;
    }

    /**
     * Only showing windows with a scene that the window predicate accepts are searched, in
     * Window.getWindows order, and the first window that holds a match wins.
     */
    static Node find(Predicate<Window> w, Predicate<Node> p) {
        for (Window x : Window.getWindows())
            if (x.isShowing() && x.getScene() != null && w.test(x)) { Node r = find(x.getScene().getRoot(), p); if (r != null) return r; }
        return null;
    }

    /**
     * Counts the toasts under the .toast-layer node of the main stage whose text contains the
     * given string, so toasts already removed do not count.
     */
    static long toasts(String text) { // FX thread
        return ((Parent) App.stage().getScene().getRoot().lookup(".toast-layer")).getChildrenUnmodifiable().stream().filter(has(text)).count();
    }

    /**
     * where is either a Node, whose subtree is searched, or a window predicate; the lookup is run
     * again on the FX thread after the wait, and that second result is returned.
     */
    static Node in(Object where, Predicate<Node> p) {
        Supplier<Node> c = () -> where instanceof Node r ? find(r, p) : find((Predicate<Window>) where, p);
        waitUntil("node", () -> c.get() != null);
        return fx(c::get);
    }

    /**
     * Buttons are fired; any other node hands the click to the nearest ancestor that has a mouse
     * handler, which receives a null event.
     */
    static void press(Node n) {
        fx(() -> {
            if (n instanceof ButtonBase b) b.fire();
            else { Node q = n; while (q.getOnMouseClicked() == null) q = q.getParent(); q.getOnMouseClicked().handle(null); }
            return null;
        });
    }

    /**
     * Replaces the whole text at once, without key events.
     */
    static void type(Node n, String v) { fx(() -> { ((TextInputControl) n).setText(v); return null; }); }
    static String signedIn() throws Exception { String e = newUser(true); startSignedIn(e); return e; }
    static Node bell() { return in(MAIN, tip(t("notif.title"))); }
    static void settings() { fx(() -> { App.get().shell().navigate(Shell.Page.SETTINGS); return null; }); }

    /**
     * Gives the condition up to 40 tries 150 ms apart and then asserts one final call.
     */
    static void eventually(String what, Callable<Boolean> c) throws Exception {
        for (int i = 0; i < 40 && !c.call(); i++) sleep(150);
        assertTrue(c.call(), what);
    }

    static boolean open(ApiClient api, String id) throws Exception { return get(api.openNotifications()).stream().anyMatch(n -> n.id.equals(id)); }
    /**
     * Compares amounts with exact double equality against the expenses that this API query
     * returns.
     */
    static boolean spent(ApiClient api, double v) throws Exception { return get(api.transactions("expense", null, 9)).stream().anyMatch(x -> x.amount == v); }

    /**
     * A missing file reads as empty, so early rounds of the loop simply see no match.
     */
    static String read(Path f) throws Exception { return Files.exists(f) ? Files.readString(f) : ""; }

    static void send(Path dir, String cmds, int step) throws Exception {
        // At step 0 an existing cmd file means the previous command is still unread, so nothing
        // new is written; step 1 always writes.
        if (step == 0 && Files.exists(dir.resolve("cmd"))) return;
        // The commands go to cmd.tmp and are then moved atomically, so the app never reads a
        // half-written cmd file.
        Files.move(Files.writeString(dir.resolve("cmd.tmp"), cmds), dir.resolve("cmd"), StandardCopyOption.ATOMIC_MOVE);
    }
}
