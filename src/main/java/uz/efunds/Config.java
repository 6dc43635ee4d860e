package uz.efunds;

public final class Config {

    private Config() {}

    /**
     * Resolution order: system property → environment variable → default.
     */
    public static String get(String env, String prop, String def) {
        // A blank property counts as unset and falls through to the environment.
        String v = System.getProperty(prop);
        if (v == null || v.isBlank()) v = System.getenv(env);
        // Returns def, which may be null, when both are blank; other values are trimmed.
        return (v == null || v.isBlank()) ? def : v.trim();
    }

    /**
     * Backend URL baked into {@code build.properties} at build time, else localhost.
     */
    public static String defaultUrl() {
        try (var in = Config.class.getResourceAsStream("/uz/efunds/build.properties")) {
            if (in != null) {
                var p = new java.util.Properties();
                p.load(in);
                String u = p.getProperty("server.url", "").trim();
                // A value starting with "${" is a build placeholder that was never filled in and
                // is treated as absent.
                if (!u.isEmpty() && !u.startsWith("${")) return u;
            }
        } catch (java.io.IOException ignored) {}
        return "http://localhost:8080";
    }

    public static String baseUrl() {
        String url = get("EFUNDS_URL", "efunds.url", defaultUrl());
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static String autologinEmail()    { return get("EFUNDS_AUTOLOGIN_EMAIL", "efunds.autologin.email", null); }
    public static String autologinPassword() { return get("EFUNDS_AUTOLOGIN_PASSWORD", "efunds.autologin.password", null); }

    /** Forced UI language, overrides the user preference */
    public static String forcedLanguage() { return get("EFUNDS_LANG", "efunds.lang", null); }

    /** Shell screen id opened right after login */
    public static String startScreen() { return get("EFUNDS_START_SCREEN", "efunds.start.screen", null); }

    /** Real phone/tablet: Gluon Mobile platform or an Android/iOS runtime. */
    public static boolean isMobile() {
        String p = (System.getProperty("javafx.platform", "") + " "
                + System.getProperty("os.name", "")).toLowerCase(java.util.Locale.ROOT);
        // A plain substring test on platform and OS name together, so any name containing "ios"
        // counts as mobile.
        return p.contains("android") || p.contains("ios");
    }

    /** Running as a GraalVM native image. */
    public static boolean isNativeImage() {
        return System.getProperty("org.graalvm.nativeimage.imagecode") != null;
    }

    private static volatile java.nio.file.Path dataDir;

    /**
     * The app's writable data dir. Desktop keeps {@code ~/.efunds}. Mobile uses
     * private app storage, else the home dir when it is writable, else the temp dir.
     */
    public static java.nio.file.Path dataDir() {
        // Computed once and cached; concurrent first calls compute the same path.
        java.nio.file.Path d = dataDir;
        if (d != null) return d;
        if (isMobile()) {
            java.nio.file.Path priv = mobilePrivateStorage();
            if (priv != null) d = priv.resolve("efunds");
            else if (writable(System.getProperty("user.home")))
                d = java.nio.file.Path.of(System.getProperty("user.home"), ".efunds");
            else
                d = java.nio.file.Path.of(System.getProperty("java.io.tmpdir", "/tmp"), "efunds");
            // Logged on mobile only, where the chosen directory depends on the device.
            System.err.println("[efunds] data dir: " + d);
        } else {
            d = java.nio.file.Path.of(System.getProperty("user.home"), ".efunds");
        }
        dataDir = d;
        return d;
    }

    /** Device integration, loaded once by reflection on mobile. */
    private static volatile MobileHooks hooks;
    private static volatile boolean hooksLoaded;

    private static java.nio.file.Path mobilePrivateStorage() {
        MobileHooks h = mobileHooks();
        try {
            // A failing hook counts as having no private storage, so the next fallback is used.
            return h == null ? null : h.privateStorage();
        } catch (Throwable t) {
            System.err.println("[efunds] private storage unavailable: " + t);
            return null;
        }
    }

    public static MobileHooks mobileHooks() {
        if (!hooksLoaded) {
            // The flag is set before the attempt, so a failed load is never retried and hooks
            // stays null.
            hooksLoaded = true;
            if (isMobile()) {
                // reflection: a desktop classpath never touches the mobile class,
                // and a load failure degrades to "no device integration", never a boot failure
                try {
                    hooks = (MobileHooks) Class.forName("uz.efunds.mobile.GluonMobile")
                            .getDeclaredConstructor().newInstance();
                } catch (Throwable t) {
                    System.err.println("[efunds] mobile integration unavailable: " + t);
                }
            }
        }
        return hooks;
    }

    private static boolean writable(String dir) {
        return dir != null && !dir.isBlank() && java.nio.file.Files.isWritable(java.nio.file.Path.of(dir));
    }
}
