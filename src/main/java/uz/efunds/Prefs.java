package uz.efunds;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Small local UI preferences persisted as prefs.json in the data directory: the chosen UI
 * language and the suggestions the user dismissed. Dismissals are keyed per account so
 * accounts sharing a machine never hide each other's suggestions.
 */
public final class Prefs {

    private Prefs() {}

    private static final Gson GSON = new Gson();

    private static class Data {
        String language;
        // account -> dismissed suggestion keys
        Map<String, List<String>> dismissedSuggestions;
    }

    private static Path file() {
        return Config.dataDir().resolve("prefs.json");
    }

    /**
     * There is no in-memory copy: every getter and setter re-reads the whole file, so a setter
     * keeps the other fields as they are on disk.
     */
    private static Data read() {
        try {
            if (Files.exists(file())) {
                // Gson yields null for an empty file, which is treated like a missing one.
                Data d = GSON.fromJson(Files.readString(file()), Data.class);
                if (d != null) return d;
            }
        } catch (Exception ignored) {
            // Corrupt/unreadable prefs fall back to defaults.
        }
        return new Data();
    }

    /** The UI language code saved by the user, or null if never chosen. */
    public static String language() {
        return read().language;
    }

    public static void setLanguage(String lang) {
        Data d = read();
        d.language = lang;
        write(d);
    }

    /** Suggestion keys this account dismissed; empty if none or account unknown. */
    public static Set<String> dismissedSuggestions(String account) {
        Data d = read();
        // A null account or no saved map gives an empty set.
        if (d.dismissedSuggestions == null || account == null) return new HashSet<>();
        List<String> l = d.dismissedSuggestions.get(account);
        // The caller gets a copy, and changing it persists nothing.
        return l == null ? new HashSet<>() : new HashSet<>(l);
    }

    public static void dismissSuggestion(String account, String key) {
        if (account == null || key == null) return;
        Data d = read();
        if (d.dismissedSuggestions == null) d.dismissedSuggestions = new HashMap<>();
        List<String> l = d.dismissedSuggestions.computeIfAbsent(account, k -> new ArrayList<>());
        // A duplicate dismissal is ignored, so each key is stored once.
        if (!l.contains(key)) l.add(key);
        write(d);
    }

    private static void write(Data d) {
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), GSON.toJson(d));
        } catch (Exception e) {
            // A failed write is only logged, and the preference is lost at the next read.
            System.err.println("Could not save prefs: " + e.getMessage());
        }
    }
}
