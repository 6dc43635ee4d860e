package uz.efunds;

import java.util.concurrent.CompletableFuture;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.ParallelTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.TranslateTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Duration;

import uz.efunds.api.ApiClient;
import uz.efunds.api.ApiException;
import uz.efunds.api.Session;
import uz.efunds.model.AuthResponse;
import uz.efunds.model.Categories;
import uz.efunds.model.User;
import uz.efunds.ui.AuthView;
import uz.efunds.ui.Brand;
import uz.efunds.ui.Fx;
import uz.efunds.ui.Money;
import uz.efunds.ui.NotificationCenter;
import uz.efunds.ui.OnboardingView;
import uz.efunds.ui.Shell;
import uz.efunds.ui.Ui;
import uz.efunds.ui.VerifyEmailView;

/** Application entry: owns the stage, navigation and the shared session state. */
public class App extends Application {

    /**
     * Set only in start(), so every static accessor here assumes start() has run; before that they
     * throw NullPointerException.
     */
    private static App instance;
    /** The running application instance. */
    public static App get() { return instance; }
    public static Stage stage() { return instance.stage; }

    private Stage stage;
    /** Main content layer (auth, onboarding, shell) – one node at a time. */
    private final StackPane screenLayer = new StackPane();
    /** Modal overlay layer for sheets / dialogs. */
    private final StackPane sheetLayer = new StackPane();
    /** Toast layer. */
    private final VBox toastLayer = new VBox(8);
    /** Persistent notification banners above everything. */
    private final StackPane bannerLayer = new StackPane();

    private ApiClient api;
    private User user;
    private Categories categories = new Categories();

    public static StackPane bannerLayer() { return instance.bannerLayer; }
    private Shell shell;
    private NotificationCenter notifications;

    private final StackPane root = new StackPane();
    /** Ignore the 401 fired by our own logout (a queued request still in flight). */
    private boolean loggingOut;

    /** A verification email was just sent (fresh sign-up), show a brief note. */
    private boolean codeJustSent;

    /** The server reported that the email isn't verified yet. Only this sends
     *  the user to the code screen, being logged in is never assumed to imply
     *  verified. */
    private boolean verificationRequired;

    /** The screen currently shown in the main layer. */
    private Node current;

    /**
     * The instance is set first because the unauthorized and unverified handlers and any static
     * accessor called during boot go through it.
     */
    public void start(Stage stage) {
        instance = this;
        this.stage = stage;

        I18n.init();
        api = new ApiClient(Config.baseUrl());
        // An unauthorized response means the session is gone: back to login.
        api.setOnUnauthorized(() -> Platform.runLater(() -> {
            // A 401 with no user (for example a failed login) or one arriving after our own logout
            // must not show the expiry toast or log out again.
            if (user != null && !loggingOut) {
                toastError(I18n.t("err.sessionExpired"));
                logout();
            }
        }));
        // Authenticated, but email never verified: straight to the code screen.
        api.setOnEmailUnverified(() -> Platform.runLater(() -> {
            // Skipped while the code screen is already shown, so repeated unverified responses do
            // not rebuild it and reset what the user typed.
            if (user != null && !loggingOut && !(current instanceof VerifyEmailView)) {
                user.emailVerified = false;
                showVerify(false);
            }
        }));

        // Empty overlay layers let clicks fall through to the screen below; showSheet turns
        // picking on only while a sheet is open.
        sheetLayer.setPickOnBounds(false);
        toastLayer.setPickOnBounds(false);
        toastLayer.setAlignment(Pos.BOTTOM_CENTER);
        toastLayer.setFillWidth(false);
        toastLayer.setMouseTransparent(true);
        toastLayer.getStyleClass().add("toast-layer");

        bannerLayer.setPickOnBounds(false);
        // Child order is z-order, back to front: screens, sheets, banners, then toasts.
        root.getChildren().addAll(screenLayer, sheetLayer, bannerLayer, toastLayer);
        root.getStyleClass().add("app-root");

        Scene scene;
        Rectangle2D screen = Screen.getPrimary().getVisualBounds();
        boolean mobile = Config.isMobile();
        if (mobile) {
            // Phones/tablets: full screen, this is how a mobile app is shown
            scene = new Scene(root, screen.getWidth(), screen.getHeight(), Color.web("#0B0D12"));
        } else {
            scene = new Scene(root, 1200, 800, Color.web("#0B0D12"));
        }
        scene.getStylesheets().add(stylesheet());
        scene.getAccelerators()
                .put(new javafx.scene.input.KeyCodeCombination(javafx.scene.input.KeyCode.N,
                        javafx.scene.input.KeyCombination.SHORTCUT_DOWN), () -> {
                    // Acts only while the shell is in the screen layer, which includes the short
                    // fade-out after leaving it.
                    if (shell != null && screenLayer.getChildren().contains(shell)) shell.quickAdd();
                });
        // Escape closes any open sheet/dialog
        scene.setOnKeyPressed(e -> {
            if (e.getCode() == javafx.scene.input.KeyCode.ESCAPE) App.closeSheet();
        });

        stage.setTitle("Efunds");
        stage.getIcons().setAll(Brand.stageIcons());
        DesktopIntegration.setTaskbarIcon(Brand.logoUrl()); // macOS dock / Windows taskbar
        if (!mobile) {
            stage.setMinWidth(420);
            stage.setMinHeight(560);
        }
        stage.setScene(scene);
        // Device hooks are installed on the root before the window is shown.
        if (mobile && Config.mobileHooks() != null) Config.mobileHooks().install(root);
        stage.show();
        uz.efunds.dev.DevControl.startIfEnabled();

        // Boot runs after show() so the splash or login screen appears in a visible window.
        boot();
    }

    @Override
    public void stop() {
        if (notifications != null) notifications.stop();
        // end the process once the window closes
        Platform.exit();
        // System.exit ends the JVM even when non-FX threads are still alive after the window
        // closes.
        System.exit(0);
    }

    // ---- boot / auth ----

    private void boot() {
        // Auto-login from configuration
        String email = Config.autologinEmail();
        String pass = Config.autologinPassword();
        // Configured auto-login takes precedence over a saved session. A failed attempt falls back
        // to the login screen without a toast.
        if (email != null && pass != null) {
            showScreen(new Splash());
            Fx.then(api.login(email, pass), r -> onAuthenticated(r, email), e -> showScreen(new AuthView()));
            return;
        }
        Session s = Session.load();
        // A saved session is reused only for the same server, or when it was saved without a
        // server URL.
        if (s != null && (s.baseUrl == null || s.baseUrl.equals(api.baseUrl()))) {
            showScreen(new Splash());
            api.setToken(s.token);
            api.me().whenComplete((u, err) -> Platform.runLater(() -> {
                if (err != null) {
                    Throwable c = Fx.unwrap(err);
                    // Only a 401 discards the saved token. Other errors, such as no network, keep
                    // the session so the next launch tries again.
                    if (c instanceof ApiException ae && ae.status == 401) {
                        Session.clear();
                        api.setToken(null);
                        showScreen(new AuthView());
                    } else {
                        showScreen(new AuthView());
                        toastError(c.getMessage());
                    }
                    return;
                }
                // Only the token and user are filled in; every other field keeps its default.
                AuthResponse r = new AuthResponse();
                r.token = s.token;
                r.user = u;
                onAuthenticated(r, s.email);
            }));
        } else {
            showScreen(new AuthView());
        }
    }

    public void onAuthenticated(AuthResponse r, String email) {
        onAuthenticated(r, email, false);
    }

    /** Freshly registered: a verification code was emailed, show a brief note. */
    public void onAuthenticated(AuthResponse r, String email, boolean registered) {
        // Cleared so 401s that arrive after this new login are handled again.
        loggingOut = false;
        codeJustSent = registered;
        // what the server said about verification wins
        verificationRequired = r.verificationRequired;
        api.setToken(r.token);
        Session.save(r.token, email != null ? email : (r.user != null ? r.user.email : null), api.baseUrl());
        setUser(r.user);
        // Apply the forced or locally preferred language, and sync it to the server if it differs
        String local = I18n.supported(Config.forcedLanguage())
                ? Config.forcedLanguage() : Prefs.language();
        if (I18n.supported(local)) {
            I18n.set(local);
            if (r.user != null && !local.equals(r.user.language)) {
                // The app is entered whether or not the server accepts the language change.
                Fx.then(api.updateMe(ApiClient.body("language", local)), u -> { setUser(u); enterApp(); },
                        e -> enterApp());
                return;
            }
        } else if (r.user != null && I18n.supported(r.user.language)) {
            I18n.set(r.user.language);
        }
        enterApp();
    }

    /** Verification is driven purely by what the server reported for this user,
     *  not by comparing emailVerified. */
    private boolean needsVerification() {
        return user != null && verificationRequired;
    }

    private void showVerify(boolean justSent) {
        // Nothing from the app session keeps running on the code screen. With shell null, the
        // Ctrl/Cmd+N shortcut and refreshCurrent do nothing.
        if (notifications != null) { notifications.stop(); notifications = null; }
        closeSheet();
        shell = null;
        showScreen(new VerifyEmailView(user != null ? user.email : null, justSent));
    }

    public void onEmailVerified(User u) {
        if (u != null) setUser(u);
        if (user != null) user.emailVerified = true; // optimistic even if the refresh failed
        verificationRequired = false;
        enterApp();
    }

    private void enterApp() {
        // codeJustSent is used once, so later entries into the app don't repeat the note.
        if (needsVerification()) { showVerify(codeJustSent); codeJustSent = false; return; }
        codeJustSent = false;
        loadCategories();
        if (notifications != null) notifications.stop();
        notifications = new NotificationCenter(api);
        // Currencies first, then notifications and the first screen
        Currencies.load(() -> {
            notifications.start();
            if (user != null && !user.onboarded) showScreen(new OnboardingView());
            else showShell();
        });
    }

    public void loadCategories() {
        // A null result keeps the previous categories.
        Fx.then(api.categories(), c -> { if (c != null) categories = c; });
    }

    public void setUser(User u) {
        this.user = u;
        if (u != null) Money.setCurrency(u.currency);
    }

    public void showShell() {
        this.shell = new Shell();
        showScreen(this.shell);
        // The count fetched before the shell existed (e.g. during onboarding) was dropped.
        if (notifications != null) notifications.refreshBadge();
        String start = Config.startScreen();
        // Deferred so the dev screen opens after the shell has been placed on screen.
        if (start != null) Platform.runLater(() -> this.shell.openDevScreen(start));
    }
    public Shell shell() { return shell; }
    public NotificationCenter notifications() { return notifications; }

    public void logout() {
        // Set first so 401s from requests already in flight are ignored instead of logging out a
        // second time.
        loggingOut = true;
        if (notifications != null) { notifications.stop(); notifications = null; }
        Session.clear();
        api.setToken(null);
        user = null;
        shell = null;
        closeSheet();
        showScreen(new AuthView());
    }

    public static void refreshCurrent() {
        if (instance.shell != null) instance.shell.refreshCurrent();
    }

    /** Immediate UI language switch: persists locally, then best-effort server sync. */
    public void changeLanguage(String lang) {
        // Does nothing for an unsupported language or the one already active.
        if (!I18n.supported(lang) || lang.equals(I18n.lang())) return;
        I18n.set(lang);
        Prefs.setLanguage(lang);
        if (user != null && api.token() != null) {
            Fx.then(api.updateMe(ApiClient.body("language", lang)), u -> { setUser(u); relocalize(); },
                    e -> relocalize());
        } else relocalize();
    }

    private void relocalize() {
        // When signed in, the currency list is reloaded before screens are rebuilt, except on the
        // code screen.
        if (user != null && !(current instanceof VerifyEmailView)) Currencies.load(this::relocalizeNow);
        else relocalizeNow();
    }

    private void relocalizeNow() {
        // Screens are rebuilt rather than updated so every text picks up the new language. The
        // shell reopens the page that was showing.
        if (current instanceof Shell s) {
            Shell.Page page = s.currentPage();
            shell = new Shell(page);
            showScreen(shell);
        } else if (current instanceof OnboardingView) showScreen(new OnboardingView());
        else if (current instanceof AuthView) showScreen(new AuthView());
        else if (current instanceof VerifyEmailView)
            showScreen(new VerifyEmailView(user != null ? user.email : null, false));
        if (notifications != null) notifications.refreshBadge();
    }

    /** The screen currently displayed. */
    public Node currentScreen() { return current; }

    /** Subtle fade/slide when switching screens, keeps navigation from feeling flat. */
    public void showScreen(Node screen) {
        // Old and new screens share the layer briefly; the old one is removed when its fade ends.
        Node old = screenLayer.getChildren().isEmpty() ? null : screenLayer.getChildren().get(screenLayer.getChildren().size() - 1);
        current = screen;
        // Opacity is zeroed before the node is added so it never appears at full opacity for a
        // frame.
        screen.setOpacity(0);
        screenLayer.getChildren().add(screen);
        FadeTransition in = new FadeTransition(Duration.millis(280), screen);
        in.setToValue(1);
        TranslateTransition slide = new TranslateTransition(Duration.millis(280), screen);
        screen.setTranslateY(14);
        slide.setToY(0);
        slide.setInterpolator(Interpolator.EASE_OUT);
        new ParallelTransition(in, slide).play();
        // old view fades out quickly and is then dropped
        if (old != null) {
            FadeTransition out = new FadeTransition(Duration.millis(180), old);
            out.setToValue(0);
            out.setOnFinished(e -> screenLayer.getChildren().remove(old));
            out.play();
        }
    }

    // ---- sheets (modals) ----

    public static void showSheet(Region content) {
        App a = instance;
        // Only one sheet at a time: any open sheet is replaced instantly, without its close
        // animation.
        a.sheetLayer.getChildren().clear();
        StackPane dim = new StackPane();
        dim.getStyleClass().add("sheet-dim");
        // Only clicks on the dim backdrop itself close the sheet, not clicks that bubble up from
        // the content.
        dim.setOnMouseClicked(e -> { if (e.getTarget() == dim) closeSheet(); });
        content.getStyleClass().add("sheet");
        content.setMaxWidth(560);
        // Sheet contents can outgrow the viewport,
        // scroll them, and size the pane to the content (capped at the viewport)
        // so it is centred fully on screen. minHeight 0 defeats ScrollPane's
        // default vmin, which would bottom-anchor content taller than the pane.
        javafx.scene.control.ScrollPane sp = new javafx.scene.control.ScrollPane(content);
        sp.setFitToWidth(true);
        sp.setHbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.NEVER);
        sp.getStyleClass().add("sheet-scroll");
        sp.setMaxWidth(580);
        // Negative infinity is Region.USE_PREF_SIZE, so the StackPane does not stretch the pane
        // past its preferred height.
        sp.setMaxHeight(Double.NEGATIVE_INFINITY);
        sp.setMinHeight(0);
        // Viewport = min(content, backdrop − 48). With an 800 px backdrop, 1000 px content scrolls
        // in 752 px and 300 px content gets 300 px.
        sp.prefViewportHeightProperty().bind(
                javafx.beans.binding.Bindings.min(content.heightProperty(), dim.heightProperty().subtract(48)));
        StackPane.setAlignment(sp, Pos.CENTER);
        dim.getChildren().add(sp);
        a.sheetLayer.getChildren().add(dim);
        // While a sheet is open, clicks anywhere in the layer are caught and never reach the
        // screen beneath.
        a.sheetLayer.setPickOnBounds(true);

        dim.setOpacity(0);
        sp.setTranslateY(30);
        FadeTransition fade = new FadeTransition(Duration.millis(200), dim);
        fade.setToValue(1);
        TranslateTransition slide = new TranslateTransition(Duration.millis(260), sp);
        slide.setToY(0);
        slide.setInterpolator(Interpolator.EASE_OUT);
        new ParallelTransition(fade, slide).play();
    }

    public static void closeSheet() {
        App a = instance;
        // Does nothing when no sheet is open. Picking is switched off only after the fade ends.
        if (a.sheetLayer.getChildren().isEmpty()) return;
        Node dim = a.sheetLayer.getChildren().get(0);
        FadeTransition fade = new FadeTransition(Duration.millis(150), dim);
        fade.setToValue(0);
        fade.setOnFinished(e -> {
            a.sheetLayer.getChildren().remove(dim);
            a.sheetLayer.setPickOnBounds(false);
        });
        fade.play();
    }

    // ---- toasts ----

    public static void toast(String msg) { instance.showToast(msg, false); }
    public static void toastError(String msg) { instance.showToast(msg, true); }

    private void showToast(String msg, boolean error) {
        // Null or blank messages show nothing.
        if (msg == null || msg.isBlank()) return;
        Label l = Ui.label(msg, "toast", error ? "toast-error" : "toast-ok");
        l.setWrapText(true);
        l.setMaxWidth(460);
        toastLayer.getChildren().add(l);
        // At most three toasts; the oldest is dropped immediately, without fading.
        if (toastLayer.getChildren().size() > 3) toastLayer.getChildren().remove(0);
        l.setOpacity(0);
        l.setTranslateY(12);
        FadeTransition in = new FadeTransition(Duration.millis(180), l);
        in.setToValue(1);
        TranslateTransition up = new TranslateTransition(Duration.millis(180), l);
        up.setToY(0);
        FadeTransition out = new FadeTransition(Duration.millis(400), l);
        out.setToValue(0);
        // Error toasts stay 4.5 s and others 2.8 s, after a 180 ms entry and before a 400 ms fade.
        out.setDelay(Duration.seconds(error ? 4.5 : 2.8));
        out.setOnFinished(e -> toastLayer.getChildren().remove(l));
        new SequentialTransition(new ParallelTransition(in, up), out).play();
    }

    /** Run an async action, toast the success message, and refresh the current shell page. */
    public static <T> void runAndRefresh(CompletableFuture<T> f, String okMsg) {
        // A null okMsg refreshes without a toast; failures are left to Fx.then.
        Fx.then(f, v -> { if (okMsg != null) toast(okMsg); refreshCurrent(); });
    }

    static class Splash extends StackPane {
        Splash() {
            getStyleClass().add("splash");
            // logo + wordmark
            getChildren().add(Ui.row(10, Brand.logo(34), Ui.label("Efunds", "brand-title-lg")));
        }
    }

    public static void main(String[] args) {
        launch(args);
    }

    public static ApiClient api() { return instance.api; }
    /** The v12 features (debt mode and payee field in quick add); on unless switched off. */
    public static boolean v12() { return Boolean.parseBoolean(Config.get("EFUNDS_V12", "efunds.v12", "true")); }
    // True once the signed-in user's e-mail is verified
    public static boolean isEmailVerified() { return instance.user != null && Boolean.TRUE.equals(instance.user.emailVerified); }
    public static User user() { return instance.user; }
    public static Categories categories() { return instance.categories; }
    public static String stylesheet() {
        // Resolved relative to this class's package.
        return App.class.getResource("efunds.css").toExternalForm();
    }
}
