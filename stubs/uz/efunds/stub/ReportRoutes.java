/*
 * Stand-in for the Efunds backend (not the real server): the computed views — dashboard, forecast and
 * what-if scenario, analytics and the insights text — all derived from the user's in-memory data.
 */
package uz.efunds.stub;

import static uz.efunds.stub.DataRoutes.money;
import static uz.efunds.stub.DebtRoutes.round2;
import static uz.efunds.stub.DebtRoutes.today;

import com.google.gson.JsonObject;

import io.javalin.Javalin;
import io.javalin.http.Context;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import uz.efunds.model.Analytics;
import uz.efunds.model.Dashboard;
import uz.efunds.model.Debt;
import uz.efunds.model.Forecast;
import uz.efunds.model.Plan;
import uz.efunds.model.Prediction;
import uz.efunds.model.Recurring;
import uz.efunds.model.Source;
import uz.efunds.model.Transaction;
import uz.efunds.model.Wallets;

/** /api/dashboard, /api/forecast, /api/forecast/scenario, /api/analytics, /api/insights/summary. */
public class ReportRoutes {
    private ReportRoutes() {}

    static void routes(StubServer s, Javalin app) {
        app.get("/api/dashboard", ctx -> {
            Account a = s.account(ctx);
            synchronized (a) { StubServer.json(ctx, dashboard(a)); }
        });
        app.get("/api/forecast", ctx -> {
            Account a = s.account(ctx);
            synchronized (a) { StubServer.json(ctx, forecast(a, months(ctx.queryParam("months")), null)); }
        });
        app.post("/api/forecast/scenario", ctx -> {
            Account a = s.account(ctx);
            JsonObject b = StubServer.body(ctx);
            Double m = DataRoutes.num(b, "months");
            synchronized (a) { StubServer.json(ctx, forecast(a, months(m == null ? null : "" + Math.round(m)), b)); }
        });
        app.get("/api/analytics", ctx -> {
            Account a = s.account(ctx);
            synchronized (a) { StubServer.json(ctx, analytics(a, ctx)); }
        });
        app.get("/api/insights/summary", ctx -> {
            Account a = s.account(ctx);
            StringBuilder t = new StringBuilder();
            synchronized (a) {
                for (Dashboard.Insight i : dashboard(a).insights)
                    t.append("• ").append(i.title).append(" — ").append(i.body).append('\n');
            }
            ctx.contentType("text/plain; charset=utf-8")
                    .result(t.length() == 0 ? "No insights yet: there is not enough data.\n" : t.toString());
        });
    }

    // ---- shared bits ----

    static double main(Account a, Transaction t) { return a.toMain(t.amount, t.currency); }
    static boolean expense(Transaction t) { return "expense".equals(t.kind); }
    static boolean income(Transaction t) { return "income".equals(t.kind); }
    static LocalDate on(Transaction t) { return t.occurredOn == null ? null : LocalDate.parse(t.occurredOn); }

    /** Saved in active plans, in the main currency. */
    static double reserved(Account a) {
        double r = 0;
        for (Plan p : a.plans)
            if (p.status == null || "active".equals(p.status)) r += a.toMain(p.savedAmount, cur(a, p.currency));
        return round2(r);
    }

    static String cur(Account a, String c) { return c != null ? c : a.main(); }

    private static int months(String v) {
        try { return v == null || v.isBlank() ? 6 : Math.max(1, Math.min(60, Integer.parseInt(v.trim()))); }
        catch (NumberFormatException e) { throw new StubServer.Fail(400, "months must be a whole number"); }
    }

    /** Income / expense / avoidable spending of one month, in the main currency. */
    static double[] monthTotals(Account a, YearMonth ym) {
        double[] v = new double[3];
        for (Transaction t : a.transactions) {
            LocalDate d = on(t);
            if (d == null || !YearMonth.from(d).equals(ym)) continue;
            if (income(t)) v[0] += main(a, t);
            if (expense(t)) { v[1] += main(a, t); if ("avoidable".equals(t.necessity)) v[2] += main(a, t); }
        }
        return v;
    }

    /** The history the forecast and runway stand on. */
    static class Basis {
        double income, expense, avoidableShare, incomeGrowthPct, expenseTrendPct, netSd;
        int months;
        boolean incomeFromSources, expenseFromThisMonth;
        double[] incomes = {}, expenses = {};
    }

    /** Means over the last ≤6 full months since the first entry; else sources / this month so far. */
    static Basis basis(Account a) {
        Basis b = new Basis();
        YearMonth cur = YearMonth.from(today());
        LocalDate first = null;
        for (Transaction t : a.transactions) if (on(t) != null && (first == null || on(t).isBefore(first))) first = on(t);
        List<double[]> ms = new ArrayList<>();
        for (int i = 6; i >= 1 && first != null; i--)
            if (!cur.minusMonths(i).isBefore(YearMonth.from(first))) ms.add(monthTotals(a, cur.minusMonths(i)));
        b.months = ms.size();
        double avoid = 0, exp = 0;
        if (b.months > 0) {
            b.incomes = ms.stream().mapToDouble(m -> m[0]).toArray();
            b.expenses = ms.stream().mapToDouble(m -> m[1]).toArray();
            for (double[] m : ms) { b.income += m[0] / b.months; b.expense += m[1] / b.months; avoid += m[2]; exp += m[1]; }
            b.incomeGrowthPct = trendPct(b.incomes);
            b.expenseTrendPct = trendPct(b.expenses);
            if (b.months >= 2) {
                double mean = b.income - b.expense, sq = 0;
                for (double[] m : ms) sq += Math.pow(m[0] - m[1] - mean, 2);
                b.netSd = Math.sqrt(sq / (b.months - 1));
            }
        } else {
            for (Source s : a.sources) if (s.active) b.income += a.toMain(s.expectedAmount, cur(a, s.currency));
            b.incomeFromSources = true;
            double[] now = monthTotals(a, cur);
            b.expense = now[1];
            avoid = now[2];
            exp = now[1];
            b.expenseFromThisMonth = true;
        }
        if (b.months < 2) b.netSd = 0.1 * (b.income + b.expense);
        b.avoidableShare = exp > 0 ? avoid / exp : 0;
        return b;
    }

    /** Least-squares slope as a percent of the mean per month (≥3 months), kept within ±10%. */
    static double trendPct(double[] v) {
        int n = v.length;
        double mean = 0;
        for (double x : v) mean += x / n;
        if (n < 3 || mean <= 0) return 0;
        double sxy = 0, sxx = 0;
        for (int i = 0; i < n; i++) { sxy += (i - (n - 1) / 2.0) * (v[i] - mean); sxx += Math.pow(i - (n - 1) / 2.0, 2); }
        return Math.round(Math.max(-10, Math.min(10, sxy / sxx / mean * 100)) * 10) / 10.0;
    }

    // ---- dashboard ----

    static Dashboard dashboard(Account a) {
        LocalDate today = today();
        YearMonth ym = YearMonth.from(today);
        Dashboard d = new Dashboard();
        d.currency = a.main();
        Wallets w = WalletRoutes.wallets(a);
        d.balance = round2(w.total);
        if (w.wallets != null) d.wallets = w.wallets;
        d.ratesUpdatedAt = w.updatedAt;
        d.reserved = reserved(a);
        d.freeBalance = round2(d.balance - d.reserved);
        d.month = month(a, ym);
        d.prevMonth = month(a, ym.minusMonths(1));
        double avgExpense = basis(a).expense;
        d.runwayMonths = avgExpense > 0 ? Math.round(Math.max(0, d.freeBalance) / avgExpense * 10) / 10.0 : null;

        Set<String> days = new HashSet<>();
        for (Transaction t : a.transactions) if (t.occurredOn != null) days.add(t.occurredOn);
        for (LocalDate x = today; days.contains(x.toString()); x = x.minusDays(1)) d.streakDays++;

        Map<String, Double> cats = new HashMap<>();
        d.necessity = new Dashboard.Necessity();
        Map<String, Dashboard.Daily> daily = new LinkedHashMap<>();
        for (int i = 29; i >= 0; i--) {
            Dashboard.Daily x = new Dashboard.Daily();
            x.date = today.minusDays(i).toString();
            daily.put(x.date, x);
        }
        for (Transaction t : a.transactions) {
            LocalDate on = on(t);
            if (on == null) continue;
            double v = main(a, t);
            Dashboard.Daily x = daily.get(t.occurredOn);
            if (x != null) { if (income(t)) x.income += v; if (expense(t)) x.expense += v; }
            if (!expense(t) || !YearMonth.from(on).equals(ym)) continue;
            cats.merge(t.category == null ? "Other" : t.category, v, Double::sum);
            if ("essential".equals(t.necessity)) d.necessity.essential += v;
            if ("optional".equals(t.necessity)) d.necessity.optional += v;
            if ("avoidable".equals(t.necessity)) d.necessity.avoidable += v;
        }
        for (Dashboard.Daily x : daily.values()) { x.income = round2(x.income); x.expense = round2(x.expense); }
        d.daily = new ArrayList<>(daily.values());
        d.necessity.essential = round2(d.necessity.essential);
        d.necessity.optional = round2(d.necessity.optional);
        d.necessity.avoidable = round2(d.necessity.avoidable);
        for (Map.Entry<String, Double> e : cats.entrySet()) {
            Dashboard.CategoryShare c = new Dashboard.CategoryShare();
            c.category = e.getKey();
            c.amount = round2(e.getValue());
            c.share = d.month.expense > 0 ? round4(e.getValue() / d.month.expense) : 0;
            d.byCategory.add(c);
        }
        d.byCategory.sort(Comparator.comparing((Dashboard.CategoryShare c) -> -c.amount));

        for (Source s : a.sources) {
            if (!s.active) continue;
            Prediction p = DataRoutes.predict(a, s);
            LocalDate when = p == null ? null : DebtRoutes.date(p.nextDate, "next_date");
            if (when == null || when.isBefore(today) || when.isAfter(today.plusDays(45))) continue;
            Dashboard.Upcoming u = new Dashboard.Upcoming();
            u.sourceId = s.id;
            u.name = s.name;
            u.date = when.toString();
            u.amount = p.amount;
            u.low = p.low;
            u.high = p.high;
            u.currency = cur(a, s.currency);
            u.amountMain = round2(a.toMain(p.amount, u.currency));
            d.upcoming.add(u);
        }
        d.upcoming.sort(Comparator.comparing(u -> u.date));

        d.debts = DebtRoutes.summary(a);
        d.netWorth = round2(d.balance + d.debts.net);
        d.insights = insights(a, d, today);
        return d;
    }

    static Dashboard.Month month(Account a, YearMonth ym) {
        double[] v = monthTotals(a, ym);
        Dashboard.Month m = new Dashboard.Month();
        m.label = ym.toString();
        m.income = round2(v[0]);
        m.expense = round2(v[1]);
        m.net = round2(v[0] - v[1]);
        m.savingsRate = v[0] > 0 ? round4(Math.max(0, Math.min(1, (v[0] - v[1]) / v[0]))) : 0;
        return m;
    }

    /** A few plain rules over this month, last month and the debts. */
    static List<Dashboard.Insight> insights(Account a, Dashboard d, LocalDate today) {
        List<Dashboard.Insight> out = new ArrayList<>();
        String c = d.currency;
        Dashboard.Month m = d.month;
        if (m.income > 0 && m.expense > m.income)
            out.add(insight("warning", "Spending is ahead of income",
                    "This month you spent " + money(m.expense, c) + ", " + money(m.expense - m.income, c)
                            + " more than came in."));
        if (d.debts.overdueCount > 0) {
            List<String> who = new ArrayList<>();
            for (Debt x : a.debts) if (x.isOpen() && x.overdue) who.add(x.counterparty);
            out.add(insight("warning", d.debts.overdueCount + (d.debts.overdueCount == 1 ? " overdue debt" : " overdue debts"),
                    "Past the due date: " + String.join(", ", who) + "."));
        }
        if (d.runwayMonths != null && d.runwayMonths < 3)
            out.add(insight("warning", "Short runway",
                    "Your free balance covers about " + d.runwayMonths + " months of your usual spending."));
        // Month to date against the same days of last month, per category.
        LocalDate prevFrom = today.minusMonths(1).withDayOfMonth(1), prevTo = today.minusMonths(1);
        Map<String, double[]> cats = new HashMap<>();
        double now = 0, before = 0;
        for (Transaction t : a.transactions) {
            LocalDate on = on(t);
            if (!expense(t) || on == null || on.isAfter(today)) continue;
            int i = !on.isBefore(today.withDayOfMonth(1)) ? 0 : !on.isBefore(prevFrom) && !on.isAfter(prevTo) ? 1 : -1;
            if (i < 0) continue;
            cats.computeIfAbsent(t.category == null ? "Other" : t.category, k -> new double[2])[i] += main(a, t);
            if (i == 0) now += main(a, t); else before += main(a, t);
        }
        String up = null; double upBy = 0;
        for (Map.Entry<String, double[]> e : cats.entrySet()) {
            double[] v = e.getValue();
            if (v[1] > 0 && v[0] >= 1.25 * v[1] && v[0] - v[1] > upBy) { up = e.getKey(); upBy = v[0] - v[1]; }
        }
        if (up != null) {
            double[] v = cats.get(up);
            out.add(insight("trend", up + " is up " + Math.round((v[0] / v[1] - 1) * 100) + "%",
                    money(v[0], c) + " so far this month against " + money(v[1], c) + " by this day last month."));
        }
        if (before > 0 && now <= 0.9 * before)
            out.add(insight("win", "Spending is down " + Math.round((1 - now / before) * 100) + "%",
                    money(now, c) + " so far this month against " + money(before, c) + " by this day last month."));
        if (m.income > 0 && m.savingsRate >= 0.2)
            out.add(insight("win", "Saving " + Math.round(m.savingsRate * 100) + "% of income",
                    "You kept " + money(m.net, c) + " of the " + money(m.income, c) + " that came in this month."));
        double nec = d.necessity.essential + d.necessity.optional + d.necessity.avoidable;
        if (nec > 0 && d.necessity.avoidable / nec > 0.15)
            out.add(insight("tip", "Avoidable spending is " + Math.round(d.necessity.avoidable / nec * 100) + "%",
                    "Skipping it would have kept " + money(d.necessity.avoidable, c) + " this month."));
        return out;
    }

    static Dashboard.Insight insight(String kind, String title, String body) {
        Dashboard.Insight i = new Dashboard.Insight();
        i.kind = kind;
        i.title = title;
        i.body = body;
        return i;
    }

    // ---- forecast ----

    /** Projects the free balance month by month; {@code sc} (the scenario body) may be null. */
    static Forecast forecast(Account a, int months, JsonObject sc) {
        LocalDate today = today();
        YearMonth cur = YearMonth.from(today);
        Basis b = basis(a);
        Forecast f = new Forecast();
        f.avgMonthlyIncome = round2(b.income);
        f.avgMonthlyExpense = round2(b.expense);
        f.incomeGrowthMonthlyPct = b.incomeGrowthPct;
        f.expenseTrendMonthlyPct = b.expenseTrendPct;
        double income = b.income, expense = b.expense, extra = 0;
        f.model = b.months > 0 ? "mean of the last " + b.months + (b.months == 1 ? " full month" : " full months")
                + (b.incomeGrowthPct != 0 || b.expenseTrendPct != 0 ? " with a linear trend" : "")
                : "expected amounts of your income sources";
        if (b.incomeFromSources) f.notes.add("No full month of history yet: income comes from your sources' expected amounts.");
        if (b.expenseFromThisMonth) f.notes.add("Spending is taken from this month so far (" + money(b.expense, a.main()) + ").");
        if (sc != null) {
            double ip = orZero(DataRoutes.num(sc, "income_change_pct")), ep = orZero(DataRoutes.num(sc, "expense_change_pct"));
            extra = orZero(DataRoutes.num(sc, "extra_monthly_income"));
            income = income * (1 + ip / 100);
            expense = expense * (1 + ep / 100);
            if (ip != 0) f.notes.add(String.format(Locale.ROOT, "Scenario: income %+.0f%%.", ip));
            if (ep != 0) f.notes.add(String.format(Locale.ROOT, "Scenario: spending %+.0f%%.", ep));
            if (extra != 0) f.notes.add("Scenario: " + money(extra, a.main()) + " extra income a month.");
            if (DebtRoutes.bool(sc, "cut_avoidable", false)) {
                expense *= 1 - b.avoidableShare;
                f.notes.add("Scenario: avoidable spending (" + Math.round(b.avoidableShare * 100) + "% of it) cut.");
            }
            f.model += " (scenario)";
        }
        double reserved = reserved(a);
        f.startBalance = round2(WalletRoutes.wallets(a).total - reserved);
        if (reserved > 0) f.notes.add("Starts from the free balance: " + money(reserved, a.main()) + " saved in plans is left out.");
        double bal = f.startBalance;
        String negative = null;
        for (int i = 1; i <= months; i++) {
            YearMonth ym = cur.plusMonths(i);
            Forecast.MonthPoint p = new Forecast.MonthPoint();
            p.month = ym.toString();
            // The trend is linear and floored at 0; the scenario's extra income is added flat after it.
            p.income = round2(Math.max(0, income * (1 + b.incomeGrowthPct / 100 * i)) + extra);
            p.expense = round2(Math.max(0, expense * (1 + b.expenseTrendPct / 100 * i)));
            for (Plan pl : a.plans) {
                if (!(pl.status == null || "active".equals(pl.status)) || pl.dueDate == null) continue;
                YearMonth due = YearMonth.from(LocalDate.parse(pl.dueDate));
                long left = ChronoUnit.MONTHS.between(cur, due);
                double rest = pl.targetAmount - pl.savedAmount;
                if (left >= 1 && rest > 0 && !ym.isAfter(due)) p.planned += a.toMain(rest / left, cur(a, pl.currency));
            }
            p.planned = round2(p.planned);
            for (Debt d : a.debts) {
                if (!d.isOpen() || d.dueDate == null) continue;
                DebtRoutes.fill(a, d);
                YearMonth due = YearMonth.from(LocalDate.parse(d.dueDate));
                // Overdue and due-this-month debts are expected in the first month.
                if (due.equals(ym) || i == 1 && due.isBefore(ym)) p.debts += d.isLent() ? d.remainingMain : -d.remainingMain;
            }
            p.debts = round2(p.debts);
            p.net = round2(p.income - p.expense - p.planned + p.debts);
            bal += p.net;
            p.balance = round2(bal);
            double band = b.netSd * Math.sqrt(i);
            p.balanceLow = round2(bal - band);
            p.balanceHigh = round2(bal + band);
            if (negative == null && bal < 0) negative = p.month;
            f.months.add(p);
        }
        f.finalBalance = round2(bal);
        if (negative != null) f.notes.add("The balance goes below zero in " + negative + ".");
        f.notes.add("The band widens with the month-to-month spread of your net ("
                + money(b.netSd, a.main()) + (b.months >= 2 ? ")." : ", estimated as 10% of income and spending)."));
        return f;
    }

    static double orZero(Double v) { return v == null ? 0 : v; }

    // ---- analytics ----

    static final List<String> GROUPS = List.of("category", "payee", "necessity", "currency", "weekday", "month", "source");

    static Analytics analytics(Account a, Context ctx) {
        LocalDate today = today();
        LocalDate from = DebtRoutes.date(ctx.queryParam("from"), "from"), to = DebtRoutes.date(ctx.queryParam("to"), "to");
        if (from == null) from = today.withDayOfMonth(1);
        if (to == null) to = today;
        if (from.isAfter(to)) { LocalDate x = from; from = to; to = x; }
        String kind = param(ctx, "kind", "expense"), groupBy = param(ctx, "group_by", "category");
        if (!List.of("expense", "income", "all").contains(kind)) throw new StubServer.Fail(400, "kind must be expense, income or all");
        if (!GROUPS.contains(groupBy)) throw new StubServer.Fail(400, "group_by must be one of " + String.join(", ", GROUPS));
        int top;
        try { top = Math.max(0, Math.min(1000, Integer.parseInt(param(ctx, "top", "10")))); }
        catch (NumberFormatException e) { throw new StubServer.Fail(400, "top must be a whole number"); }
        boolean all = "all".equals(kind);

        String q = lower(ctx.queryParam("q")), payee = lower(ctx.queryParam("payee_key")),
                cat = lower(ctx.queryParam("category")), curr = lower(ctx.queryParam("currency")),
                nec = lower(ctx.queryParam("necessity")), src = blank(ctx.queryParam("source_id"));
        // A present but empty payee_key / source_id asks for the entries without one.
        boolean noPayee = ctx.queryParam("payee_key") != null && payee == null,
                noSrc = ctx.queryParam("source_id") != null && src == null;
        Predicate<Transaction> match = t -> (all ? income(t) || expense(t) : kind.equals(t.kind)) && on(t) != null
                && (q == null || contains(t.note, q) || contains(t.category, q) || contains(t.payee, q))
                && (payee == null ? !noPayee || RecurringRoutes.key(t) == null : payee.equals(RecurringRoutes.key(t)))
                && (cat == null || cat.equals(lower(t.category)))
                && (curr == null || curr.equals(lower(t.currency)))
                && (nec == null || nec.equals(t.necessity))
                && (src == null ? !noSrc || t.sourceId == null : src.equals(t.sourceId));
        Function<Transaction, Double> signed = t -> all && expense(t) ? -main(a, t) : main(a, t);

        Analytics r = new Analytics();
        r.from = from.toString();
        r.to = to.toString();
        r.kind = kind;
        r.groupBy = groupBy;
        r.currency = a.main();
        r.days = (int) ChronoUnit.DAYS.between(from, to) + 1;
        List<Transaction> in = new ArrayList<>();
        double expenseTotal = 0, incomeTotal = 0;
        Map<String, Analytics.CurrencyPart> byCur = new LinkedHashMap<>();
        for (Transaction t : a.transactions) {
            if (!match.test(t) || on(t).isBefore(from) || on(t).isAfter(to)) continue;
            in.add(t);
            r.total += signed.apply(t);
            if (expense(t)) expenseTotal += main(a, t); else incomeTotal += main(a, t);
            Analytics.CurrencyPart c = byCur.computeIfAbsent(t.currency, k -> new Analytics.CurrencyPart());
            c.currency = t.currency;
            c.amount += all && expense(t) ? -t.amount : t.amount;
            c.amountMain += signed.apply(t);
            c.count++;
        }
        r.count = in.size();
        r.total = round2(r.total);
        if (all) { r.expenseTotal = round2(expenseTotal); r.incomeTotal = round2(incomeTotal); }
        for (Analytics.CurrencyPart c : byCur.values()) { c.amount = round2(c.amount); c.amountMain = round2(c.amountMain); }
        r.byCurrency = new ArrayList<>(byCur.values());
        r.byCurrency.sort(Comparator.comparing((Analytics.CurrencyPart c) -> -Math.abs(c.amountMain)));
        r.avgPerDay = round2(r.total / r.days);
        r.avgPerMonth = round2(r.total / r.days * 30.4375);
        r.avgPerTx = r.count == 0 ? 0 : round2(r.total / r.count);
        List<Double> sizes = new ArrayList<>();
        for (Transaction t : in) sizes.add(main(a, t));
        r.medianTx = round2(RecurringRoutes.median(sizes));
        Comparator<Transaction> bigFirst = Comparator.comparing((Transaction t) -> -main(a, t))
                .thenComparing(t -> t.occurredOn, Comparator.reverseOrder());
        List<Transaction> sorted = new ArrayList<>(in);
        sorted.sort(bigFirst);
        r.maxTx = sorted.isEmpty() ? null : sorted.get(0);
        r.top = new ArrayList<>(sorted.subList(0, Math.min(top, sorted.size())));

        // The same filters over the period of the same length just before.
        r.previous = new Analytics.Previous();
        LocalDate pTo = from.minusDays(1), pFrom = pTo.minusDays(r.days - 1);
        r.previous.from = pFrom.toString();
        r.previous.to = pTo.toString();
        for (Transaction t : a.transactions)
            if (match.test(t) && !on(t).isBefore(pFrom) && !on(t).isAfter(pTo)) r.previous.total += signed.apply(t);
        r.previous.total = round2(r.previous.total);
        r.previous.changePct = r.previous.total == 0 ? null
                : Math.round((r.total - r.previous.total) / Math.abs(r.previous.total) * 1000) / 10.0;

        // Series, zero-filled over the whole range.
        r.granularity = r.days <= 31 ? "day" : r.days <= 120 ? "week" : "month";
        Map<String, Analytics.Point> series = new LinkedHashMap<>();
        for (LocalDate x = bucket(from, r.granularity); !x.isAfter(to); x = next(x, r.granularity)) {
            Analytics.Point p = new Analytics.Point();
            p.start = x.toString();
            p.period = "month".equals(r.granularity) ? YearMonth.from(x).toString() : x.toString();
            series.put(p.start, p);
        }
        for (Transaction t : in) {
            Analytics.Point p = series.get(bucket(on(t), r.granularity).toString());
            p.total += signed.apply(t);
            if (expense(t)) p.expense += main(a, t); else p.income += main(a, t);
            p.count++;
        }
        for (Analytics.Point p : series.values()) { p.total = round2(p.total); p.expense = round2(p.expense); p.income = round2(p.income); }
        r.series = new ArrayList<>(series.values());

        // Groups.
        Map<String, String> sourceNames = new HashMap<>();
        for (Source s : a.sources) sourceNames.put(s.id, s.name);
        Map<String, Analytics.Group> groups = new LinkedHashMap<>();
        double absSum = 0;
        for (Transaction t : in) {
            String key, label;
            switch (groupBy) {
                case "payee": key = RecurringRoutes.key(t); label = t.payee == null ? null : t.payee.trim(); break;
                case "necessity": key = label = t.necessity; break;
                case "currency": key = label = t.currency; break;
                case "weekday":
                    DayOfWeek w = on(t).getDayOfWeek();
                    key = String.valueOf(w.getValue()); label = w.getDisplayName(TextStyle.FULL, Locale.ENGLISH); break;
                case "month": key = label = YearMonth.from(on(t)).toString(); break;
                case "source":
                    key = t.sourceId; label = t.sourceId == null ? null : sourceNames.getOrDefault(t.sourceId, t.sourceName); break;
                default: key = label = t.category == null ? "Other" : t.category;
            }
            Analytics.Group g = groups.computeIfAbsent(String.valueOf(key), k -> new Analytics.Group());
            g.key = key;
            if (label != null) g.label = label;
            g.total += signed.apply(t);
            g.count++;
            if (g.lastOn == null || t.occurredOn.compareTo(g.lastOn) > 0) g.lastOn = t.occurredOn;
        }
        for (Analytics.Group g : groups.values()) absSum += Math.abs(g.total);
        for (Analytics.Group g : groups.values()) {
            g.share = absSum > 0 ? round4(Math.abs(g.total) / absSum) : 0;
            g.avg = round2(g.total / g.count);
            g.total = round2(g.total);
        }
        r.groups = new ArrayList<>(groups.values());
        if ("weekday".equals(groupBy) || "month".equals(groupBy)) r.groups.sort(Comparator.comparing(g -> g.key));
        else r.groups.sort(Comparator.comparing((Analytics.Group g) -> -Math.abs(g.total)));

        // Recurring payments: their share of this spending and what they cost a month now.
        if (!"income".equals(kind) && !a.recurring.isEmpty()) {
            double rec = 0, monthly = 0;
            boolean active = false;
            for (Transaction t : in)
                if (expense(t) && a.recurring.stream().anyMatch(x -> RecurringRoutes.belongs(x, t))) rec += main(a, t);
            for (Recurring x : a.recurring)
                if (x.active) { active = true; monthly += RecurringRoutes.fill(a, x).monthlyCostMain; }
            r.recurringShare = expenseTotal > 0 ? round4(rec / expenseTotal) : null;
            r.recurringMonthlyMain = active ? round2(monthly) : null;
        }
        r.insight = analyticsInsight(r, a.main());
        return r;
    }

    private static String analyticsInsight(Analytics r, String cur) {
        if (r.count == 0) return "Nothing matches in this period.";
        String what = "all".equals(r.kind) ? "Net" : "income".equals(r.kind) ? "Income" : "Spending";
        StringBuilder s = new StringBuilder();
        Analytics.Group big = null;
        for (Analytics.Group g : r.groups) if (big == null || Math.abs(g.total) > Math.abs(big.total)) big = g;
        if (big != null && r.groups.size() > 1)
            s.append(big.label == null ? "Entries without a " + r.groupBy : big.label).append(" is the largest part: ")
                    .append(Math.round(big.share * 100)).append("% (").append(money(big.total, cur)).append("). ");
        if (r.previous.changePct != null && Math.abs(r.previous.changePct) >= 1)
            s.append(what).append(" is ").append(r.previous.changePct > 0 ? "up " : "down ")
                    .append(Math.round(Math.abs(r.previous.changePct))).append("% on the previous period.");
        else if (r.previous.changePct != null) s.append(what).append(" is about the same as the previous period.");
        else s.append("Nothing to compare with in the previous period.");
        return s.toString().trim();
    }

    private static LocalDate bucket(LocalDate d, String g) {
        return "day".equals(g) ? d : "week".equals(g) ? d.minusDays(d.getDayOfWeek().getValue() - 1) : d.withDayOfMonth(1);
    }

    private static LocalDate next(LocalDate d, String g) {
        return "day".equals(g) ? d.plusDays(1) : "week".equals(g) ? d.plusWeeks(1) : d.plusMonths(1);
    }

    private static String param(Context ctx, String k, String dflt) {
        String v = blank(ctx.queryParam(k));
        return v == null ? dflt : v;
    }

    private static String blank(String v) { return v == null || v.isBlank() ? null : v.trim(); }
    private static String lower(String v) { return blank(v) == null ? null : v.trim().toLowerCase(); }
    private static boolean contains(String v, String q) { return v != null && v.toLowerCase().contains(q); }
    static double round4(double v) { return Math.round(v * 10000) / 10000.0; }
}
