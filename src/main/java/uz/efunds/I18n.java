package uz.efunds;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * eFunds UI localization: English (default), Uzbek and Russian.
 *
 * Resolution: the language forced by Config -> the language saved in Prefs -> the OS locale
 * when supported -> English.
 *
 * Translations live in i18n/messages_<lang>.properties (UTF-8). UI strings are looked up with
 * t(key); missing keys fall back to English, and keys missing there too are logged and shown
 * verbatim.
 */
public final class I18n {

    private I18n() {}

    public static final List<String> LANGS = List.of("en", "uz", "ru");

    /**
     * A bundle that fails to load or is absent is cached as empty Properties, so each language's
     * file is read at most once per run.
     */
    private static final Map<String, Properties> CACHE = new HashMap<>();

    private static volatile String lang = "en";

    /** Resolve the active language at startup (before any UI is built). */
    public static void init() {
        String forced = Config.forcedLanguage();
        String saved = Prefs.language();
        String os = Locale.getDefault().getLanguage();
        set(supported(forced) ? forced : supported(saved) ? saved : supported(os) ? os : "en");
    }

    public static boolean supported(String l) {
        return l != null && LANGS.contains(l);
    }

    public static String lang() {
        return lang;
    }

    /** Switches the active language; the global Locale follows for formatting. */
    public static void set(String l) {
        if (!supported(l)) return;
        lang = l;
        // This changes the JVM-wide default Locale, so every default-locale formatter follows the
        // chosen language.
        Locale.setDefault(locale());
    }

    /** Locale for date/number formatting and MessageFormat. */
    public static Locale locale() {
        return switch (lang) {
            case "uz" -> Locale.forLanguageTag("uz-UZ");
            case "ru" -> Locale.forLanguageTag("ru-RU");
            default -> Locale.US;
        };
    }

    private static Properties bundle(String l) {
        return CACHE.computeIfAbsent(
                l,
                k -> {
                    Properties p = new Properties();
                    // A relative resource name resolves against this class's package.
                    try (InputStream in = I18n.class
                            .getResourceAsStream("i18n/messages_" + k + ".properties")) {
                        if (in != null) {
                            // The explicit UTF-8 reader is needed because
                            // Properties.load(InputStream) would decode the bytes as ISO-8859-1.
                            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                        }
                    } catch (Exception e) {
                        System.err.println("[i18n] cannot load " + k + ": " + e);
                    }
                    return p;
                });
    }

    /** True if key resolves in the active language or the English fallback. */
    public static boolean has(String key) {
        return bundle(lang).containsKey(key) || bundle("en").containsKey(key);
    }

    /** Lookup with English fallback; a missing key in both is logged and shown verbatim. */
    public static String t(String key) {
        String v = bundle(lang).getProperty(key);
        if (v == null) v = bundle("en").getProperty(key);
        if (v == null) {
            System.err.println("[i18n] missing key: " + key);
            return key;
        }
        return v;
    }

    /** As t(key) with java.text.MessageFormat placeholders ({0}, {1}, ...). */
    public static String t(String key, Object... args) {
        // Without args the text skips MessageFormat, so quotes and braces show as written. With
        // args, a literal single quote must be doubled.
        if (args == null || args.length == 0) return t(key);
        return new MessageFormat(t(key), locale()).format(args);
    }

    /**
     * Localized display for a dynamic server value: the value is trimmed, lower-cased and
     * spaces become underscores, then {@code prefix} is prepended; if that key exists in the
     * active language or the English fallback its translation is returned, else the value
     * as-is. A null value becomes "".
     */
    public static String key(String prefix, String value) {
        // A null value yields "", while a blank value comes back unchanged with its whitespace.
        if (value == null || value.isBlank()) return value == null ? "" : value;
        // Locale.ROOT keeps the key independent of the default locale that set() changes. For
        // example, "cat." with " Food Delivery " gives "cat.food_delivery".
        String k = prefix + value.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        return has(k) ? t(k) : value;
    }

    /** Localized server category via the cat.<name> keys. */
    public static String cat(String category) {
        return key("cat.", category);
    }

    /** Uppercase the first character only, using the active locale. */
    public static String capFirst(String s) {
        if (s == null || s.isEmpty()) return s;
        // Only the first UTF-16 unit is uppercased, using the locale's case rules.
        return s.substring(0, 1).toUpperCase(locale()) + s.substring(1);
    }
}
