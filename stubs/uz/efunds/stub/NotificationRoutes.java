/*
 * Stand-in for the Efunds backend (not the real server): notifications raised from the user's data,
 * their REST endpoints and the realtime WebSocket channel at /api/push.
 */
package uz.efunds.stub;

import static uz.efunds.stub.DataRoutes.*;

import com.google.gson.JsonObject;

import io.javalin.Javalin;
import io.javalin.websocket.WsContext;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import uz.efunds.api.ApiClient;
import uz.efunds.model.Debt;
import uz.efunds.model.Notification;
import uz.efunds.model.Plan;
import uz.efunds.model.Prediction;
import uz.efunds.model.Recurring;
import uz.efunds.model.Source;
import uz.efunds.model.Transaction;

/** /api/notifications and the /api/push WebSocket. */
class NotificationRoutes {
    /** Open push sessions per account (session id → context). */
    private static final Map<Account, Map<String, WsContext>> SESSIONS = new ConcurrentHashMap<>();
    private static final Map<String, Account> SESSION_ACCOUNT = new ConcurrentHashMap<>();

    static void routes(StubServer s, Javalin app) {
        app.get("/api/notifications", ctx -> {
            Account a = s.account(ctx);
            String status = ctx.queryParam("status");
            synchronized (a) {
                List<Notification> out = new ArrayList<>();
                for (Notification n : a.notifications)
                    if (status == null || status.isBlank() || "all".equals(status) || status.equals(n.status)) out.add(0, n);
                StubServer.json(ctx, out);
            }
        });
        app.post("/api/notifications/{id}/reply", ctx -> {
            Account a = s.account(ctx);
            JsonObject b = StubServer.body(ctx);
            Transaction t = reply(a, ctx.pathParam("id"), num(b, "amount"), str(b, "note"));
            if (t == null) ctx.status(204); else StubServer.json(ctx, t);
        });
        app.post("/api/notifications/{id}/dismiss", ctx -> {
            Account a = s.account(ctx);
            synchronized (a) { close(a, ctx.pathParam("id"), "dismissed"); }
            ctx.status(204);
        });
        app.post("/api/notifications/test", ctx -> {
            Account a = s.account(ctx);
            String kind = str(StubServer.body(ctx), "kind");
            synchronized (a) {
                Notification n = test(a, kind);
                push(s, a, n);
                StubServer.json(ctx, n);
            }
        });

        // ---- realtime channel ----
        app.wsBeforeUpgrade("/api/push", s::account); // 401/403 before the upgrade
        app.ws("/api/push", ws -> {
            ws.onConnect(ctx -> {
                String h = ctx.header("Authorization");
                String email = h != null && h.startsWith("Bearer ") ? s.tokens.get(h.substring(7)) : null;
                Account a = email == null ? null : s.accounts.get(email);
                if (a == null) { ctx.closeSession(4401, "Not signed in"); return; }
                synchronized (a) {
                    SESSIONS.computeIfAbsent(a, k -> new ConcurrentHashMap<>()).put(ctx.sessionId(), ctx);
                    SESSION_ACCOUNT.put(ctx.sessionId(), a);
                    for (Notification n : a.notifications) if ("open".equals(n.status)) ctx.send(ApiClient.GSON.toJson(n));
                    check(s, a);
                }
            });
            ws.onMessage(ctx -> {
                Account a = SESSION_ACCOUNT.get(ctx.sessionId());
                if (a == null) return;
                try {
                    JsonObject m = ApiClient.GSON.fromJson(ctx.message(), JsonObject.class);
                    String type = str(m, "type"), id = str(m, "id");
                    if ("reply".equals(type)) reply(a, id, num(m, "amount"), str(m, "note"));
                    else if ("ack".equals(type)) synchronized (a) { close(a, id, "acknowledged"); }
                } catch (RuntimeException e) {
                    System.out.println("[push] message ignored: " + e.getMessage());
                }
            });
            ws.onClose(ctx -> drop(ctx.sessionId()));
            ws.onError(ctx -> drop(ctx.sessionId()));
        });

        // Raise due notifications every 30 s.
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "stub-notifications");
            t.setDaemon(true);
            return t;
        });
        timer.scheduleAtFixedRate(() -> {
            for (Account a : s.accounts.values())
                try { synchronized (a) { check(s, a); } } catch (RuntimeException e) { System.out.println("[push] check failed: " + e); }
        }, 30, 30, TimeUnit.SECONDS);
        app.events(e -> e.serverStopping(timer::shutdownNow));
    }

    /** Adds the notification to the account and pushes it to the account's open sessions. */
    static void push(StubServer s, Account a, Notification n) {
        synchronized (a) {
            if (n.id == null) n.id = id();
            if (n.status == null) n.status = "open";
            if (n.createdAt == null) n.createdAt = now();
            a.notifications.add(n);
            String json = ApiClient.GSON.toJson(n);
            for (WsContext c : SESSIONS.getOrDefault(a, Map.of()).values())
                try { c.send(json); } catch (RuntimeException e) { drop(c.sessionId()); }
        }
    }

    private static void drop(String sessionId) {
        Account a = SESSION_ACCOUNT.remove(sessionId);
        if (a != null) SESSIONS.getOrDefault(a, new ConcurrentHashMap<>()).remove(sessionId);
    }

    /** Does what the notification's action says, marks it answered; the logged Transaction or null. */
    static Transaction reply(Account a, String id, Double amount, String note) {
        synchronized (a) {
            Notification n = find(a.notifications, o -> o.id.equals(id), "Notification");
            if (!"open".equals(n.status)) throw new StubServer.Fail(400, "This notification is already closed");
            Notification.Input in = n.input;
            String action = in == null ? null : in.action;
            if (action != null && (amount == null || amount <= 0)) throw new StubServer.Fail(400, "Enter an amount above zero");
            Transaction t = null;
            if ("log_income".equals(action) || ("log_expense".equals(action) && in.recurringId == null)) {
                JsonObject b = new JsonObject();
                b.addProperty("kind", "log_income".equals(action) ? "income" : "expense");
                b.addProperty("amount", amount);
                b.addProperty("currency", in.currency != null ? in.currency : a.main());
                if (in.sourceId != null) b.addProperty("source_id", in.sourceId);
                if (note != null) b.addProperty("note", note);
                t = DataRoutes.addTransaction(a, b);
            } else if ("log_expense".equals(action)) {
                Recurring r = find(a.recurring, o -> o.id.equals(in.recurringId), "Recurring payment");
                t = RecurringRoutes.log(a, r, amount, null);
            } else if ("log_debt_payment".equals(action)) {
                Debt d = find(a.debts, o -> o.id.equals(in.debtId), "Debt");
                DebtRoutes.addPayment(a, d, amount, today(), note);
            }
            n.status = "answered";
            return t;
        }
    }

    private static void close(Account a, String id, String status) {
        Notification n = find(a.notifications, o -> o.id.equals(id), "Notification");
        if ("open".equals(n.status)) n.status = status;
    }

    /** Raises what is due today from the data, at most one per kind and subject per day. */
    static void check(StubServer s, Account a) {
        if (!Boolean.TRUE.equals(a.user.emailVerified)) return;
        LocalDate today = LocalDate.now();
        for (Source x : new ArrayList<>(a.sources)) {
            if (!x.active || !today.equals(nextPayDate(x.payDays, today))) continue;
            boolean logged = a.transactions.stream().anyMatch(t -> x.id.equals(t.sourceId) && today().equals(t.occurredOn));
            if (!logged && !raisedToday(a, "income_prompt", x.id)) push(s, a, incomePrompt(a, x));
        }
        for (Debt d : new ArrayList<>(a.debts))
            if (d.isOpen() && d.dueDate != null && !LocalDate.parse(d.dueDate).isAfter(today.plusDays(3))
                    && remaining(d) > 0 && !raisedToday(a, "debt_due", d.id)) push(s, a, debtDue(a, d));
        for (Recurring r : new ArrayList<>(a.recurring))
            if (r.active && r.remind && today.plusDays(1).toString().equals(r.nextDate) && !raisedToday(a, "recurring_due", r.id))
                push(s, a, recurringDue(a, r));
        if (loggedToday(a) == 0 && !raisedToday(a, "expense_reminder", null)) push(s, a, expenseReminder(a));
    }

    private static boolean raisedToday(Account a, String kind, String subject) {
        for (Notification n : a.notifications) {
            if (!kind.equals(n.kind) || !OffsetDateTime.parse(n.createdAt).toLocalDate().equals(LocalDate.now())) continue;
            Notification.Input in = n.input;
            String subj = in == null ? null : in.sourceId != null ? in.sourceId : in.debtId != null ? in.debtId : in.recurringId;
            if (Objects.equals(subj, subject)) return true;
        }
        return false;
    }

    private static long loggedToday(Account a) {
        String d = today();
        return a.transactions.stream().filter(t -> d.equals(t.occurredOn) || t.createdAt.startsWith(d)).count();
    }

    private static LocalDate nextPay(Source x, LocalDate today) {
        LocalDate d = nextPayDate(x.payDays, today);
        return d != null ? d : LocalDate.MAX;
    }

    private static double remaining(Debt d) {
        double paid = 0;
        for (Debt.Payment p : d.payments) paid += p.amount;
        return d.amount - paid;
    }

    // ---- builders ----

    private static Notification note(String kind, String title, String body, String action, String currency) {
        Notification n = new Notification();
        n.kind = kind;
        n.title = title;
        n.body = body;
        if (action != null) {
            n.input = new Notification.Input();
            n.input.action = action;
            n.input.currency = currency;
        }
        return n;
    }

    private static Notification incomePrompt(Account a, Source x) {
        Prediction p = predict(a, x);
        double amt = p != null ? p.amount : x.expectedAmount;
        Notification n = note("income_prompt", "Payday: " + x.name,
                "Did " + x.name + " pay today? Expected about " + money(amt, x.currency) + ".", "log_income", x.currency);
        n.input.sourceId = x.id;
        n.input.suggestedAmount = amt;
        return n;
    }

    private static Notification expenseReminder(Account a) {
        long c = loggedToday(a);
        return note("expense_reminder", "Anything spent today?",
                c == 0 ? "Nothing logged today yet." : "You've logged " + c + (c == 1 ? " entry" : " entries") + " today. Anything else?",
                "log_expense", a.main());
    }

    private static Notification debtDue(Account a, Debt d) {
        double rem = remaining(d);
        long days = d.dueDate == null ? 0 : ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(d.dueDate));
        String when = d.dueDate == null ? "has no due date" : days < 0 ? "was due " + d.dueDate : days == 0 ? "is due today" : "is due in " + days + (days == 1 ? " day" : " days");
        Notification n = note("debt_due",
                d.isLent() ? d.counterparty + " owes you " + money(rem, d.currency) : "You owe " + d.counterparty + " " + money(rem, d.currency),
                "The repayment " + when + ".", "log_debt_payment", d.currency);
        n.input.debtId = d.id;
        n.input.direction = d.direction;
        n.input.suggestedAmount = rem;
        return n;
    }

    private static Notification recurringDue(Account a, Recurring r) {
        Notification n = note("recurring_due", r.displayName() + " is due tomorrow",
                money(r.amount, r.currency) + " on " + r.nextDate + ".", "log_expense", r.currency);
        n.input.recurringId = r.id;
        n.input.suggestedAmount = r.amount;
        n.input.payee = r.payee != null ? r.payee : r.displayName();
        return n;
    }

    /** A notification of the given kind built from the user's own data (400 when there is nothing to build it from). */
    private static Notification test(Account a, String kind) {
        LocalDate today = LocalDate.now();
        switch (kind == null ? "" : kind) {
            case "income_prompt": {
                Source best = null;
                for (Source x : a.sources)
                    if (x.active && (best == null || nextPay(x, today).isBefore(nextPay(best, today)))) best = x;
                if (best == null) throw new StubServer.Fail(400, "Add an income source first");
                return incomePrompt(a, best);
            }
            case "expense_reminder":
                return expenseReminder(a);
            case "debt_due": {
                Debt best = null;
                for (Debt d : a.debts)
                    if (d.isOpen() && (best == null || (d.dueDate != null && (best.dueDate == null || d.dueDate.compareTo(best.dueDate) < 0)))) best = d;
                if (best == null) throw new StubServer.Fail(400, "No open debts");
                return debtDue(a, best);
            }
            case "recurring_due": {
                Recurring best = null;
                for (Recurring r : a.recurring)
                    if (r.active && r.nextDate != null && (best == null || r.nextDate.compareTo(best.nextDate) < 0)) best = r;
                if (best == null) throw new StubServer.Fail(400, "No active recurring payments");
                Notification n = recurringDue(a, best);
                n.title = best.displayName() + " is due " + best.nextDate;
                return n;
            }
            case "goal": {
                Plan best = null;
                for (Plan p : a.plans)
                    if ("active".equals(p.status) && (best == null || p.savedAmount / p.targetAmount > best.savedAmount / best.targetAmount)) best = p;
                if (best == null) throw new StubServer.Fail(400, "No active plans");
                fillPlan(a, best);
                return note("goal", best.title + ": " + Math.round(best.progress * 100) + "% saved",
                        money(best.savedAmount, best.currency) + " of " + money(best.targetAmount, best.currency) + ". " + best.forecast.advice, null, null);
            }
            case "recurring_logged": {
                for (Transaction t : newestFirst(a))
                    for (Recurring r : a.recurring)
                        if ("expense".equals(t.kind) && t.payeeKey != null
                                && t.payeeKey.equals(r.payeeKey != null ? r.payeeKey : key(r.payee)))
                            return note("recurring_logged", "Logged: " + r.displayName(),
                                    money(t.amount, t.currency) + " on " + t.occurredOn + ".", null, null);
                throw new StubServer.Fail(400, "No recurring payment logged yet");
            }
            case "insight": {
                String month = today.toString().substring(0, 7);
                Map<String, Double> by = new LinkedHashMap<>();
                double total = 0;
                for (Transaction t : a.transactions)
                    if ("expense".equals(t.kind) && t.occurredOn.startsWith(month)) {
                        double v = a.toMain(t.amount, t.currency);
                        by.merge(t.category, v, Double::sum);
                        total += v;
                    }
                if (total == 0) return note("insight", "This month", "No spending logged this month yet.", null, null);
                String top = null;
                for (String c : by.keySet()) if (top == null || by.get(c) > by.get(top)) top = c;
                return note("insight", "Top category: " + top, top + " is " + Math.round(by.get(top) / total * 100)
                        + "% of this month's spending (" + money(by.get(top), a.main()) + ").", null, null);
            }
            default:
                throw new StubServer.Fail(400, "Unknown notification kind: " + kind);
        }
    }
}
