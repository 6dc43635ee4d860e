/*
 * Stand-in for the Efunds backend (not the real server): debts (lent / borrowed), their repayments,
 * the per-person history and the debt summary, computed from the user's in-memory data.
 */
package uz.efunds.stub;

import static uz.efunds.stub.DataRoutes.blankToNull;
import static uz.efunds.stub.DataRoutes.id;
import static uz.efunds.stub.DataRoutes.money;
import static uz.efunds.stub.DataRoutes.now;
import static uz.efunds.stub.DataRoutes.num;
import static uz.efunds.stub.DataRoutes.str;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.javalin.Javalin;
import io.javalin.http.Context;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uz.efunds.api.ApiClient;
import uz.efunds.model.Debt;
import uz.efunds.model.DebtSummary;

/** /api/debts… — also holds the small request helpers the other report routes share. */
public class DebtRoutes {
    private DebtRoutes() {}

    static void routes(StubServer s, Javalin app) {
        app.get("/api/debts", ctx -> {
            Account a = s.account(ctx);
            synchronized (a) {
                boolean all = "all".equals(ctx.queryParam("status"));
                List<Debt> out = new ArrayList<>();
                for (Debt d : a.debts) if (all || d.isOpen()) out.add(fill(a, d));
                out.sort(Comparator.comparing((Debt d) -> d.openedOn == null ? "" : d.openedOn).reversed());
                StubServer.json(ctx, out);
            }
        });
        app.get("/api/debts/summary", ctx -> {
            Account a = s.account(ctx);
            synchronized (a) { StubServer.json(ctx, summary(a)); }
        });
        app.post("/api/debts", ctx -> {
            Account a = s.account(ctx);
            synchronized (a) { StubServer.json(ctx, create(a, StubServer.body(ctx))); }
        });
        app.put("/api/debts/{id}", ctx -> {
            Account a = s.account(ctx);
            synchronized (a) { StubServer.json(ctx, update(a, find(a, ctx), StubServer.body(ctx))); }
        });
        app.delete("/api/debts/{id}", ctx -> {
            Account a = s.account(ctx);
            synchronized (a) { a.debts.remove(find(a, ctx)); ctx.status(204); }
        });
        app.post("/api/debts/{id}/payments", ctx -> {
            Account a = s.account(ctx);
            synchronized (a) {
                JsonObject b = StubServer.body(ctx);
                Double amount = num(b, "amount");
                if (amount == null) throw new StubServer.Fail(400, "Amount is required");
                StubServer.json(ctx, addPayment(a, find(a, ctx), amount, str(b, "paid_on"), str(b, "note")));
            }
        });
        app.delete("/api/debts/{id}/payments/{pid}", ctx -> {
            Account a = s.account(ctx);
            synchronized (a) {
                Debt d = find(a, ctx);
                if (!d.payments.removeIf(p -> p.id.equals(ctx.pathParam("pid"))))
                    throw new StubServer.Fail(404, "Payment not found");
                StubServer.json(ctx, settle(a, d, today()));
            }
        });
    }

    // ---- debts ----

    private static Debt find(Account a, Context ctx) {
        String id = ctx.pathParam("id");
        for (Debt d : a.debts) if (d.id.equals(id)) return d;
        throw new StubServer.Fail(404, "Debt not found");
    }

    private static Debt create(Account a, JsonObject b) {
        Debt d = new Debt();
        d.id = id();
        d.direction = str(b, "direction");
        if (!"lent".equals(d.direction) && !"borrowed".equals(d.direction))
            throw new StubServer.Fail(400, "Direction must be lent or borrowed");
        d.counterparty = str(b, "counterparty");
        if (d.counterparty == null || d.counterparty.isBlank()) throw new StubServer.Fail(400, "Who is it with?");
        d.counterparty = d.counterparty.trim();
        Double amount = num(b, "amount");
        if (amount == null || amount <= 0) throw new StubServer.Fail(400, "Amount must be positive");
        d.amount = amount;
        d.currency = str(b, "currency") == null ? a.main() : str(b, "currency").toUpperCase();
        if (!Rates.known(d.currency)) throw new StubServer.Fail(400, "Unknown currency: " + d.currency);
        LocalDate opened = date(str(b, "opened_on"), "opened_on");
        d.openedOn = (opened != null ? opened : today()).toString();
        LocalDate due = date(str(b, "due_date"), "due_date");
        if (due != null && due.isBefore(LocalDate.parse(d.openedOn)))
            throw new StubServer.Fail(400, "The due date is before the debt was opened");
        d.dueDate = due == null ? null : due.toString();
        d.note = blankToNull(str(b, "note"));
        d.affectsWallet = bool(b, "affects_wallet", true);
        d.status = "open";
        d.createdAt = now();
        a.debts.add(d);
        return fill(a, d);
    }

    private static Debt update(Account a, Debt stored, JsonObject b) {
        // Changes go onto a copy first, so a rejected update leaves the stored debt untouched.
        Debt d = ApiClient.GSON.fromJson(ApiClient.GSON.toJson(stored), Debt.class);
        String st = str(b, "status");
        if (st != null) {
            if (!List.of("open", "settled", "forgiven").contains(st))
                throw new StubServer.Fail(400, "Status must be open, settled or forgiven");
            if (!st.equals(d.status)) d.settledOn = "settled".equals(st) ? today().toString() : null;
            d.status = st;
        }
        if (b.has("counterparty")) {
            String c = str(b, "counterparty");
            if (c == null || c.isBlank()) throw new StubServer.Fail(400, "Who is it with?");
            d.counterparty = c.trim();
        }
        if (b.has("note")) d.note = blankToNull(str(b, "note"));
        if (bool(b, "clear_due_date", false)) d.dueDate = null;
        else if (str(b, "due_date") != null) {
            LocalDate due = date(str(b, "due_date"), "due_date");
            if (d.openedOn != null && due.isBefore(LocalDate.parse(d.openedOn)))
                throw new StubServer.Fail(400, "The due date is before the debt was opened");
            d.dueDate = due.toString();
        }
        a.debts.set(a.debts.indexOf(stored), d);
        return fill(a, d);
    }

    /** Records a repayment; fully repaid → settled on that day. Returns the filled debt. */
    static Debt addPayment(Account a, Debt d, double amount, String paidOn, String note) {
        if (!(amount > 0)) throw new StubServer.Fail(400, "Amount must be positive");
        fill(a, d);
        if (amount > d.remaining + 0.005)
            throw new StubServer.Fail(400, "That is more than the " + money(d.remaining, d.currency) + " left");
        Debt.Payment p = new Debt.Payment();
        p.id = id();
        p.amount = amount;
        LocalDate on = date(paidOn, "paid_on");
        p.paidOn = (on != null ? on : today()).toString();
        p.note = blankToNull(note);
        d.payments.add(p);
        d.payments.sort(Comparator.comparing(x -> x.paidOn));
        return settle(a, d, LocalDate.parse(p.paidOn));
    }

    /** After a payment change: nothing left → settled on {@code on}; something left again → reopened. */
    private static Debt settle(Account a, Debt d, LocalDate on) {
        fill(a, d);
        if (d.remaining <= 0.005 && d.isOpen()) { d.status = "settled"; d.settledOn = on.toString(); }
        else if (d.remaining > 0.005 && "settled".equals(d.status)) { d.status = "open"; d.settledOn = null; }
        return fill(a, d);
    }

    /** Fills the computed fields of a stored debt in place (paid, remaining, days left, forecast). */
    static Debt fill(Account a, Debt d) {
        LocalDate today = today();
        d.paid = round2(d.payments.stream().mapToDouble(p -> p.amount).sum());
        d.remaining = round2(Math.max(0, d.amount - d.paid));
        d.remainingMain = round2(a.toMain(d.remaining, d.currency));
        LocalDate due = d.dueDate == null ? null : LocalDate.parse(d.dueDate);
        d.daysLeft = due != null && d.isOpen() ? (int) ChronoUnit.DAYS.between(today, due) : null;
        d.overdue = d.daysLeft != null && d.daysLeft < 0;
        d.forecast = null;
        if (!d.isOpen()) return d;
        Debt.DebtForecast f = new Debt.DebtForecast();
        double[] h = history(a, d.counterparty, d.direction);
        if (due != null) {
            LocalDate exp = due.plusDays(h == null ? 0 : Math.round(h[0]));
            f.expectedDate = (exp.isBefore(today) ? today : exp).toString();
            f.onTimeProbability = d.overdue ? Double.valueOf(0) : h == null ? null : h[1];
        } else if (d.paid > 0 && d.remaining > 0) {
            // No deadline: extend the repayment pace so far (paid per day since it was opened).
            LocalDate last = LocalDate.parse(d.payments.get(d.payments.size() - 1).paidOn);
            long days = Math.max(1, ChronoUnit.DAYS.between(LocalDate.parse(d.openedOn), last));
            f.expectedDate = today.plusDays((long) Math.ceil(d.remaining / (d.paid / days))).toString();
        }
        d.forecast = f;
        return d;
    }

    /**
     * Repayment history with a person in one direction: {avg days late, on-time share, samples},
     * from settled debts that had a due date and open ones already overdue; null without any.
     */
    static double[] history(Account a, String who, String direction) {
        LocalDate today = today();
        double late = 0; int onTime = 0, n = 0;
        for (Debt d : a.debts) {
            if (d.dueDate == null || who == null || !who.equalsIgnoreCase(d.counterparty)
                    || !d.direction.equals(direction)) continue;
            LocalDate due = LocalDate.parse(d.dueDate);
            LocalDate end;
            if ("settled".equals(d.status) && d.settledOn != null) end = LocalDate.parse(d.settledOn);
            else if (d.isOpen() && due.isBefore(today)) end = today;
            else continue;
            long l = Math.max(0, ChronoUnit.DAYS.between(due, end));
            late += l; n++;
            if (l == 0) onTime++;
        }
        return n == 0 ? null : new double[]{round2(late / n), round2((double) onTime / n), n};
    }

    /** Open balances in the main currency, overdue count, the next due debt and per-person profiles. */
    static DebtSummary summary(Account a) {
        DebtSummary s = new DebtSummary();
        s.currency = a.main();
        Map<String, DebtSummary.Person> people = new LinkedHashMap<>();
        List<Debt> sorted = new ArrayList<>(a.debts);
        sorted.sort(Comparator.comparing((Debt d) -> d.openedOn == null ? "" : d.openedOn).reversed());
        for (Debt d : sorted) {
            fill(a, d);
            DebtSummary.Person p = people.computeIfAbsent(d.counterparty.toLowerCase(), k -> {
                DebtSummary.Person np = new DebtSummary.Person();
                np.counterparty = d.counterparty;
                double[] h = history(a, d.counterparty, "lent");
                if (h != null) { np.avgDaysLate = h[0]; np.reliability = h[1]; }
                return np;
            });
            p.debts++;
            if (!d.isOpen()) continue;
            if (d.isLent()) { s.owedToMe += d.remainingMain; p.owedToMe += d.remainingMain; }
            else { s.iOwe += d.remainingMain; p.iOwe += d.remainingMain; }
            if (d.overdue) s.overdueCount++;
            if (d.dueDate != null && d.remaining > 0
                    && (s.nextDue == null || d.dueDate.compareTo(s.nextDue.dueDate) < 0)) s.nextDue = d;
        }
        for (DebtSummary.Person p : people.values()) { p.owedToMe = round2(p.owedToMe); p.iOwe = round2(p.iOwe); }
        s.owedToMe = round2(s.owedToMe);
        s.iOwe = round2(s.iOwe);
        s.net = round2(s.owedToMe - s.iOwe);
        s.people = new ArrayList<>(people.values());
        return s;
    }

    // ---- small helpers shared by the stand-in's debt, recurring and report routes ----

    /** Today (the stand-in's own date, as in its other routes). */
    static LocalDate today() { return LocalDate.now(); }

    /** A boolean field, {@code dflt} when absent or null; 400 when it isn't a boolean. */
    static boolean bool(JsonObject o, String k, boolean dflt) {
        JsonElement e = o.get(k);
        if (e == null || e.isJsonNull()) return dflt;
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isBoolean()) throw new StubServer.Fail(400, k + " must be true or false");
        return e.getAsBoolean();
    }

    /** A yyyy-MM-dd date, null when blank; 400 when malformed. */
    static LocalDate date(String v, String field) {
        if (v == null || v.isBlank()) return null;
        try { return LocalDate.parse(v.trim()); }
        catch (RuntimeException x) { throw new StubServer.Fail(400, field + " must be a date (yyyy-MM-dd)"); }
    }

    static double round2(double v) { return Math.round(v * 100) / 100.0; }
}
