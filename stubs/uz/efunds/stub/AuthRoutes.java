/*
 * Stand-in for the Efunds backend (not the real server): sign-up, sign-in, e-mail codes, the
 * profile, API keys and onboarding. No mail is sent; codes are printed on the console.
 */
package uz.efunds.stub;

import static uz.efunds.stub.DataRoutes.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.javalin.Javalin;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import uz.efunds.model.ApiKey;
import uz.efunds.model.AuthResponse;
import uz.efunds.model.User;

/** /api/auth/*, /api/me, /api/keys and /api/onboarding. */
class AuthRoutes {
    private static final SecureRandom RND = new SecureRandom();

    static void routes(StubServer s, Javalin app) {
        app.post("/api/auth/register", ctx -> {
            JsonObject b = StubServer.body(ctx);
            String email = str(b, "email"), password = str(b, "password");
            if (email == null || !email.contains("@")) throw new StubServer.Fail(400, "Enter a valid e-mail");
            if (password == null || password.isEmpty()) throw new StubServer.Fail(400, "Enter a password");
            email = email.trim().toLowerCase();
            Account a = new Account();
            User u = a.user = new User();
            u.id = id();
            u.email = email;
            u.name = str(b, "name");
            u.language = str(b, "language") != null ? str(b, "language") : "en";
            u.emailVerified = false;
            u.createdAt = now();
            a.password = password;
            if (s.accounts.putIfAbsent(email, a) != null) throw new StubServer.Fail(409, "This e-mail is already registered");
            synchronized (a) { a.verifyCode = mail("verification", email); }
            StubServer.json(ctx, signIn(s, a));
        });
        app.post("/api/auth/login", ctx -> {
            JsonObject b = StubServer.body(ctx);
            String email = str(b, "email");
            Account a = email == null ? null : s.accounts.get(email.trim().toLowerCase());
            if (a == null || !a.password.equals(str(b, "password"))) throw new StubServer.Fail(401, "Wrong e-mail or password");
            StubServer.json(ctx, signIn(s, a));
        });
        app.post("/api/auth/verify", ctx -> {
            Account a = s.authed(ctx);
            String code = str(StubServer.body(ctx), "code");
            synchronized (a) {
                if (!Boolean.TRUE.equals(a.user.emailVerified)) {
                    if (a.verifyCode == null || !a.verifyCode.equals(code == null ? null : code.trim()))
                        throw new StubServer.Fail(400, "Wrong code");
                    a.user.emailVerified = true;
                    a.verifyCode = null;
                }
                StubServer.json(ctx, a.user);
            }
        });
        app.post("/api/auth/resend", ctx -> {
            Account a = s.authed(ctx);
            synchronized (a) {
                if (Boolean.TRUE.equals(a.user.emailVerified)) throw new StubServer.Fail(400, "E-mail already verified");
                a.verifyCode = mail("verification", a.user.email);
            }
            ctx.status(204);
        });
        app.post("/api/auth/forgot", ctx -> {
            String email = str(StubServer.body(ctx), "email");
            Account a = email == null ? null : s.accounts.get(email.trim().toLowerCase());
            // Unknown e-mails get the same answer, so the endpoint doesn't reveal who is registered.
            if (a != null) synchronized (a) {
                a.resetCode = mail("reset", a.user.email);
                a.verifyCode = null; // the reset code now proves the mailbox instead
            }
            ctx.status(204);
        });
        app.post("/api/auth/reset", ctx -> {
            JsonObject b = StubServer.body(ctx);
            String email = str(b, "email"), code = str(b, "code"), pw = str(b, "new_password");
            Account a = email == null ? null : s.accounts.get(email.trim().toLowerCase());
            if (a == null || a.resetCode == null || code == null || !a.resetCode.equals(code.trim()))
                throw new StubServer.Fail(400, "Wrong code");
            if (pw == null || pw.isEmpty()) throw new StubServer.Fail(400, "Enter a new password");
            synchronized (a) {
                a.password = pw;
                a.resetCode = null;
                a.user.emailVerified = true;
            }
            StubServer.json(ctx, signIn(s, a));
        });

        app.get("/api/me", ctx -> StubServer.json(ctx, s.authed(ctx).user));
        app.put("/api/me", ctx -> {
            Account a = s.authed(ctx);
            JsonObject b = StubServer.body(ctx);
            synchronized (a) {
                User u = a.user;
                if (b.has("name")) u.name = str(b, "name");
                if (b.has("language") && str(b, "language") != null) u.language = str(b, "language");
                if (b.has("tz_offset_minutes")) u.tzOffsetMinutes = num(b, "tz_offset_minutes").intValue();
                if (b.has("currency")) {
                    u.currency = known(str(b, "currency"));
                    if (!u.currencies.contains(u.currency)) u.currencies.add(0, u.currency);
                }
                if (b.has("currencies") && b.get("currencies").isJsonArray()) {
                    List<String> list = new ArrayList<>();
                    for (JsonElement e : b.getAsJsonArray("currencies")) {
                        String c = known(e.getAsString());
                        if (!list.contains(c)) list.add(c);
                    }
                    u.currencies = list;
                }
                StubServer.json(ctx, u);
            }
        });

        app.get("/api/keys", ctx -> {
            Account a = s.account(ctx);
            synchronized (a) {
                List<ApiKey> out = new ArrayList<>();
                for (ApiKey k : a.keys) out.add(copy(k, false));
                StubServer.json(ctx, out);
            }
        });
        app.post("/api/keys", ctx -> {
            Account a = s.account(ctx);
            String name = str(StubServer.body(ctx), "name");
            if (name == null || name.isBlank()) throw new StubServer.Fail(400, "Enter a name");
            ApiKey k = new ApiKey();
            k.id = id();
            k.name = name.trim();
            k.key = "efk_" + UUID.randomUUID().toString().replace("-", "");
            k.prefix = k.key.substring(0, 8);
            k.createdAt = now();
            synchronized (a) { a.keys.add(k); }
            s.tokens.put(k.key, a.user.email); // a key works as a bearer token until deleted
            StubServer.json(ctx, copy(k, true));
        });
        app.delete("/api/keys/{id}", ctx -> {
            Account a = s.account(ctx);
            synchronized (a) {
                ApiKey k = find(a.keys, x -> x.id.equals(ctx.pathParam("id")), "API key");
                a.keys.remove(k);
                s.tokens.remove(k.key);
            }
            ctx.status(204);
        });

        app.post("/api/onboarding", ctx -> {
            Account a = s.account(ctx);
            JsonObject b = StubServer.body(ctx);
            synchronized (a) {
                User u = a.user;
                String main = known(str(b, "currency") != null ? str(b, "currency") : a.main());
                u.currency = main;
                List<String> curs = new ArrayList<>(List.of(main));
                if (b.has("starting_balance") && !b.get("starting_balance").isJsonNull()) {
                    double v = num(b, "starting_balance");
                    a.openings.put(main, v);
                    u.startingBalance = v;
                }
                if (b.has("starting_balances") && b.get("starting_balances").isJsonArray()) {
                    double total = 0;
                    for (JsonElement e : b.getAsJsonArray("starting_balances")) {
                        JsonObject o = e.getAsJsonObject();
                        String c = known(str(o, "currency") != null ? str(o, "currency") : main);
                        double v = num(o, "amount");
                        a.openings.put(c, v);
                        total += a.toMain(v, c);
                        if (!curs.contains(c)) curs.add(c);
                    }
                    u.startingBalance = total;
                }
                if (b.has("tz_offset_minutes")) u.tzOffsetMinutes = num(b, "tz_offset_minutes").intValue();
                JsonArray srcs = b.has("sources") && b.get("sources").isJsonArray() ? b.getAsJsonArray("sources") : new JsonArray();
                for (JsonElement e : srcs) {
                    String c = DataRoutes.createSource(a, e.getAsJsonObject()).currency;
                    if (!curs.contains(c)) curs.add(c);
                }
                u.currencies = curs;
                u.onboarded = true;
                StubServer.json(ctx, u);
            }
        });
    }

    /** A new session token for the account, as the AuthResponse. */
    private static AuthResponse signIn(StubServer s, Account a) {
        AuthResponse r = new AuthResponse();
        r.token = UUID.randomUUID().toString();
        s.tokens.put(r.token, a.user.email);
        r.user = a.user;
        r.verificationRequired = !Boolean.TRUE.equals(a.user.emailVerified);
        return r;
    }

    /** "Sends" a fresh 6-digit code by printing it. */
    private static String mail(String what, String email) {
        String code = String.format("%06d", RND.nextInt(1_000_000));
        System.out.println("[mail] " + what + " code for " + email + ": " + code);
        return code;
    }

    private static ApiKey copy(ApiKey k, boolean withKey) {
        ApiKey c = new ApiKey();
        c.id = k.id; c.name = k.name; c.prefix = k.prefix; c.createdAt = k.createdAt;
        c.key = withKey ? k.key : null;
        return c;
    }
}
