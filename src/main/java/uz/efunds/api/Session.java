/*
 * Reads, writes and deletes the saved sign-in as one JSON file built from the three public fields.
 * load gives null for anything lacking a token, and save rewrites the whole file each time.
 */
package uz.efunds.api;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;

import uz.efunds.Config;

/**
 * The signed-in session persisted as session.json in the data directory, so the next launch can
 * resume it. A missing or corrupt file means no session; write errors are only logged.
 */
public final class Session {

    private static final Gson GSON = new Gson();

    public String token;
    public String email;
    /** The server the token belongs to; may be null for sessions saved without one. */
    public String baseUrl;

    private static Path file() {
        return Config.dataDir().resolve("session.json");
    }

    /** The saved session, or null when there is none (or it cannot be read). */
    public static Session load() {
        try {
            if (Files.exists(file())) {
                // Gson maps JSON keys straight onto the field names token, email and baseUrl.
                Session s = GSON.fromJson(Files.readString(file()), Session.class);
                // A file without a token is no session.
                if (s != null && s.token != null) return s;
            }
        } catch (Exception ignored) {
            // Corrupt/unreadable session counts as none.
        }
        return null;
    }

    public static void save(String token, String email, String baseUrl) {
        Session s = new Session();
        s.token = token;
        s.email = email;
        s.baseUrl = baseUrl;
        try {
            // Creates the data directory on first save, so the write does not fail when no
            // directory exists yet.
            Files.createDirectories(file().getParent());
            Files.writeString(file(), GSON.toJson(s));
        } catch (Exception e) {
            System.err.println("Could not save session: " + e.getMessage());
        }
    }

    public static void clear() {
        try {
            // Deleting a file that is already gone is not an error.
            Files.deleteIfExists(file());
        } catch (Exception e) {
            System.err.println("Could not clear session: " + e.getMessage());
        }
    }
}
