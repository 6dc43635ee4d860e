/*
 * Runs JavaFX UI tests against a StubServer. bootOnce sets the home, server URL and language
 * system properties and then starts the FX toolkit once per JVM. cleanState removes the auto-login
 * switches and the saved session and prefs files before each test, and closeAppNow hides every
 * window after it. All scene-graph reads and clicks go through fx, which runs a callable on the FX
 * thread and blocks the test thread until it returns. waitUntil repeats such checks until they
 * hold. The lookup helpers walk the node trees of the showing windows to read labels, fire buttons
 * and type into fields.
 */
package uz.efunds;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import uz.efunds.api.ApiClient;
import uz.efunds.model.User;
import uz.efunds.stub.StubServer;

/**
 * Base of the UI tests: one stand-in backend and one temporary user.home per JVM, a fresh App on a
 * fresh stage per test, and DevControl-like helpers that find fields by prompt and buttons by text.
 */
abstract class UiTest {
    /**
     * Static, so every test class in the JVM shares one server. bootOnce also uses it as the flag
     * that the JVM is already set up.
     */
    static StubServer server;
    static String url;
    /**
     * Counts the users made so far in this JVM; newUser puts it in the e-mail address.
     */
    private static int users;

    @BeforeAll
    static void bootOnce() throws Exception {
        // @BeforeAll runs again for each subclass. Returning early keeps the first server and home
        // directory, and avoids a second Platform.startup, which JavaFX rejects with an
        // IllegalStateException.
        if (server != null) return;
        System.setProperty("user.home", Files.createTempDirectory("efunds-home").toString());
        server = StubServer.start(0);
        // Built from the port the running server reports, so tests never depend on a fixed port.
        url = "http://localhost:" + server.port();
        System.setProperty("efunds.url", url);
        System.setProperty("efunds.lang", "en");
        Platform.startup(() -> {});
        // Without this, JavaFX shuts its runtime down when closeAppNow hides the last window, and
        // later tests could not show a stage.
        Platform.setImplicitExit(false);
    }

    @BeforeEach
    void cleanState() throws Exception {
        // startSignedIn sets these switches; clearing them keeps them from reaching the next
        // test's startApp.
        System.clearProperty("efunds.autologin.email");
        System.clearProperty("efunds.autologin.password");
        // deleteIfExists does nothing when the file is missing, so a test that saved nothing still
        // passes.
        Path d = Config.dataDir();
        Files.deleteIfExists(d.resolve("session.json"));
        Files.deleteIfExists(d.resolve("prefs.json"));
    }

    @AfterEach
    void closeApp() { closeAppNow(); }

    static void closeAppNow() {
        fx(() -> {
            // The null checks cover a test that failed before App existed or before it had
            // notifications.
            if (App.get() != null && App.get().notifications() != null) App.get().notifications().stop();
            // Hiding a window removes it from Window.getWindows, so the loop iterates over a copy
            // rather than the live list.
            for (Window w : new ArrayList<>(Window.getWindows())) w.hide();
            return null;
        });
        // Lets delayed requests of this app (e.g. the converter's) finish before the next test.
        sleep(500);
    }

    // ---- app ----

    /** Starts the app as a user does (optionally signed in through the auto-login switches). */
    static void startApp() {
        // The Stage is created inside fx because JavaFX requires stages to be made on the FX
        // thread; fx returns once start has returned.
        fx(() -> { new App().start(new Stage()); return null; });
    }

    /** Starts the app signed in as {@code email} and waits for the shell. */
    static void startSignedIn(String email) {
        System.setProperty("efunds.autologin.email", email);
        System.setProperty("efunds.autologin.password", "secret1");
        startApp();
        // Stops waiting on either screen, so a fallback to sign-in is noticed at once rather than
        // after a 15-second timeout.
        waitUntil("the shell", () -> inShell() || App.get().currentScreen() instanceof uz.efunds.ui.AuthView);
        if (fx(UiTest::inShell)) return;
        // Seen once on CI: the auto-login fell back to the sign-in screen. Signing in is only set-up
        // here (signInAtLaunch tests it), so the start is tried once more.
        System.err.println("[test] auto-login fell back to the sign-in screen; starting again");
        // Only one retry: if the second start also misses the shell, waitUntil fails the test.
        closeAppNow();
        startApp();
        waitUntil("the shell", UiTest::inShell);
    }

    private static boolean inShell() { return App.get().shell() != null && App.get().currentScreen() == App.get().shell(); }

    /** A new verified account (password "secret1"), onboarded in UZS unless {@code onboard} is false. */
    static String newUser(boolean onboard) throws Exception {
        String email = "user" + (++users) + "-" + System.nanoTime() + "@test.uz";
        ApiClient api = new ApiClient(url);
        // The register token signs in this client, so the verify and onboarding calls act as the
        // new user. Each call waits at most 10 seconds and throws on a timeout.
        api.setToken(api.register(email, "secret1", "Test User").get(10, TimeUnit.SECONDS).token);
        // The code comes straight from the server, so no mail is read.
        api.verifyEmail(server.lastCode(email)).get(10, TimeUnit.SECONDS);
        if (onboard) api.onboarding(ApiClient.body("currency", "UZS", "starting_balance", 1_000_000,
                "sources", List.of())).get(10, TimeUnit.SECONDS);
        return email;
    }

    /** An API client signed in as {@code email}, for setting up and checking the backend's data. */
    static ApiClient api(String email) throws Exception {
        ApiClient api = new ApiClient(url);
        api.setToken(api.login(email, "secret1").get(10, TimeUnit.SECONDS).token);
        return api;
    }

    static <T> T get(CompletableFuture<T> f) throws Exception { return f.get(10, TimeUnit.SECONDS); }

    // ---- FX plumbing ----

    static <T> T fx(Callable<T> c) {
        // Every Throwable, assertion errors included, completes the future exceptionally, and get
        // rethrows it inside a RuntimeException. Calling fx from the FX thread itself would block
        // that thread, so the queued callable could never run and get would time out after 20
        // seconds.
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try { f.complete(c.call()); } catch (Throwable t) { f.completeExceptionally(t); }
        });
        try { return f.get(20, TimeUnit.SECONDS); } catch (Exception e) { throw new RuntimeException(e); }
    }

    static void waitUntil(String what, BooleanSupplier cond) {
        // Polls every 100 ms for up to 15 seconds. Each check runs on the FX thread through fx.
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            if (fx(() -> cond.getAsBoolean())) return;
            sleep(100);
        }
        // The message lists the visible texts so a failed wait shows what the screen showed
        // instead.
        fail("timed out waiting for " + what + "; screen shows: " + fx(UiTest::texts));
    }

    static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    // ---- screen ----

    /** Every visible labeled text in the showing windows. */
    static String texts() {
        StringBuilder sb = new StringBuilder();
        // Must run on the FX thread; waitText and assertShows call it through fx.
        for (Window w : Window.getWindows())
            if (w.isShowing() && w.getScene() != null) collect(w.getScene().getRoot(), sb);
        return sb.toString();
    }

    private static void collect(Node n, StringBuilder sb) {
        // A hidden node hides its whole subtree, so its children are not visited.
        if (!n.isVisible()) return;
        // For example, labels "Save" and "Cancel" give "Save | Cancel | ". Callers use contains,
        // so part of a label also matches.
        if (n instanceof Labeled l && l.getText() != null) sb.append(l.getText()).append(" | ");
        if (n instanceof Parent p) for (Node k : p.getChildrenUnmodifiable()) collect(k, sb);
    }

    static void waitText(String text) {
        waitUntil("'" + text + "'", () -> texts().contains(text));
    }

    static void assertShows(String text) {
        assertTrue(fx(UiTest::texts).contains(text), "screen lacks '" + text + "': " + fx(UiTest::texts));
    }

    /** Fires the visible button with exactly this text (waits for it to appear). */
    static void click(String text) {
        waitUntil("button '" + text + "'", () -> find(text) != null);
        // The node is looked up again because it may have changed between the FX turn of the wait
        // and this one.
        fx(() -> {
            Node n = find(text);
            // fire runs the button's action as a click would, without any mouse events.
            if (n instanceof ButtonBase b) b.fire();
            else {
                while (n != null && n.getOnMouseClicked() == null) n = n.getParent();
                n.getOnMouseClicked().handle(null);
            }
            return null;
        });
    }

    private static Node find(String text) {
        Node hit = null;
        for (Window w : Window.getWindows()) {
            if (!w.isShowing() || w.getScene() == null) continue;
            // In each window, buttons are tried first, so a "Save" button wins over a "Save"
            // label. The first window in getWindows order with a match wins.
            hit = find(w.getScene().getRoot(), text, true);
            if (hit == null) hit = find(w.getScene().getRoot(), text, false);
            if (hit != null) return hit;
        }
        return null;
    }

    private static Node find(Node n, String text, boolean buttons) {
        // isDisabled is also true inside a disabled parent, so buttons in a disabled container are
        // not found and click keeps waiting.
        if (!n.isVisible() || n.isDisabled()) return null;
        if (n instanceof Parent p)
            for (int i = p.getChildrenUnmodifiable().size() - 1; i >= 0; i--) {
                Node r = find(p.getChildrenUnmodifiable().get(i), text, buttons);
                if (r != null) return r;
            }
        // Needs the exact text, unlike texts and field, which match parts. With buttons set, only
        // ButtonBase nodes count.
        if (n instanceof Labeled l && text.equals(l.getText()) && (!buttons || l instanceof ButtonBase)) return n;
        return null;
    }

    /** Types into the visible field whose prompt contains {@code prompt}. */
    static void fill(String prompt, String value) {
        waitUntil("field '" + prompt + "'", () -> field(prompt) != null);
        // Focuses the field first, as a user would; setText replaces the whole content.
        fx(() -> { TextInputControl t = field(prompt); t.requestFocus(); t.setText(value); return null; });
    }

    static TextInputControl field(String prompt) {
        for (Window w : Window.getWindows()) {
            if (!w.isShowing() || w.getScene() == null) continue;
            TextInputControl t = field(w.getScene().getRoot(), prompt);
            if (t != null) return t;
        }
        return null;
    }

    private static TextInputControl field(Node n, String prompt) {
        if (!n.isVisible()) return null;
        // Takes the first match in tree order, front to back, and, unlike find, also returns
        // disabled fields.
        if (n instanceof TextInputControl t && t.getPromptText() != null && t.getPromptText().contains(prompt)) return t;
        if (n instanceof Parent p)
            for (Node k : p.getChildrenUnmodifiable()) {
                TextInputControl r = field(k, prompt);
                if (r != null) return r;
            }
        return null;
    }

    /**
     * Lets tests build the texts they expect from translation keys.
     */
    static String t(String key, Object... args) { return I18n.t(key, args); }

    /**
     * Logs in again through api on every call, so each call opens a new session on the server.
     */
    static User me(String email) throws Exception { return get(api(email).me()); }
}
