/*
 * Stand-in for the Efunds backend (not the real server): recurring payments (subscriptions), logging
 * them as expenses, and suggestions detected from repeated payees in the user's in-memory data.
 */
package uz.efunds.stub;

import static uz.efunds.stub.DataRoutes.blankToNull;
import static uz.efunds.stub.DebtRoutes.bool;
import static uz.efunds.stub.DataRoutes.num;
import static uz.efunds.stub.DebtRoutes.round2;
import static uz.efunds.stub.DataRoutes.str;
import static uz.efunds.stub.DebtRoutes.today;

import com.google.gson.JsonObject;

import io.javalin.Javalin;
import io.javalin.http.Context;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import uz.efunds.api.ApiClient;
import uz.efunds.model.Recurring;
import uz.efunds.model.Transaction;

/** /api/recurring… */
public class RecurringRoutes {
    private RecurringRoutes() {}

    static final List<String> PERIODS = List.of("weekly", "monthly", "quarterly", "yearly", "custom");
    static final List<String> NECESSITIES = List.of("essential", "optional", "avoidable");

    /** Transactions logged through a subscription: transaction id → recurring id. */
    static final Map<String, String> LOGGED = new ConcurrentHashMap<>();

    static void routes(StubServer s, Javalin app) {
        app.get("/api/recurring", ctx -> {
            Account a = s.account(ctx);
            synchronized (a) {
                List<Recurring> out = new ArrayList<>();
                for (Recurring r : a.recurring) out.add(fill(a, r));
                StubServer.json(ctx, out);
            }
        });
        app.get("/api/recurring/suggestions", ctx -> {
            Account a = s.account(ctx);
            synchronized (a) { StubServer.json(ctx, suggestions(a)); }
        });
        app.post("/api/recurring", ctx -> {
            Account a = s.account(ctx);
            synchronized (a) {
                Recurring r = new Recurring();
                apply(a, r, StubServer.body(ctx), true);
                r.id = DataRoutes.id();
                r.createdAt = DataRoutes.now();
                a.recurring.add(r);
                StubServer.json(ctx, fill(a, r));
            }
        });
        app.put("/api/recurring/{id}", ctx -> {
            Account a = s.account(ctx);
            synchronized (a) {
                Recurring r = find(a, ctx);
                // Changes go onto a copy first, so a rejected update leaves the stored one untouched.
                Recurring c = ApiClient.GSON.fromJson(ApiClient.GSON.toJson(r), Recurring.class);
                apply(a, c, StubServer.body(ctx), false);
                a.recurring.set(a.recurring.indexOf(r), c);
                StubServer.json(ctx, fill(a, c));
            }
        });
        app.delete("/api/recurring/{id}", ctx -> {
            Account a = s.account(ctx);
            synchronized (a) { a.recurring.remove(find(a, ctx)); ctx.status(204); }
        });
        app.post("/api/recurring/{id}/log", ctx -> {
            Account a = s.account(ctx);
            synchronized (a) {
                JsonObject b = StubServer.body(ctx);
                StubServer.json(ctx, log(a, find(a, ctx), num(b, "amount"), str(b, "date")));
            }
        });
    }

    private static Recurring find(Account a, Context ctx) {
        String id = ctx.pathParam("id");
        for (Recurring r : a.recurring) if (r.id.equals(id)) return r;
        throw new StubServer.Fail(404, "Subscription not found");
    }

    /** Copies the body's keys onto {@code r} (partial on update) and checks the result. */
    private static void apply(Account a, Recurring r, JsonObject b, boolean create) {
        if (b.has("name")) r.name = blankToNull(str(b, "name"));
        if (b.has("payee")) {
            r.payee = blankToNull(str(b, "payee"));
            r.payeeKey = key(r.payee);
        }
        if (r.name == null && r.payee == null) throw new StubServer.Fail(400, "Give the subscription a name");
        if (r.name == null) r.name = r.payee;
        Double amount = num(b, "amount");
        if (amount != null || create) {
            if (amount == null || amount <= 0) throw new StubServer.Fail(400, "Amount must be positive");
            r.amount = amount;
        }
        String cur = str(b, "currency");
        if (cur != null || create) {
            r.currency = cur == null ? a.main() : cur.trim().toUpperCase();
            if (!Rates.known(r.currency)) throw new StubServer.Fail(400, "Unknown currency: " + r.currency);
        }
        String period = str(b, "period");
        if (period != null || create) {
            r.period = period == null ? "monthly" : period;
            if (!PERIODS.contains(r.period))
                throw new StubServer.Fail(400, "Period must be one of " + String.join(", ", PERIODS));
        }
        Double days = num(b, "interval_days");
        if (days != null) {
            if (days < 1) throw new StubServer.Fail(400, "interval_days must be at least 1");
            r.intervalDays = (int) Math.round(days);
        }
        if (!"custom".equals(r.period)) r.intervalDays = null;
        else if (r.intervalDays == null) throw new StubServer.Fail(400, "A custom period needs interval_days");
        LocalDate next = DebtRoutes.date(str(b, "next_date"), "next_date");
        if (next != null) r.nextDate = next.toString();
        else if (create) r.nextDate = today().toString();
        if (b.has("category")) r.category = blankToNull(str(b, "category"));
        if (b.has("necessity")) {
            r.necessity = blankToNull(str(b, "necessity"));
            if (r.necessity != null && !NECESSITIES.contains(r.necessity))
                throw new StubServer.Fail(400, "Necessity must be essential, optional or avoidable");
        }
        r.remind = bool(b, "remind", r.remind);
        r.autoLog = bool(b, "auto_log", r.autoLog);
        r.active = bool(b, "active", r.active);
    }

    /** Logs one payment of {@code r} as an expense and moves its next date on by one period. */
    static Transaction log(Account a, Recurring r, Double amount, String date) {
        double amt = amount != null ? amount : r.amount;
        if (!(amt > 0)) throw new StubServer.Fail(400, "Amount must be positive");
        LocalDate on = DebtRoutes.date(date, "date");
        if (on == null) on = today();
        JsonObject b = new JsonObject();
        b.addProperty("kind", "expense");
        b.addProperty("amount", amt);
        b.addProperty("currency", r.currency != null ? r.currency : a.main());
        if (r.category != null) b.addProperty("category", r.category);
        if (r.payee != null) b.addProperty("payee", r.payee);
        if (r.necessity != null) b.addProperty("necessity", r.necessity);
        b.addProperty("note", r.displayName());
        b.addProperty("occurred_on", on.toString());
        Transaction t = DataRoutes.addTransaction(a, b);
        LOGGED.put(t.id, r.id);
        r.nextDate = advance(r, r.nextDate != null ? LocalDate.parse(r.nextDate) : on).toString();
        return t;
    }

    /** One period after {@code d}. */
    static LocalDate advance(Recurring r, LocalDate d) {
        switch (r.period == null ? "monthly" : r.period) {
            case "weekly": return d.plusWeeks(1);
            case "quarterly": return d.plusMonths(3);
            case "yearly": return d.plusYears(1);
            case "custom": return d.plusDays(r.intervalDays == null ? 30 : r.intervalDays);
            default: return d.plusMonths(1);
        }
    }

    /** How many payments fall in an average month. */
    static double perMonth(Recurring r) {
        switch (r.period == null ? "monthly" : r.period) {
            case "weekly": return 52.0 / 12;
            case "quarterly": return 1.0 / 3;
            case "yearly": return 1.0 / 12;
            case "custom": return 365.25 / 12 / (r.intervalDays == null ? 30 : r.intervalDays);
            default: return 1;
        }
    }

    /** The lower-cased trimmed payee (as transactions' payee_key). */
    static String key(String payee) {
        return payee == null || payee.isBlank() ? null : payee.trim().toLowerCase();
    }

    static String key(Transaction t) { return t.payeeKey != null ? t.payeeKey : key(t.payee); }

    /** Whether an expense was paid for {@code r}: logged through it, or to the same payee. */
    static boolean belongs(Recurring r, Transaction t) {
        return "expense".equals(t.kind) && (r.id != null && r.id.equals(LOGGED.get(t.id))
                || r.payeeKey != null && r.payeeKey.equals(key(t)));
    }

    /** Fills the computed fields of {@code r} in place: days left, costs, what was paid so far. */
    static Recurring fill(Account a, Recurring r) {
        r.daysLeft = r.nextDate == null ? null
                : (int) ChronoUnit.DAYS.between(today(), LocalDate.parse(r.nextDate));
        double monthly = a.toMain(r.amount, r.currency) * perMonth(r);
        r.monthlyCostMain = round2(monthly);
        r.yearlyCostMain = round2(monthly * 12);
        r.history = new ArrayList<>();
        double total = 0;
        for (Transaction t : a.transactions) {
            if (!belongs(r, t)) continue;
            Recurring.Paid p = new Recurring.Paid();
            p.date = t.occurredOn;
            p.amount = t.amount;
            p.currency = t.currency;
            r.history.add(p);
            total += a.toMain(t.amount, t.currency);
        }
        r.history.sort(Comparator.comparing(p -> p.date == null ? "" : p.date));
        r.paidCount = r.history.size();
        r.paidTotalMain = round2(total);
        r.lastPaidOn = r.history.isEmpty() ? null : r.history.get(r.history.size() - 1).date;
        return r;
    }

    /** Expense payees seen ≥3 times on ≥3 days and not tracked yet, as would-be subscriptions. */
    static List<Recurring> suggestions(Account a) {
        Set<String> tracked = new HashSet<>();
        for (Recurring r : a.recurring) {
            if (r.payeeKey != null) tracked.add(r.payeeKey);
            if (r.name != null) tracked.add(key(r.name));
        }
        Map<String, List<Transaction>> byKey = new LinkedHashMap<>();
        for (Transaction t : a.transactions)
            if ("expense".equals(t.kind) && key(t) != null && t.occurredOn != null && !tracked.contains(key(t)))
                byKey.computeIfAbsent(key(t), k -> new ArrayList<>()).add(t);
        List<Recurring> out = new ArrayList<>();
        for (Map.Entry<String, List<Transaction>> e : byKey.entrySet()) {
            List<Transaction> ts = e.getValue();
            if (ts.size() < 3) continue;
            ts.sort(Comparator.comparing(t -> t.occurredOn));
            List<Double> gaps = new ArrayList<>();
            for (int i = 1; i < ts.size(); i++) {
                long g = ChronoUnit.DAYS.between(LocalDate.parse(ts.get(i - 1).occurredOn),
                        LocalDate.parse(ts.get(i).occurredOn));
                if (g > 0) gaps.add((double) g);
            }
            if (gaps.size() < 2) continue;
            double gap = median(gaps);
            Transaction last = ts.get(ts.size() - 1);
            Recurring r = new Recurring();
            r.name = r.payee = last.payee != null ? last.payee.trim() : e.getKey();
            r.payeeKey = e.getKey();
            r.period = gap >= 6 && gap <= 8 ? "weekly" : gap >= 27 && gap <= 33 ? "monthly"
                    : gap >= 85 && gap <= 97 ? "quarterly" : gap >= 355 && gap <= 376 ? "yearly" : "custom";
            if ("custom".equals(r.period)) r.intervalDays = (int) Math.round(gap);
            r.currency = mostFrequent(ts, t -> t.currency);
            List<Double> amounts = new ArrayList<>();
            for (Transaction t : ts) amounts.add(t.amount * Rates.rate(t.currency, r.currency));
            r.amount = round2(median(amounts));
            r.category = mostFrequent(ts, t -> t.category);
            r.necessity = mostFrequent(ts, t -> t.necessity);
            r.nextDate = advance(r, LocalDate.parse(last.occurredOn)).toString();
            r.occurrences = ts.size();
            // Regular gaps (±20% of the median) and steady amounts (±10%), trusted more with more samples.
            double gapsOk = gaps.stream().filter(g -> Math.abs(g - gap) <= 0.2 * gap).count() / (double) gaps.size();
            double amountsOk = amounts.stream().filter(v -> Math.abs(v - r.amount) <= 0.1 * r.amount).count()
                    / (double) amounts.size();
            r.confidence = round2((0.6 * gapsOk + 0.4 * amountsOk) * ts.size() / (ts.size() + 1.0));
            out.add(fill(a, r));
        }
        out.sort(Comparator.comparing((Recurring r) -> -r.confidence).thenComparing(r -> -r.occurrences));
        return out;
    }

    static double median(List<Double> v) {
        List<Double> s = new ArrayList<>(v);
        s.sort(null);
        int n = s.size();
        return n == 0 ? 0 : n % 2 == 1 ? s.get(n / 2) : (s.get(n / 2 - 1) + s.get(n / 2)) / 2;
    }

    /** The most frequent non-null value (the latest wins a tie); null when none. */
    static String mostFrequent(List<Transaction> ts, java.util.function.Function<Transaction, String> f) {
        Map<String, Integer> n = new HashMap<>();
        String best = null;
        for (Transaction t : ts) {
            String v = f.apply(t);
            if (v == null) continue;
            int c = n.merge(v, 1, Integer::sum);
            if (best == null || c >= n.get(best)) best = v;
        }
        return best;
    }
}
