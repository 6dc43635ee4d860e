/*
 * Stand-in for the Efunds backend (not the real server): a small in-memory replacement that serves
 * the REST API under /api and the realtime channel at /api/push, for running and testing the app.
 */
package uz.efunds.stub;

import com.google.gson.JsonObject;

import io.javalin.Javalin;
import io.javalin.http.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import uz.efunds.api.ApiClient;

/** Starts the stand-in on a port (8080 by default, 0 = a free one) and holds its accounts. */
public class StubServer {

    /** Thrown by a handler to answer {@code status} with {"error": message} (+ code). */
    public static class Fail extends RuntimeException {
        final int status; final String code;
        public Fail(int status, String message) { this(status, message, null); }
        public Fail(int status, String message, String code) { super(message); this.status = status; this.code = code; }
    }

    /** e-mail (lower case) → account; token → e-mail. */
    final Map<String, Account> accounts = new ConcurrentHashMap<>();
    final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Javalin app;

    private StubServer(int port) {
        app = Javalin.create(c -> c.showJavalinBanner = false);
        app.exception(Fail.class, (e, ctx) -> {
            JsonObject o = new JsonObject();
            o.addProperty("error", e.getMessage());
            if (e.code != null) o.addProperty("code", e.code);
            ctx.status(e.status).contentType("application/json").result(o.toString());
        });
        routes();
        app.start(port);
    }

    public static StubServer start(int port) { return new StubServer(port); }

    public int port() { return app.port(); }

    public void stop() { app.stop(); }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("[stub] Efunds stand-in backend on http://localhost:" + s.port());
    }

    /** The last verification or reset code mailed to {@code email} (null when none). */
    public String lastCode(String email) {
        Account a = accounts.get(email.toLowerCase());
        if (a == null) return null;
        return a.verifyCode != null ? a.verifyCode : a.resetCode;
    }

    // ---- shared request helpers ----

    /** The signed-in account of the request: 401 without a known bearer token. */
    Account authed(Context ctx) {
        String h = ctx.header("Authorization");
        String email = h != null && h.startsWith("Bearer ") ? tokens.get(h.substring(7)) : null;
        if (email == null) throw new Fail(401, "Not signed in");
        return accounts.get(email);
    }

    /** As authed(), and 403 email_unverified while the e-mail isn't verified (data endpoints). */
    Account account(Context ctx) {
        Account a = authed(ctx);
        if (!Boolean.TRUE.equals(a.user.emailVerified))
            throw new Fail(403, "Please verify your e-mail first", "email_unverified");
        return a;
    }

    /** The request body as a JSON object ({} when empty). */
    static JsonObject body(Context ctx) {
        String b = ctx.body();
        JsonObject o = b == null || b.isBlank() ? null : ApiClient.GSON.fromJson(b, JsonObject.class);
        return o != null ? o : new JsonObject();
    }

    /** Answers with {@code value} as snake_case JSON. */
    static void json(Context ctx, Object value) {
        ctx.contentType("application/json").result(ApiClient.GSON.toJson(value));
    }

    private void routes() {
        AuthRoutes.routes(this, app);
        DataRoutes.routes(this, app);
        WalletRoutes.routes(this, app);
        NotificationRoutes.routes(this, app);
        DebtRoutes.routes(this, app);
        RecurringRoutes.routes(this, app);
        ReportRoutes.routes(this, app);
    }
}
