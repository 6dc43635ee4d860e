/*
 * Wraps each backend endpoint in a method that builds a path, an optional JSON body and the
 * expected result type, then hands all of them to the private send method. send attaches the
 * active I18n language and, when one is set, the bearer token. It dispatches the request
 * asynchronously and, in one handle stage, turns network failures, non-2xx statuses and unparsable
 * 2xx bodies into ApiException. The mutable state is the token and two callbacks fired on the
 * response thread for 401 and email_unverified 403 replies. setToken must be called before
 * authenticated calls, because a null token simply omits the Authorization header.
 */
package uz.efunds.api;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import uz.efunds.I18n;
import uz.efunds.model.Analytics;
import uz.efunds.model.ApiKey;
import uz.efunds.model.AuthResponse;
import uz.efunds.model.Categories;
import uz.efunds.model.Conversion;
import uz.efunds.model.CurrencyInfo;
import uz.efunds.model.Dashboard;
import uz.efunds.model.Debt;
import uz.efunds.model.DebtSummary;
import uz.efunds.model.Exchange;
import uz.efunds.model.Forecast;
import uz.efunds.model.Notification;
import uz.efunds.model.Payee;
import uz.efunds.model.Plan;
import uz.efunds.model.Rates;
import uz.efunds.model.Recurring;
import uz.efunds.model.Source;
import uz.efunds.model.Transaction;
import uz.efunds.model.User;
import uz.efunds.model.Wallet;
import uz.efunds.model.Wallets;

/**
 * Thin client for the eFunds backend's REST API (/api/...). All calls return
 * CompletableFuture so the UI thread never blocks; callers apply results on the FX thread.
 * Errors surface as ApiException carrying the server's {"error": "..."} message.
 */
public class ApiClient {

    /** Snake_case <-> camelCase — the API is snake_case, the UI reads camelCase fields. */
    public static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    /**
     * Paths are joined to this by plain string concatenation, and every path used here begins with
     * "/".
     */
    private final String baseUrl;
    private final HttpClient http;
    /**
     * Volatile so that a token set on one thread is seen by the next request built on another;
     * null means requests go out without an Authorization header.
     */
    private volatile String token;
    /**
     * The callbacks default to no-ops so send can run them without a check; passing null to a
     * setter would make send throw when that status arrives.
     */
    private volatile Runnable onUnauthorized = () -> {};
    private volatile Runnable onEmailUnverified = () -> {};

    public ApiClient(String baseUrl) {
        this.baseUrl = baseUrl;
        // The 6-second timeout covers only opening the connection; the 20-second timeout set per
        // request in send bounds the whole exchange.
        this.http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(6)).build();
    }

    /** The backend base URL this client talks to. */
    public String baseUrl() { return baseUrl; }
    /**
     * The current bearer token, or null when none has been set.
     */
    public String token() { return token; }
    public void setToken(String token) { this.token = token; }

    /** Called on the HTTP client's thread when a 401 comes back (token expired/revoked). */
    public void setOnUnauthorized(Runnable r) { this.onUnauthorized = r; }

    /** Called when a 403 with code email_unverified comes back. */
    public void setOnEmailUnverified(Runnable r) { this.onEmailUnverified = r; }

    /**
     * Returns the same HttpClient instance this client sends with, so callers share its connect
     * timeout.
     */
    public HttpClient http() { return http; }

    /**
     * Builds a runtime List<item> type so Gson yields typed elements; with a raw List.class Gson
     * would produce generic maps instead of model objects.
     */
    private static Type listOf(Class<?> item) {
        return TypeToken.getParameterized(List.class, item).getType();
    }

    // ---- core request plumbing ----

    private <T> CompletableFuture<T> send(String method, String path, Object body, Type type) {
        // URI.create throws immediately, before any future exists, if baseUrl plus path is not a
        // valid URI.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .timeout(Duration.ofSeconds(20))
                .header("Accept", "application/json")
                // Locale negotiation for server-rendered messages: the active i18n language.
                .header("Accept-Language", I18n.lang());
        // The token is read once here, so a later setToken does not affect a request already being
        // built.
        if (token != null) b.header("Authorization", "Bearer " + token);
        // Gson's naming policy renames POJO fields but not Map keys, so maps built with body()
        // must already use the server's snake_case keys.
        if (body != null) {
            b.header("Content-Type", "application/json");
            b.method(method, HttpRequest.BodyPublishers.ofString(GSON.toJson(body)));
        } else if ("POST".equals(method) || "PUT".equals(method)) {
            // Bodyless POST/PUT still send an empty JSON object.
            b.header("Content-Type", "application/json");
            b.method(method, HttpRequest.BodyPublishers.ofString("{}"));
        } else {
            // A GET or DELETE sends no body at all.
            b.method(method, HttpRequest.BodyPublishers.noBody());
        }

        // The body is decoded as UTF-8 whatever the response headers say. Exceptions thrown inside
        // handle complete the returned future exceptionally, and dependents see them wrapped in
        // CompletionException, so callers must unwrap to reach ApiException.
        return http.sendAsync(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .handle((resp, err) -> {
                    if (err != null) {
                        // Network failure: log the real cause, show a generic message.
                        Throwable c = (err instanceof CompletionException
                                && err.getCause() != null) ? err.getCause() : err;
                        // The query string is cut from the logged path: for example,
                        // "/api/transactions?limit=50&q=rent" is logged as "/api/transactions".
                        System.err.println("[api] " + method + " " + path.replaceAll("\\?.*", "")
                                + " failed: " + c);
                        // Status 0 marks a request that got no HTTP response; the base URL fills
                        // the message's first placeholder.
                        throw new ApiException(0, I18n.t("err.unreachable", baseUrl));
                    }
                    // From here on, resp is non-null because err was null.
                    int sc = resp.statusCode();
                    String text = resp.body();
                    if (sc >= 200 && sc < 300) {
                        // Empty bodies carry no JSON; nothing to parse.
                        if (type == null || type == Void.class || text == null || text.isBlank()) return null;
                        // Raw passthrough: with String.class the body is returned unparsed, which
                        // is how insightsSummary gets its text.
                        if (type == String.class) return (T) text;
                        try { return GSON.fromJson(text, type); }
                        catch (Exception parse) {
                            // HTTP was fine but the body isn't the JSON we expect.
                            System.err.println("[api] " + method + " " + path + " -> unexpected body: " + abbreviate(text));
                            // The real 2xx status is kept, so callers can tell a parse failure
                            // from a transport failure (status 0) or an HTTP error.
                            throw new ApiException(sc, I18n.t("err.unexpected"));
                        }
                    }
                    // Fallback message, for example "HTTP 502", used when the body yields no error
                    // text.
                    String msg = "HTTP " + sc;
                    String code = null;
                    try {
                        // For {"error":"Not found","code":"missing"} the message becomes "Not
                        // found" and the code "missing". An empty body parses to null and leaves
                        // "HTTP sc". A JSON array, or an error field that is null, throws and
                        // lands in the catch below.
                        JsonObject o = GSON.fromJson(text, JsonObject.class);
                        if (o != null && o.has("error")) msg = o.get("error").getAsString();
                        // The code is read only when it is present and not JSON null, so a reply
                        // with "code": null leaves it null instead of throwing.
                        if (o != null && o.has("code") && !o.get("code").isJsonNull())
                            code = o.get("code").getAsString();
                    } catch (Exception ignored) {
                        // Non-JSON error body: only short text is shown as the message.
                        if (text != null && !text.isBlank() && text.length() < 200) msg = text;
                    }
                    // Unlike the network-failure log, this line keeps the full path, including the
                    // query, and at most 300 characters of the body.
                    System.err.println("[api] " + method + " " + path + " -> " + sc + " " + abbreviate(text));
                    // 401 on an authed call (expired/revoked token) drops the user back to
                    // login — but never for /api/auth/* (a wrong login password is a 401 too).
                    if (sc == 401 && !path.startsWith("/api/auth/")) onUnauthorized.run();
                    // Only this exact code triggers the callback; any other 403 just throws.
                    if (sc == 403 && "email_unverified".equals(code)) onEmailUnverified.run();
                    // code may be null here when the body had none or was not JSON.
                    throw new ApiException(sc, msg, code);
                });
    }

    /** First 300 chars of a body for the diagnostic log. */
    private static String abbreviate(String s) {
        // A null body is logged as an empty string.
        if (s == null) return "";
        // A 450-character body is cut to its first 300 characters plus "…", so 301 characters in
        // total.
        return s.length() > 300 ? s.substring(0, 300) + "…" : s;
    }

    /**
     * These helpers fix the verb; delete always expects Void, so any response body is ignored, and
     * endpoints that return data on DELETE call send directly.
     */
    private <T> CompletableFuture<T> get(String path, Type t) { return send("GET", path, null, t); }
    private <T> CompletableFuture<T> post(String path, Object body, Type t) { return send("POST", path, body, t); }
    private <T> CompletableFuture<T> put(String path, Object body, Type t) { return send("PUT", path, body, t); }
    private CompletableFuture<Void> delete(String path) { return send("DELETE", path, null, Void.class); }

    /**
     * URLEncoder uses form encoding, so a space becomes "+"; a null argument throws
     * NullPointerException.
     */
    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    /**
     * Request-body builder from alternating key/value pairs — skips null values. Gson
     * serializes the resulting Map like a POJO.
     */
    public static Map<String, Object> body(Object... kv) {
        // Insertion order is kept, so the JSON fields come out in argument order.
        Map<String, Object> m = new LinkedHashMap<>();
        // With an odd count the trailing key is ignored; for example, body("a", 1, "b", null, "c")
        // gives {"a":1}. Each key is cast to String, so a non-String key throws
        // ClassCastException.
        for (int i = 0; i + 1 < kv.length; i += 2)
            if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        // Primitive arguments are autoboxed and so are never null; only object values that are
        // null get skipped.
        return m;
    }

    // ---- auth & account ----

    public CompletableFuture<AuthResponse> register(String email, String password, String name) {
        // Registration carries the app's active UI language.
        return post("/api/auth/register",
                body("email", email, "password", password, "name", name, "language", I18n.lang()),
                AuthResponse.class);
    }

    /**
     * This path starts with /api/auth/, so a 401 for a wrong password throws without triggering
     * onUnauthorized.
     */
    public CompletableFuture<AuthResponse> login(String email, String password) {
        return post("/api/auth/login", body("email", email, "password", password), AuthResponse.class);
    }

    /**
     * Sends the code with the stored token, if any.
     */
    public CompletableFuture<User> verifyEmail(String code) {
        return post("/api/auth/verify", body("code", code), User.class);
    }

    public CompletableFuture<Void> resendCode() {
        // A null body on POST goes out as "{}", and Void means any reply body is not parsed.
        return post("/api/auth/resend", null, Void.class);
    }

    /**
     * The result is Void, so only success or failure is reported.
     */
    public CompletableFuture<Void> forgotPassword(String email) {
        return post("/api/auth/forgot", body("email", email), Void.class);
    }

    public CompletableFuture<AuthResponse> resetPassword(String email, String code, String newPassword) {
        // "new_password" is written as given, since naming policies do not touch map keys.
        return post("/api/auth/reset", body("email", email, "code", code, "new_password", newPassword),
                AuthResponse.class);
    }

    /**
     * Requires a token; without one the server's 401 triggers onUnauthorized.
     */
    public CompletableFuture<User> me() {
        return get("/api/me", User.class);
    }

    /**
     * The caller's map is sent as-is, so its keys must already use the server's field names.
     */
    public CompletableFuture<User> updateMe(Map<String, Object> fields) {
        return put("/api/me", fields, User.class);
    }

    // ---- API keys ----

    public CompletableFuture<List<ApiKey>> keys() { return get("/api/keys", listOf(ApiKey.class)); }
    /**
     * Returns the created key as the server describes it.
     */
    public CompletableFuture<ApiKey> createKey(String name) {
        return post("/api/keys", body("name", name), ApiKey.class);
    }
    /**
     * The id is appended without enc, unlike the debt and recurring paths below.
     */
    public CompletableFuture<Void> deleteKey(String id) { return delete("/api/keys/" + id); }

    // ---- onboarding ----

    public CompletableFuture<User> onboarding(Map<String, Object> payload) {
        // The payload map is serialized unchanged.
        return post("/api/onboarding", payload, User.class);
    }

    // ---- sources ----

    public CompletableFuture<List<Source>> sources() {
        // Returns a typed list through listOf.
        return get("/api/sources", listOf(Source.class));
    }

    /**
     * Creates a source from the given fields.
     */
    public CompletableFuture<Source> createSource(Map<String, Object> s) {
        return post("/api/sources", s, Source.class);
    }

    /**
     * Updates the source with this id.
     */
    public CompletableFuture<Source> updateSource(String id, Map<String, Object> s) {
        return put("/api/sources/" + id, s, Source.class);
    }

    /**
     * Deletes the source with this id.
     */
    public CompletableFuture<Void> deleteSource(String id) {
        return delete("/api/sources/" + id);
    }

    // ---- transactions ----

    public CompletableFuture<List<Transaction>> transactions(String kind, String q, int limit) {
        // The limit is always the first parameter, so the optional ones can all start with "&".
        StringBuilder p = new StringBuilder("/api/transactions?limit=").append(limit);
        // For example, limit 50, kind "expense" and q "coffee shop" give
        // "/api/transactions?limit=50&kind=expense&q=coffee+shop".
        if (kind != null && !kind.isBlank()) p.append("&kind=").append(enc(kind));
        if (q != null && !q.isBlank()) p.append("&q=").append(enc(q));
        // Returns a typed list.
        return get(p.toString(), listOf(Transaction.class));
    }

    public CompletableFuture<Transaction> createTransaction(Map<String, Object> t) {
        // Creates a transaction from the given fields.
        return post("/api/transactions", t, Transaction.class);
    }

    public CompletableFuture<Transaction> updateTransaction(String id, Map<String, Object> t) {
        // Updates the transaction with this id.
        return put("/api/transactions/" + id, t, Transaction.class);
    }

    public CompletableFuture<Void> deleteTransaction(String id) {
        // Deletes the transaction with this id.
        return delete("/api/transactions/" + id);
    }

    /** Reply of the auto-categorization endpoint. */
    public static class Suggestion { public String category; public double confidence; }

    /** Auto-categorize a note (/api/categorize): the predicted category and its confidence. */
    public CompletableFuture<Suggestion> categorize(String note, String kind) {
        // Both values go through enc, so note and kind must be non-null.
        return get("/api/categorize?note=" + enc(note) + "&kind=" + enc(kind), Suggestion.class);
    }

    // ---- categories & plans ----

    public CompletableFuture<Categories> categories() {
        // A single object, not a list.
        return get("/api/categories", Categories.class);
    }

    public CompletableFuture<List<Plan>> plans() {
        // Returns a typed list.
        return get("/api/plans", listOf(Plan.class));
    }

    public CompletableFuture<Plan> createPlan(Map<String, Object> p) {
        // Creates a plan from the given fields.
        return post("/api/plans", p, Plan.class);
    }

    public CompletableFuture<Plan> updatePlan(String id, Map<String, Object> p) {
        // Updates the plan with this id.
        return put("/api/plans/" + id, p, Plan.class);
    }

    public CompletableFuture<Void> deletePlan(String id) {
        // Deletes the plan with this id.
        return delete("/api/plans/" + id);
    }

    public CompletableFuture<Plan> contribute(String id, double amount) {
        // amount is a primitive, so it is always present in the body.
        return post("/api/plans/" + id + "/contribute", body("amount", amount), Plan.class);
    }

    // ---- analytics ----

    public CompletableFuture<Dashboard> dashboard() {
        // Fetches the dashboard object.
        return get("/api/dashboard", Dashboard.class);
    }

    public CompletableFuture<Forecast> forecast(int months) {
        // months is appended as a plain integer.
        return get("/api/forecast?months=" + months, Forecast.class);
    }

    /** "What if" forecast projection with the given income/expense changes. */
    public CompletableFuture<Forecast> scenario(int months, double incomeChangePct,
                                                double expenseChangePct, boolean cutAvoidable,
                                                double extraMonthlyIncome) {
        // All five values are primitives, so body() keeps every field.
        return post("/api/forecast/scenario",
                body("months", months, "income_change_pct", incomeChangePct,
                        "expense_change_pct", expenseChangePct,
                        "cut_avoidable", cutAvoidable,
                        "extra_monthly_income", extraMonthlyIncome),
                Forecast.class);
    }

    /** The insights summary as the raw response body. */
    public CompletableFuture<String> insightsSummary() {
        // Passing String.class makes send return the body text unparsed.
        return get("/api/insights/summary", String.class);
    }

    // ---- currencies, exchange rates, and wallets ----

    public CompletableFuture<List<CurrencyInfo>> currencies() {
        // Returns a typed list.
        return get("/api/currencies", listOf(CurrencyInfo.class));
    }

    public CompletableFuture<Conversion> convert(double amount, String from, String to) {
        // The amount is appended through Double.toString: 100 becomes "100.0", and 10,000,000
        // becomes "1.0E7".
        return get("/api/convert?amount=" + amount + "&from=" + enc(from) + "&to=" + enc(to), Conversion.class);
    }

    public CompletableFuture<Rates> rates() {
        // Fetches the rates object.
        return get("/api/rates", Rates.class);
    }

    public CompletableFuture<Wallets> wallets() {
        // Fetches the wallets object.
        return get("/api/wallets", Wallets.class);
    }

    public CompletableFuture<Wallet> setOpening(String currency, double opening) {
        // The currency code becomes a form-encoded path segment.
        return put("/api/wallets/" + enc(currency), body("opening", opening), Wallet.class);
    }

    public CompletableFuture<List<Exchange>> exchanges() {
        // Returns a typed list.
        return get("/api/exchanges", listOf(Exchange.class));
    }

    public CompletableFuture<Exchange> createExchange(Map<String, Object> e) {
        // Creates an exchange from the given fields.
        return post("/api/exchanges", e, Exchange.class);
    }

    public CompletableFuture<Void> deleteExchange(String id) {
        // Deletes the exchange with this id.
        return delete("/api/exchanges/" + enc(id));
    }

    // ---- debts (loans) ----

    public CompletableFuture<List<Debt>> debts(String status) {
        // A null status defaults to "open".
        return get("/api/debts?status=" + enc(status == null ? "open" : status), listOf(Debt.class));
    }

    public CompletableFuture<DebtSummary> debtSummary() {
        // Fetches the debt summary.
        return get("/api/debts/summary", DebtSummary.class);
    }

    public CompletableFuture<Debt> createDebt(Map<String, Object> d) {
        // Creates a debt from the given fields.
        return post("/api/debts", d, Debt.class);
    }

    public CompletableFuture<Debt> updateDebt(String id, Map<String, Object> d) {
        // Updates the debt with this id.
        return put("/api/debts/" + enc(id), d, Debt.class);
    }

    public CompletableFuture<Void> deleteDebt(String id) {
        // Deletes the debt with this id.
        return delete("/api/debts/" + enc(id));
    }

    public CompletableFuture<Debt> addDebtPayment(String id, double amount, String paidOn, String note) {
        // A null paidOn or note is dropped from the JSON; amount is always sent.
        return post("/api/debts/" + enc(id) + "/payments", body("amount", amount, "paid_on", paidOn, "note", note), Debt.class);
    }

    public CompletableFuture<Debt> deleteDebtPayment(String id, String paymentId) {
        // Calls send directly rather than delete so the reply is parsed as the updated Debt
        // instead of being discarded.
        return send("DELETE", "/api/debts/" + enc(id) + "/payments/" + enc(paymentId), null, Debt.class);
    }

    // ---- payees ----

    public CompletableFuture<List<Payee>> payees(String q) {
        // A null or blank q leaves the query off entirely.
        return get("/api/payees" + (q == null || q.isBlank() ? "" : "?q=" + enc(q)), listOf(Payee.class));
    }

    // ---- recurring payments ----

    public CompletableFuture<List<Recurring>> recurring() {
        // Returns a typed list.
        return get("/api/recurring", listOf(Recurring.class));
    }

    public CompletableFuture<List<Recurring>> recurringSuggestions() {
        // Parsed with the same Recurring type as the saved entries.
        return get("/api/recurring/suggestions", listOf(Recurring.class));
    }

    public CompletableFuture<Recurring> createRecurring(Map<String, Object> r) {
        // Creates a recurring entry from the given fields.
        return post("/api/recurring", r, Recurring.class);
    }

    public CompletableFuture<Recurring> updateRecurring(String id, Map<String, Object> r) {
        // Updates the recurring entry with this id.
        return put("/api/recurring/" + enc(id), r, Recurring.class);
    }

    public CompletableFuture<Void> deleteRecurring(String id) {
        // Deletes the recurring entry with this id.
        return delete("/api/recurring/" + enc(id));
    }

    public CompletableFuture<Transaction> logRecurring(String id, Double amount, String date) {
        // amount is a boxed Double, so a null amount, like a null date, is omitted from the body.
        return post("/api/recurring/" + enc(id) + "/log", body("amount", amount, "date", date), Transaction.class);
    }

    // ---- analytics & notifications ----

    public CompletableFuture<Analytics> analytics(Map<String, Object> params) {
        // The map's values are turned into text with toString before encoding.
        StringBuilder p = new StringBuilder("/api/analytics");
        // Null values are skipped, and blank ones except source_id / payee_key (empty asks for the
        // entries without one). The first kept parameter gets '?'. Keys are appended unencoded, in
        // the map's iteration order.
        char sep = '?';
        for (Map.Entry<String, Object> e : params.entrySet()) {
            // For example, {period:"month", source_id:"", kind:null} gives
            // "/api/analytics?period=month&source_id=".
            if (e.getValue() == null || e.getValue().toString().isBlank()
                    && !e.getKey().equals("source_id") && !e.getKey().equals("payee_key")) continue;
            p.append(sep).append(e.getKey()).append('=').append(enc(e.getValue().toString()));
            sep = '&';
        }
        // An empty or fully skipped map requests plain "/api/analytics".
        return get(p.toString(), Analytics.class);
    }

    public CompletableFuture<List<Notification>> openNotifications() {
        // Always requests open notifications only.
        return get("/api/notifications?status=open", listOf(Notification.class));
    }

    public CompletableFuture<Transaction> replyNotification(String id, double amount, String note) {
        // The id is appended without enc, and amount is always sent.
        return post("/api/notifications/" + id + "/reply", body("amount", amount, "note", note), Transaction.class);
    }

    public CompletableFuture<Void> dismissNotification(String id) {
        // A bodyless POST, so "{}" is sent.
        return post("/api/notifications/" + id + "/dismiss", null, Void.class);
    }

    /** Asks the server to create a test notification of the given kind. */
    public CompletableFuture<Notification> testNotification(String kind) {
        // Returns the notification the server created.
        return post("/api/notifications/test", body("kind", kind), Notification.class);
    }
}
