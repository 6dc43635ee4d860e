/*
 * Checks subscriptions, analytics, the forecast, wallets and currencies through the JavaFX app,
 * with a fresh user and API client made before each test. Each test seeds data through ApiClient,
 * opens a page and finds visible nodes in every showing window in reverse Window.getWindows order.
 * It waits on label texts by style class and then checks both the screen and the stored API state.
 * slowProxy forwards the app's requests to the backend and delays one path, which lets a test
 * reproduce a late answer. Tests that point efunds.url elsewhere restore it in finally.
 */
package uz.efunds;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.*;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import uz.efunds.api.ApiClient;
import uz.efunds.model.*;
import uz.efunds.ui.Money;
import uz.efunds.ui.Shell.Page;

/** Jobs 21–33: subscriptions, analytics, forecast, wallets and currencies. */
class PlanningJobsTest extends UiTest {

    // ---- helpers: visible nodes (popups first), labels by style class, icon buttons by tooltip ----
    static List<Node> nodes(Predicate<Node> p) {
        // Collects every match, and windows are scanned in reverse of Window.getWindows order, so
        // matches in pop-ups come before those of the main stage.
        List<Node> out = new ArrayList<>();
        List<Window> ws = new ArrayList<>(Window.getWindows());
        Collections.reverse(ws);
        for (Window w : ws) if (w.isShowing() && w.getScene() != null) walk(w.getScene().getRoot(), p, out);
        return out;
    }
    /**
     * Walks pre-order and collects every match; an invisible node prunes its subtree.
     */
    static void walk(Node n, Predicate<Node> p, List<Node> out) {
        if (!n.isVisible()) return;
        if (p.test(n)) out.add(n);
        if (n instanceof Parent q) for (Node k : q.getChildrenUnmodifiable()) walk(k, p, out);
    }
    /**
     * Casts each node to Labeled, so callers must pass only Labeled nodes.
     */
    static List<String> text(List<Node> l) { return l.stream().map(n -> ((Labeled) n).getText()).toList(); }
    static List<String> labels(String cls) { return text(nodes(n -> n instanceof Labeled && n.getStyleClass().contains(cls))); }
    static List<Node> inSheet(Predicate<Node> p) {
        List<Node> out = new ArrayList<>();
        // Every visible node with the "sheet" class is walked, so a sheet nested in another would
        // be counted twice.
        nodes(n -> n.getStyleClass().contains("sheet")).forEach(sh -> walk(sh, p, out));
        return out;
    }
    static List<String> sheetTexts() { return text(inSheet(n -> n instanceof Labeled)); }
    /**
     * Needs an exact label text, not a substring.
     */
    static void waitLabel(String cls, String text) { waitUntil(cls + " = " + text, () -> labels(cls).contains(text)); }
    static void fire(Predicate<Node> p) {
        waitUntil("node " + p, () -> !nodes(p).isEmpty());
        fx(() -> {
            // The first match is looked up again on the FX thread, so it may differ from the one
            // seen during the wait.
            Node n = nodes(p).get(0);
            if (n instanceof ButtonBase b) { b.fire(); return null; }
            while (n.getOnMouseClicked() == null) n = n.getParent();
            n.getOnMouseClicked().handle(null);
            return null;
        });
    }
    static void tip(String t) { fire(n -> n instanceof Button b && b.getTooltip() != null && t.equals(b.getTooltip().getText())); }
    static void row(String text) { fire(n -> n instanceof Label l && text.equals(l.getText())); }
    /** The sheet's amount fields (prompt "0"). */
    static List<Node> zeros() { return inSheet(n -> n instanceof TextField f && "0".equals(f.getPromptText())); }
    /**
     * i counts the sheet's amount fields in the order they are found; the wait needs at least i+1
     * of them.
     */
    static void amount(int i, String v) {
        waitUntil("amount field " + i, () -> zeros().size() > i);
        fx(() -> { ((TextField) zeros().get(i)).setText(v); return null; });
    }
    static void go(Page p) { fx(() -> { App.get().shell().navigate(p); return null; }); }
    /**
     * Polls every 150 ms for up to 15 s and returns the first value that passes ok; on timeout it
     * fails with the last value in the message.
     */
    static <T> T until(String what, Callable<T> c, Predicate<T> ok) throws Exception {
        for (long end = System.currentTimeMillis() + 15_000; ; sleep(150)) {
            T v = c.call();
            if (ok.test(v)) return v;
            if (System.currentTimeMillis() > end) return fail(what + ": " + v);
        }
    }
    /**
     * The date is today minus monthsAgo months, so each call can place an expense in an earlier
     * month.
     */
    static void spend(ApiClient a, String payee, double amt, int monthsAgo, String note) throws Exception {
        get(a.createTransaction(ApiClient.body("kind", "expense", "amount", amt, "payee", payee,
                "occurred_on", LocalDate.now().minusMonths(monthsAgo).toString(), "note", note)));
    }
    /**
     * Puts n expenses of 45,000 in this month and the n-1 months before it, which forms a monthly
     * pattern.
     */
    static void monthly(ApiClient a, String payee, int n) throws Exception { for (int i = 0; i < n; i++) spend(a, payee, 45_000, i, null); }
    /**
     * Waits until exactly n recurring entries exist, not merely at least n.
     */
    List<Recurring> recs(int n) throws Exception { return until("recurring", () -> get(a.recurring()), l -> l.size() == n); }
    void salaried() throws Exception {
        get(a.createSource(ApiClient.body("name", "Salary", "expected_amount", 3_000_000, "pay_days", List.of(10))));
        open(e, Page.FORECAST);
    }

    /** A proxy to the stand-in that answers requests to {@code path} {@code ms} late, as a slow network does. */
    static HttpServer slowProxy(String path, long ms) throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer p = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        HttpClient c = HttpClient.newHttpClient();
        p.setExecutor(Executors.newCachedThreadPool());
        p.createContext("/", x -> {
            try (x) {
                // The request is rebuilt against url with the same path, query, method and body.
                HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url + x.getRequestURI()))
                        .method(x.getRequestMethod(), HttpRequest.BodyPublishers.ofByteArray(x.getRequestBody().readAllBytes()));
                // Only these two headers are forwarded, which carries the token and the body type.
                for (String h : List.of("Authorization", "Content-Type"))
                    if (x.getRequestHeaders().containsKey(h)) b.header(h, x.getRequestHeaders().getFirst(h));
                HttpResponse<byte[]> r = c.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
                // The delay comes after the backend has answered, and only for the exact path; the
                // query string plays no part in the match.
                if (x.getRequestURI().getPath().equals(path)) Thread.sleep(ms);
                r.headers().firstValue("Content-Type").ifPresent(v -> x.getResponseHeaders().set("Content-Type", v));
                // A length of -1 tells HttpServer that no body follows.
                x.sendResponseHeaders(r.statusCode(), r.body().length == 0 ? -1 : r.body().length);
                x.getResponseBody().write(r.body());
            } catch (InterruptedException e) { throw new IOException(e); }
        });
        p.start();
        return p;
    }

    String e;
    ApiClient a;
    /**
     * Each test gets its own new user and client, so no data carries over between tests.
     */
    @BeforeEach void user() throws Exception { e = newUser(true); a = api(e); }
    /** Lets debounced requests (converter, search) fire before the app closes, not into the next test's app. */
    @AfterEach void settle() { sleep(600); }
    void open(String email, Page p) { startSignedIn(email); go(p); }
    /**
     * Settles and closes the running app first, then signs in as the given user on the
     * subscriptions page.
     */
    void restart(String email) { settle(); closeApp(); open(email, Page.SUBSCRIPTIONS); }

    // ---- jobs ----
    @Test void subscriptionsOverview() throws Exception {
        get(a.createRecurring(ApiClient.body("name", "Gym", "amount", 150_000, "period", "monthly")));
        open(e, Page.SUBSCRIPTIONS);
        // The cost line shows the monthly 150,000 and the yearly 1,800,000, which is 12 × 150,000.
        waitText("Gym"); waitText(t("rec.costLine", Money.fmt(150_000), Money.fmt(1_800_000)));
    }

    @Test void createEditDeleteSubscription() throws Exception {
        open(e, Page.SUBSCRIPTIONS);
        click(t("rec.new")); fill(t("rec.namePrompt"), "Netflix"); amount(0, "125 000");
        click(t("rec.create"));
        Recurring r = recs(1).get(0);
        // The typed "125 000" must be stored as the number 125,000.
        assertEquals(List.of("Netflix", 125_000.0), List.of(r.name, r.amount));
        tip(t("common.edit")); fill(t("rec.namePrompt"), "Netflix HD"); amount(0, "150 000");
        click(t("common.save"));
        until("edited", () -> get(a.recurring()).get(0), x -> "Netflix HD".equals(x.name) && x.amount == 150_000);
        // Waits for the renamed title before opening the editor again, so the edit button belongs
        // to the refreshed row.
        waitLabel("plan-title", "Netflix HD"); tip(t("common.edit")); click(t("common.delete"));
        click(t("common.confirmDelete"));
        recs(0);
    }

    @Test void pauseAndResumeSubscription() throws Exception {
        get(a.createRecurring(ApiClient.body("name", "Spotify", "amount", 30_000)));
        open(e, Page.SUBSCRIPTIONS);
        click(t("rec.pause"));
        until("paused", () -> get(a.recurring()).get(0).active, x -> !x);
        click(t("rec.resume"));
        until("resumed", () -> get(a.recurring()).get(0).active, x -> x);
    }

    @Test void logSubscriptionPayment() throws Exception {
        LocalDate next = LocalDate.now().plusDays(5);
        get(a.createRecurring(ApiClient.body("name", "Internet", "amount", 90_000, "next_date", next.toString())));
        open(e, Page.SUBSCRIPTIONS);
        click(t("rec.logNow")); amount(0, "95 500"); click(t("rec.logNow"));
        Transaction tx = until("logged", () -> get(a.transactions("expense", null, 10)), l -> !l.isEmpty()).get(0);
        // The expense keeps the typed 95,500, not the plan's 90,000, and its note carries the
        // subscription name.
        assertEquals(List.of(95_500.0, "Internet"), List.of(tx.amount, tx.note));
        // Logging a payment moves the next date forward by one month, from today+5 to the same day
        // one month later.
        assertEquals(next.plusMonths(1).toString(), get(a.recurring()).get(0).nextDate);
    }

    @Test void trackDetectedSubscription() throws Exception {
        monthly(a, "Coffee Club", 3);
        open(e, Page.SUBSCRIPTIONS);
        click(t("rec.track"));
        Recurring r = recs(1).get(0);
        // Three monthly expenses of 45,000 are detected and tracked with the payee, amount and
        // period taken from them.
        assertEquals(List.of("Coffee Club", 45_000.0, "monthly"), List.of(r.payee, r.amount, r.period));
    }

    @Test void analyticsSearchAndPayeeChip() throws Exception {
        spend(a, "Korzinka", 200_000, 0, "market");
        spend(a, "Evos", 70_000, 0, "lunch");
        open(e, Page.ANALYTICS);
        // The total is 270,000, which is 200,000 + 70,000; searching the note "market" leaves only
        // 200,000.
        waitLabel("hero-amount", Money.fmt(270_000)); fill(t("an.search"), "market");
        waitLabel("hero-amount", Money.fmt(200_000)); fill(t("an.search"), "");
        // Clearing the search restores 270,000, and the payee chip then narrows the total to that
        // payee's 70,000.
        waitLabel("hero-amount", Money.fmt(270_000)); click("Evos"); waitText(t("an.onlyPayee", "Evos"));
        waitLabel("hero-amount", Money.fmt(70_000));
    }

    @Test @SuppressWarnings("unchecked") void drillDownAndTrackAsSubscription() throws Exception {
        spend(a, "Evos", 35_000, 0, "lunch-a");
        spend(a, "Evos", 25_000, 0, "lunch-b");
        spend(a, "Korzinka", 90_000, 0, "market");
        Source s = get(a.createSource(ApiClient.body("name", "Salary")));
        get(a.createTransaction(ApiClient.body("kind", "income", "amount", 3_000_000, "source_id", s.id, "note", "pay")));
        // Two incomes have no source and form the group checked at the end.
        for (String n : List.of("gift", "bonus")) get(a.createTransaction(ApiClient.body("kind", "income", "amount", 500_000, "note", n)));
        open(e, Page.ANALYTICS);
        waitUntil("combo", () -> !nodes(n -> n instanceof ComboBox).isEmpty());
        // The grouping is set by its key directly on the first ComboBox found.
        fx(() -> { ((ComboBox<String>) nodes(n -> n instanceof ComboBox).get(0)).setValue("payee"); return null; });
        waitText(t("an.breakdown", t("an.g.payee"))); row("Evos");
        waitUntil("drill list", () -> sheetTexts().containsAll(List.of("lunch-a", "lunch-b")));
        // The drill-down lists only that payee's notes, so the other payee's note must be absent.
        assertFalse(fx(PlanningJobsTest::sheetTexts).contains("market"));
        // The typed 60,000 equals the payee's two expenses together, 35,000 + 25,000.
        click(t("an.trackRecurring")); amount(0, "60 000"); click(t("rec.create"));
        Recurring r = recs(1).get(0);
        assertEquals(List.of("Evos", "Evos", 60_000.0), List.of(r.payee, r.name, r.amount));
        // The keyless "No source" group lists only the incomes without a source.
        fire(n -> n instanceof ToggleButton b && b.getStyleClass().contains("seg") && t("an.income").equals(b.getText()));
        // The income total is 4,000,000, which is 3,000,000 + 2 × 500,000.
        waitLabel("hero-amount", Money.fmt(4_000_000));
        fx(() -> { ((ComboBox<String>) nodes(n -> n instanceof ComboBox).get(0)).setValue("source"); return null; });
        waitText(t("an.breakdown", t("an.g.source"))); row(t("an.noSource"));
        waitUntil("no-source list", () -> sheetTexts().containsAll(List.of("gift", "bonus")));
        // The income tied to a source must not appear under the no-source group.
        assertFalse(fx(PlanningJobsTest::sheetTexts).contains("pay"));
    }

    @Test void forecastHorizon() throws Exception {
        salaried();
        click(t("fc.h6")); waitText(I18n.capFirst(t("fc.balanceAfter", Money.plural("fc.afterMonths", 6))));
        // The shown balance must equal the API's forecast for 6 months.
        waitLabel("number-value", Money.fmt(get(a.forecast(6)).finalBalance));
    }

    @Test void whatIfIncomeSlider() throws Exception {
        salaried();
        // The result label is expected to report fin - base as the gain, next to fin itself.
        double base = get(a.forecast(12)).finalBalance, fin = get(a.scenario(12, 50, 0, false, 0)).finalBalance;
        waitLabel("number-value", Money.fmt(base));
        fx(() -> { ((Slider) nodes(n -> n instanceof Slider).get(0)).setValue(50); return null; });
        waitLabel("scenario-result", I18n.capFirst(t("fc.more", Money.fmt(fin - base), Money.plural("fc.afterYears", 1), Money.fmt(fin))));
    }

    /** A reset while a slow what-if is pending: its late answer doesn't cover the baseline. */
    @Test void whatIfResetDropsALateAnswer() throws Exception {
        // Only the scenario path is held back 1.5 s; other requests pass at normal speed.
        HttpServer slow = slowProxy("/api/forecast/scenario", 1500);
        // Only the app started after this goes through the proxy; the test's own client a still
        // talks to url directly.
        System.setProperty("efunds.url", "http://localhost:" + slow.getAddress().getPort());
        try {
            salaried();
            String base = Money.fmt(get(a.forecast(12)).finalBalance);
            waitLabel("number-value", base);
            fx(() -> { ((Slider) nodes(n -> n instanceof Slider).get(0)).setValue(50); return null; });
            sleep(600); // the what-if is asked, its answer held back
            click(t("fc.reset"));
            // 600 + 2000 ms passes the 1500 ms delay, so the held answer has arrived before the
            // checks.
            sleep(2000); // the reset's baseline is shown, then the late answer comes
            // The result label must stay blank, which shows that the late answer was dropped.
            assertEquals(List.of(""), fx(() -> labels("scenario-result")));
            assertTrue(fx(() -> labels("number-value")).contains(base));
        } finally {
            System.setProperty("efunds.url", url);
            slow.stop(0);
        }
    }

    @Test void walletsCard() throws Exception {
        get(a.createTransaction(ApiClient.body("kind", "income", "amount", 250, "currency", "USD")));
        startSignedIn(e);
        waitLabel("wallet-amount", Money.fmt(250, "USD"));
        // The total must match the API's figure, formatted in UZS.
        waitLabel("wallet-total", Money.fmt(get(a.wallets()).total, "UZS"));
    }

    @Test void recordAndDeleteExchange() throws Exception {
        startSignedIn(e);
        click(t("wal.exchange")); amount(0, "100");
        // The second amount field is filled from the conversion, so the test waits for it before
        // saving.
        waitUntil("auto-filled amount", () -> !((TextField) zeros().get(1)).getText().isBlank());
        click(t("wal.save"));
        Exchange x = until("saved", () -> get(a.exchanges()), l -> l.size() == 1).get(0);
        assertEquals(100, x.fromAmount);
        // The stored target amount may differ from the API's conversion by at most 1.
        assertEquals(get(a.convert(100, x.fromCurrency, x.toCurrency)).result, x.toAmount, 1);
        tip(t("common.delete")); tip(t("common.confirmDelete"));
        until("deleted", () -> get(a.exchanges()), List::isEmpty);
    }

    @Test void converterConvertsTypedAmount() throws Exception {
        startSignedIn(e);
        // The converter is expected to show the typed 250 USD converted to UZS by the API's rate.
        fill("100", "250"); waitLabel("convert-result", Money.fmt(get(a.convert(250, "USD", "UZS")).result, "UZS"));
    }

    @Test void pickCurrencyFromSearchableList() throws Exception {
        startSignedIn(e);
        // Currency buttons read as the code, two spaces and the symbol.
        click("USD  " + Money.symbol("USD")); click(t("cur.more")); fill(t("cur.search"), "yen");
        // Searching "yen" must leave JPY as the only code in the list.
        waitUntil("filtered list", () -> labels("currency-code").equals(List.of("JPY")));
        row("JPY"); waitLabel("convert-result", Money.fmt(get(a.convert(100, "JPY", "UZS")).result, "UZS"));
    }

    // ---- rules ----
    @Test void subscriptionEditorChecks() throws Exception {
        open(e, Page.SUBSCRIPTIONS);
        // Saving without a name must fail on the name first.
        click(t("rec.new")); amount(0, "50 000"); click(t("rec.create"));
        waitText(t("rec.errName")); fill(t("rec.namePrompt"), "Cloud"); amount(0, "0");
        click(t("rec.create")); waitText(t("common.errAmount")); amount(0, "50 000");
        // A custom interval of 0.5 days is rejected; 45 is accepted below.
        click(t("rec.p.custom")); fill("30", "0.5"); click(t("rec.create"));
        waitText(t("rec.errInterval"));
        // Three rejected tries must have stored nothing.
        assertTrue(get(a.recurring()).isEmpty());
        fill("30", "45"); click(t("rec.create"));
        Recurring r = recs(1).get(0);
        assertEquals(List.of("custom", 45), List.of(r.period, r.intervalDays));
    }

    @Test void exchangeChecksAmountsAndSameCurrency() throws Exception {
        startSignedIn(e);
        click(t("wal.exchange")); click(t("wal.save")); waitText(t("common.errAmount"));
        click("UZS  " + Money.symbol("UZS")); // the sheet's "got" picker (found before the converter's)
        row("USD"); amount(0, "100"); amount(1, "100");
        // With the same currency on both sides the save fails with errSame.
        click(t("wal.save")); waitText(t("wal.errSame"));
        assertTrue(get(a.exchanges()).isEmpty());
    }

    @Test void dismissedSuggestionsArePerAccount() throws Exception {
        String e2 = newUser(true);
        monthly(a, "Coffee Club", 4);
        monthly(a, "Taxi Go", 3);
        monthly(api(e2), "Taxi Go", 3);
        open(e, Page.SUBSCRIPTIONS);
        waitText("Taxi Go"); click(t("rec.dismiss"));   // the last card: Taxi Go (fewer sightings)
        waitUntil("Taxi Go hidden", () -> !texts().contains("Taxi Go"));
        // The dismissal is stored lower-cased and under this user's email only.
        assertEquals(Set.of("taxi go"), Prefs.dismissedSuggestions(e));
        // The second account has the same pattern and must still see the suggestion.
        restart(e2);
        waitText("Taxi Go");
        assertTrue(Prefs.dismissedSuggestions(e2).isEmpty());
        restart(e);
        waitText("Coffee Club");
        // After a restart the first account still does not see the dismissed suggestion.
        assertFalse(fx(UiTest::texts).contains("Taxi Go"));
    }

    @Test void currencies404TurnsMultiCurrencyOff() throws Exception {
        startSignedIn(e);
        waitText(t("wal.title"));
        assertTrue(Currencies.supported());
        try {
            // A closed port and a base path whose currency endpoint returns 404 are two different
            // failures.
            for (String bad : List.of("http://127.0.0.1:1", url + "/gone")) {
                // Settles before closing so that delayed requests do not reach the next app.
                settle();
                closeApp();
                System.setProperty("efunds.url", bad);
                startApp();
                CompletableFuture<Void> done = new CompletableFuture<>();
                // load runs on the FX thread, and its callback completes the future the test waits
                // on.
                fx(() -> { Currencies.load(() -> done.complete(null)); return null; });
                get(done);
                // Only the 404 turns multi-currency off; an unreachable server leaves it on.
                assertEquals(!bad.endsWith("/gone"), Currencies.supported(), bad);
            }
        } finally {
            // Restores the real backend for the tests that follow.
            System.setProperty("efunds.url", url);
        }
    }
}
