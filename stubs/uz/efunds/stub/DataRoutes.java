/*
 * Stand-in for the Efunds backend (not the real server): income sources, transactions,
 * categorization, payees and savings plans, plus small helpers the other route groups share.
 */
package uz.efunds.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.javalin.Javalin;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import uz.efunds.model.Categories;
import uz.efunds.model.Payee;
import uz.efunds.model.Plan;
import uz.efunds.model.Prediction;
import uz.efunds.model.Recurring;
import uz.efunds.model.Source;
import uz.efunds.model.Transaction;

/** /api/sources, /api/transactions, /api/categorize, /api/categories, /api/payees, /api/plans. */
class DataRoutes {
    static final List<String> EXPENSE = List.of("Food", "Groceries", "Transport", "Housing", "Bills", "Health",
            "Shopping", "Entertainment", "Education", "Subscriptions", "Travel", "Gifts", "Family", "Other");
    static final List<String> INCOME = List.of("Salary", "Freelance", "Side project", "Bonus", "Investment", "Gift", "Other");
    static final double DAYS_PER_MONTH = 30.44;

    static void routes(StubServer s, Javalin app) {
        // ---- sources ----
        app.get("/api/sources", ctx -> {
            Account a = s.account(ctx);
            synchronized (a) {
                for (Source x : a.sources) x.prediction = predict(a, x);
                StubServer.json(ctx, a.sources);
            }
        });
        app.post("/api/sources", ctx -> {
            Account a = s.account(ctx);
            synchronized (a) { StubServer.json(ctx, createSource(a, StubServer.body(ctx))); }
        });
        app.put("/api/sources/{id}", ctx -> {
            Account a = s.account(ctx);
            synchronized (a) {
                Source x = find(a.sources, o -> o.id.equals(ctx.pathParam("id")), "Source");
                applySource(a, x, StubServer.body(ctx), false);
                x.prediction = predict(a, x);
                StubServer.json(ctx, x);
            }
        });
        app.delete("/api/sources/{id}", ctx -> {
            Account a = s.account(ctx);
            synchronized (a) { a.sources.remove(find(a.sources, o -> o.id.equals(ctx.pathParam("id")), "Source")); }
            ctx.status(204);
        });

        // ---- transactions ----
        app.get("/api/transactions", ctx -> {
            Account a = s.account(ctx);
            int limit;
            try { limit = ctx.queryParam("limit") == null ? 100 : Integer.parseInt(ctx.queryParam("limit")); }
            catch (NumberFormatException x) { throw new StubServer.Fail(400, "limit must be a number"); }
            String kind = ctx.queryParam("kind"), q = ctx.queryParam("q");
            String ql = q == null || q.isBlank() ? null : q.trim().toLowerCase(Locale.ROOT);
            synchronized (a) {
                List<Transaction> out = new ArrayList<>();
                for (Transaction t : newestFirst(a)) {
                    if (kind != null && !kind.isBlank() && !"all".equals(kind) && !kind.equals(t.kind)) continue;
                    if (ql != null && !(has(t.note, ql) || has(t.category, ql) || has(t.payee, ql))) continue;
                    fill(a, t);
                    out.add(t);
                    if (limit > 0 && out.size() >= limit) break;
                }
                StubServer.json(ctx, out);
            }
        });
        app.post("/api/transactions", ctx -> {
            Account a = s.account(ctx);
            StubServer.json(ctx, addTransaction(a, StubServer.body(ctx)));
        });
        app.put("/api/transactions/{id}", ctx -> {
            Account a = s.account(ctx);
            synchronized (a) {
                Transaction t = find(a.transactions, o -> o.id.equals(ctx.pathParam("id")), "Transaction");
                applyTransaction(a, t, StubServer.body(ctx), false);
                StubServer.json(ctx, fill(a, t));
            }
        });
        app.delete("/api/transactions/{id}", ctx -> {
            Account a = s.account(ctx);
            synchronized (a) { a.transactions.remove(find(a.transactions, o -> o.id.equals(ctx.pathParam("id")), "Transaction")); }
            ctx.status(204);
        });

        app.get("/api/categorize", ctx -> {
            Account a = s.account(ctx);
            synchronized (a) { StubServer.json(ctx, categorize(a, ctx.queryParam("note"), ctx.queryParam("kind"))); }
        });
        app.get("/api/categories", ctx -> {
            s.account(ctx);
            Categories c = new Categories();
            c.expense = new ArrayList<>(EXPENSE);
            c.income = new ArrayList<>(INCOME);
            StubServer.json(ctx, c);
        });
        app.get("/api/payees", ctx -> {
            Account a = s.account(ctx);
            synchronized (a) { StubServer.json(ctx, payees(a, ctx.queryParam("q"))); }
        });

        // ---- plans ----
        app.get("/api/plans", ctx -> {
            Account a = s.account(ctx);
            synchronized (a) {
                for (Plan p : a.plans) fillPlan(a, p);
                StubServer.json(ctx, a.plans);
            }
        });
        app.post("/api/plans", ctx -> {
            Account a = s.account(ctx);
            synchronized (a) {
                Plan p = new Plan();
                p.id = id();
                p.kind = "goal";
                p.status = "active";
                p.currency = a.main();
                p.createdAt = now();
                applyPlan(p, StubServer.body(ctx), true);
                a.plans.add(p);
                StubServer.json(ctx, fillPlan(a, p));
            }
        });
        app.put("/api/plans/{id}", ctx -> {
            Account a = s.account(ctx);
            synchronized (a) {
                Plan p = find(a.plans, o -> o.id.equals(ctx.pathParam("id")), "Plan");
                applyPlan(p, StubServer.body(ctx), false);
                StubServer.json(ctx, fillPlan(a, p));
            }
        });
        app.delete("/api/plans/{id}", ctx -> {
            Account a = s.account(ctx);
            synchronized (a) { a.plans.remove(find(a.plans, o -> o.id.equals(ctx.pathParam("id")), "Plan")); }
            ctx.status(204);
        });
        app.post("/api/plans/{id}/contribute", ctx -> {
            Account a = s.account(ctx);
            Double amount = num(StubServer.body(ctx), "amount");
            if (amount == null || amount == 0) throw new StubServer.Fail(400, "Enter an amount");
            synchronized (a) {
                Plan p = find(a.plans, o -> o.id.equals(ctx.pathParam("id")), "Plan");
                if (p.savedAmount + amount < 0) throw new StubServer.Fail(400, "You can't withdraw more than is saved");
                p.savedAmount += amount;
                StubServer.json(ctx, fillPlan(a, p));
            }
        });
    }

    // ---- public helpers ----

    /** Creates and stores a transaction exactly like POST /api/transactions and returns it. */
    static Transaction addTransaction(Account a, JsonObject body) {
        synchronized (a) {
            Transaction t = new Transaction();
            t.id = id();
            t.createdAt = now();
            applyTransaction(a, t, body, true);
            a.transactions.add(t);
            return fill(a, t);
        }
    }

    /** The source's prediction: next pay day (31 = month end) and the mean/min/max of its past incomes. */
    static Prediction predict(Account a, Source s) {
        LocalDate next = nextPayDate(s.payDays, LocalDate.now());
        if (next == null) return null; // a source without pay days can't be dated: no prediction
        Prediction p = new Prediction();
        p.nextDate = next.toString();
        String today = today();
        double sum = 0, lo = Double.MAX_VALUE, hi = 0;
        int n = 0;
        for (Transaction t : a.transactions) {
            if (!"income".equals(t.kind) || !s.id.equals(t.sourceId) || t.occurredOn.compareTo(today) > 0) continue;
            double v = t.amount * Rates.rate(t.currency, s.currency);
            sum += v; lo = Math.min(lo, v); hi = Math.max(hi, v); n++;
        }
        p.samples = n;
        if (n > 0) {
            p.amount = sum / n; p.low = lo; p.high = hi;
            p.method = "average of past income";
            p.confidence = n / (n + 2.0); // grows with the number of samples
        } else {
            p.amount = p.low = p.high = s.expectedAmount;
            p.method = "expected amount";
            p.confidence = 0;
        }
        return p;
    }

    // ---- sources ----

    static Source createSource(Account a, JsonObject b) {
        Source x = new Source();
        x.id = id();
        x.kind = "other";
        x.currency = a.main();
        x.createdAt = now();
        applySource(a, x, b, true);
        a.sources.add(x);
        x.prediction = predict(a, x);
        return x;
    }

    private static void applySource(Account a, Source x, JsonObject b, boolean create) {
        if (create || b.has("name")) {
            String name = str(b, "name");
            if (name == null || name.isBlank()) throw new StubServer.Fail(400, "Enter a name");
            x.name = name.trim();
        }
        if (b.has("kind") && str(b, "kind") != null) x.kind = str(b, "kind");
        if (b.has("pay_days") && b.get("pay_days").isJsonArray()) {
            List<Integer> days = new ArrayList<>();
            for (JsonElement e : b.getAsJsonArray("pay_days")) {
                int d = e.getAsInt();
                if (d < 1 || d > 31) throw new StubServer.Fail(400, "Pay days are 1..31");
                if (!days.contains(d)) days.add(d);
            }
            days.sort(null);
            x.payDays = days;
        }
        if (b.has("expected_amount")) {
            Double v = num(b, "expected_amount");
            if (v == null || v < 0) throw new StubServer.Fail(400, "Enter a valid amount");
            x.expectedAmount = v;
        }
        if (b.has("currency") && str(b, "currency") != null) x.currency = known(str(b, "currency"));
        if (b.has("active") && !b.get("active").isJsonNull()) x.active = b.get("active").getAsBoolean();
    }

    /** The pay day {@code day} in the month of {@code m} (days past the month's end fall on its last day). */
    static LocalDate payDay(LocalDate m, int day) {
        return m.withDayOfMonth(Math.min(day, m.lengthOfMonth()));
    }

    /** The first pay day on or after {@code from}, or null without pay days. */
    static LocalDate nextPayDate(List<Integer> days, LocalDate from) {
        LocalDate best = null;
        for (int k = 0; k < 2; k++)
            for (int d : days) {
                LocalDate c = payDay(from.plusMonths(k).withDayOfMonth(1), d);
                if (!c.isBefore(from) && (best == null || c.isBefore(best))) best = c;
            }
        return best;
    }

    // ---- transactions ----

    private static void applyTransaction(Account a, Transaction t, JsonObject b, boolean create) {
        if (create || b.has("kind")) {
            String k = str(b, "kind");
            if (!"income".equals(k) && !"expense".equals(k)) throw new StubServer.Fail(400, "Kind is income or expense");
            t.kind = k;
        }
        if (create || b.has("amount")) {
            Double v = num(b, "amount");
            if (v == null || v <= 0) throw new StubServer.Fail(400, "Enter an amount above zero");
            t.amount = v;
        }
        if (create) t.currency = a.main();
        if (b.has("currency") && str(b, "currency") != null) t.currency = known(str(b, "currency"));
        if (b.has("note")) t.note = blankToNull(str(b, "note"));
        if (b.has("payee")) t.payee = blankToNull(str(b, "payee"));
        if (b.has("necessity")) {
            String n = blankToNull(str(b, "necessity"));
            if (n != null && !List.of("essential", "optional", "avoidable").contains(n))
                throw new StubServer.Fail(400, "Necessity is essential, optional or avoidable");
            t.necessity = n;
        }
        if (b.has("source_id")) {
            String sid = blankToNull(str(b, "source_id"));
            if (sid != null) t.sourceName = find(a.sources, o -> o.id.equals(sid), "Source").name;
            else t.sourceName = null;
            t.sourceId = sid;
        }
        if (create) t.occurredOn = today();
        if (b.has("occurred_on") && str(b, "occurred_on") != null) t.occurredOn = date(b, "occurred_on");
        if (b.has("category")) t.category = blankToNull(str(b, "category"));
        if (t.category == null) {
            String c = categorize(a, t.note, t.kind).category;
            t.category = c != null ? c : "Other";
        }
    }

    /** Fills the derived fields: rate, amount_main, source_name, payee_key, anomaly. */
    static Transaction fill(Account a, Transaction t) {
        t.rate = Rates.rate(t.currency, a.main());
        t.amountMain = t.amount * t.rate;
        if (t.sourceId != null)
            for (Source x : a.sources) if (x.id.equals(t.sourceId)) t.sourceName = x.name;
        t.payeeKey = key(t.payee);
        t.anomaly = false;
        if ("expense".equals(t.kind)) {
            int idx = a.transactions.indexOf(t), n = 0;
            double sum = 0;
            for (int i = 0; i < a.transactions.size(); i++) {
                Transaction o = a.transactions.get(i);
                if (o == t || !"expense".equals(o.kind) || !t.category.equals(o.category)) continue;
                int c = o.occurredOn.compareTo(t.occurredOn);
                if (c < 0 || (c == 0 && i < idx)) { sum += a.toMain(o.amount, o.currency); n++; }
            }
            t.anomaly = n >= 3 && t.amountMain > 2 * sum / n;
        }
        return t;
    }

    /** Transactions newest first (by date, then by entry order). */
    static List<Transaction> newestFirst(Account a) {
        List<Transaction> l = new ArrayList<>(a.transactions);
        Map<Transaction, Integer> order = new HashMap<>();
        for (int i = 0; i < l.size(); i++) order.put(l.get(i), i);
        l.sort(Comparator.comparing((Transaction t) -> t.occurredOn).thenComparing(order::get).reversed());
        return l;
    }

    /** The normalized payee key: trimmed, lower case; null for no payee. */
    static String key(String payee) {
        return payee == null || payee.isBlank() ? null : payee.trim().toLowerCase(Locale.ROOT);
    }

    static class Suggestion { String category; double confidence; }

    /** Most frequent category of past entries sharing a word with the note; else a category named in it. */
    static Suggestion categorize(Account a, String note, String kind) {
        Suggestion r = new Suggestion();
        if (note == null || note.isBlank()) return r;
        List<String> words = words(note);
        Map<String, Integer> counts = new LinkedHashMap<>();
        int matched = 0;
        for (Transaction t : a.transactions) {
            if (t.note == null || t.category == null || (kind != null && !kind.equals(t.kind))) continue;
            List<String> w = words(t.note);
            if (words.stream().noneMatch(w::contains)) continue;
            counts.merge(t.category, 1, Integer::sum);
            matched++;
        }
        for (Map.Entry<String, Integer> e : counts.entrySet())
            if (r.category == null || e.getValue() > counts.get(r.category)) r.category = e.getKey();
        if (r.category != null) { r.confidence = counts.get(r.category) / (double) matched; return r; }
        String lower = note.toLowerCase(Locale.ROOT);
        for (String c : "income".equals(kind) ? INCOME : EXPENSE)
            if (!c.equals("Other") && lower.contains(c.toLowerCase(Locale.ROOT))) { r.category = c; r.confidence = 0.5; break; }
        return r;
    }

    private static List<String> words(String s) {
        List<String> out = new ArrayList<>();
        for (String w : s.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) if (w.length() >= 3) out.add(w);
        return out;
    }

    // ---- payees ----

    static List<Payee> payees(Account a, String q) {
        String ql = q == null || q.isBlank() ? null : q.trim().toLowerCase(Locale.ROOT);
        Map<String, Payee> by = new LinkedHashMap<>();
        Map<String, Map<String, Integer>> cats = new HashMap<>();
        for (Transaction t : newestFirst(a)) {
            String k = key(t.payee);
            if (k == null || (ql != null && !k.contains(ql))) continue;
            Payee p = by.get(k);
            if (p == null) {
                by.put(k, p = new Payee());
                p.key = k;
                p.payee = t.payee.trim(); // the most recent spelling
                p.lastOn = t.occurredOn;
                for (Recurring r : a.recurring)
                    if (k.equals(r.payeeKey != null ? r.payeeKey : key(r.payee))) p.recurringId = r.id;
            }
            p.count++;
            p.totalMain += a.toMain(t.amount, t.currency);
            p.firstOn = t.occurredOn;
            if (t.category != null) cats.computeIfAbsent(k, x -> new LinkedHashMap<>()).merge(t.category, 1, Integer::sum);
        }
        List<Payee> out = new ArrayList<>(by.values());
        for (Payee p : out) {
            Map<String, Integer> c = cats.getOrDefault(p.key, Map.of());
            for (Map.Entry<String, Integer> e : c.entrySet())
                if (p.category == null || e.getValue() > c.get(p.category)) p.category = e.getKey();
        }
        out.sort(Comparator.comparingInt((Payee p) -> -p.count));
        return out;
    }

    // ---- plans ----

    private static void applyPlan(Plan p, JsonObject b, boolean create) {
        if (create || b.has("title")) {
            String t = str(b, "title");
            if (t == null || t.isBlank()) throw new StubServer.Fail(400, "Enter a title");
            p.title = t.trim();
        }
        if (b.has("kind") && str(b, "kind") != null) p.kind = str(b, "kind");
        if (b.has("necessity")) p.necessity = blankToNull(str(b, "necessity"));
        if (create || b.has("target_amount")) {
            Double v = num(b, "target_amount");
            if (v == null || v <= 0) throw new StubServer.Fail(400, "Enter a target above zero");
            p.targetAmount = v;
        }
        if (b.has("currency") && str(b, "currency") != null) p.currency = known(str(b, "currency"));
        if (b.has("due_date")) p.dueDate = str(b, "due_date") == null ? null : date(b, "due_date");
        if (b.has("note")) p.note = blankToNull(str(b, "note"));
        if (b.has("status") && str(b, "status") != null) {
            String st = str(b, "status");
            if (!List.of("active", "done", "cancelled").contains(st)) throw new StubServer.Fail(400, "Status is active, done or cancelled");
            p.status = st;
        }
    }

    /** progress = saved/target; forecast from the average saving pace since the plan was created. */
    static Plan fillPlan(Account a, Plan p) {
        p.progress = Math.min(1, p.savedAmount / p.targetAmount);
        Plan.PlanForecast f = p.forecast = new Plan.PlanForecast();
        LocalDate today = LocalDate.now();
        double remaining = p.targetAmount - p.savedAmount;
        double monthsSince = Math.max(1, ChronoUnit.DAYS.between(OffsetDateTime.parse(p.createdAt).toLocalDate(), today) / DAYS_PER_MONTH);
        double pace = p.savedAmount / monthsSince;
        LocalDate due = p.dueDate == null ? null : LocalDate.parse(p.dueDate);
        LocalDate eta = remaining <= 0 || pace <= 0 ? null : today.plusDays((long) Math.ceil(remaining / pace * DAYS_PER_MONTH));
        f.etaDate = eta == null ? null : eta.toString();
        if (due != null)
            f.monthlyNeeded = remaining <= 0 ? 0 : remaining / Math.max(1, ChronoUnit.DAYS.between(today, due) / DAYS_PER_MONTH);
        f.onTrack = remaining <= 0 || due == null || (eta != null && !eta.isAfter(due));
        String c = p.currency;
        if (remaining <= 0) f.advice = "Target reached.";
        else if (pace <= 0) f.advice = due != null
                ? "Save " + money(f.monthlyNeeded, c) + " a month to reach it by " + due + "."
                : "Make a first contribution to get a forecast.";
        else if (!f.onTrack) f.advice = "At your pace (" + money(pace, c) + " a month) you'd reach it around " + eta
                + ", after the due date; save " + money(f.monthlyNeeded, c) + " a month to make it.";
        else f.advice = "At your pace (" + money(pace, c) + " a month) you'll reach it around " + eta + ".";
        return p;
    }

    // ---- shared helpers ----

    private static final SecureRandom RND = new SecureRandom();

    /** A short random id. */
    static String id() {
        String abc = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 10; i++) b.append(abc.charAt(RND.nextInt(abc.length())));
        return b.toString();
    }

    static String now() { return OffsetDateTime.now().toString(); }

    static String today() { return LocalDate.now().toString(); }

    /** A string field, null when absent or JSON null. */
    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || e.isJsonNull()) return null;
        if (!e.isJsonPrimitive()) throw new StubServer.Fail(400, k + " must be text");
        return e.getAsString();
    }

    /** A number field, null when absent; 400 when it isn't a number. */
    static Double num(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || e.isJsonNull() || e.isJsonPrimitive() && e.getAsString().isBlank()) return null;
        try {
            double v = e.getAsDouble();
            if (Double.isNaN(v) || Double.isInfinite(v)) throw new NumberFormatException();
            return v;
        } catch (RuntimeException x) { throw new StubServer.Fail(400, k + " must be a number"); }
    }

    /** A yyyy-MM-dd date from the body (400 when malformed). */
    static String date(JsonObject o, String k) {
        try { return LocalDate.parse(str(o, k)).toString(); }
        catch (DateTimeParseException | NullPointerException x) { throw new StubServer.Fail(400, k + " must be a yyyy-MM-dd date"); }
    }

    /** The upper-cased code if the rate table knows it, else 400. */
    static String known(String code) {
        String c = code == null ? null : code.trim().toUpperCase(Locale.ROOT);
        if (!Rates.known(c)) throw new StubServer.Fail(400, "Unknown currency: " + code);
        return c;
    }

    static <T> T find(List<T> list, Predicate<T> p, String what) {
        for (T t : list) if (p.test(t)) return t;
        throw new StubServer.Fail(404, what + " not found");
    }

    static String blankToNull(String s) { return s == null || s.isBlank() ? null : s.trim(); }

    static String money(double v, String cur) {
        return String.format(Locale.ROOT, v == Math.rint(v) || Math.abs(v) >= 1000 ? "%,.0f %s" : "%,.2f %s", v, cur);
    }

    private static boolean has(String s, String q) { return s != null && s.toLowerCase(Locale.ROOT).contains(q); }
}
