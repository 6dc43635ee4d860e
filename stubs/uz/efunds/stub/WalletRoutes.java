/*
 * Stand-in for the Efunds backend (not the real server): currencies, conversion with the built-in
 * rate table, per-currency wallets and currency exchanges.
 */
package uz.efunds.stub;

import static uz.efunds.stub.DataRoutes.*;

import com.google.gson.JsonObject;

import io.javalin.Javalin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uz.efunds.model.Conversion;
import uz.efunds.model.CurrencyInfo;
import uz.efunds.model.Debt;
import uz.efunds.model.Exchange;
import uz.efunds.model.Transaction;
import uz.efunds.model.Wallet;
import uz.efunds.model.Wallets;

/** /api/currencies, /api/convert, /api/rates, /api/wallets, /api/exchanges. */
class WalletRoutes {

    static void routes(StubServer s, Javalin app) {
        app.get("/api/currencies", ctx -> {
            s.account(ctx);
            List<CurrencyInfo> out = new ArrayList<>();
            for (Map.Entry<String, Object[]> e : Rates.TABLE.entrySet()) {
                CurrencyInfo c = new CurrencyInfo();
                c.code = e.getKey();
                c.name = (String) e.getValue()[1];
                c.symbol = (String) e.getValue()[2];
                out.add(c);
            }
            StubServer.json(ctx, out);
        });
        app.get("/api/convert", ctx -> {
            s.account(ctx);
            Conversion c = new Conversion();
            c.from = known(ctx.queryParam("from"));
            c.to = known(ctx.queryParam("to"));
            try { c.amount = Double.parseDouble(ctx.queryParam("amount")); }
            catch (RuntimeException x) { throw new StubServer.Fail(400, "amount must be a number"); }
            c.rate = Rates.rate(c.from, c.to);
            c.result = c.amount * c.rate;
            c.updatedAt = now();
            StubServer.json(ctx, c);
        });
        // rates[code] = how many units of the main currency one unit of code buys (rate(code→main)).
        app.get("/api/rates", ctx -> {
            Account a = s.account(ctx);
            uz.efunds.model.Rates r = new uz.efunds.model.Rates();
            r.base = a.main();
            r.updatedAt = now();
            r.source = Rates.SOURCE;
            for (String code : Rates.TABLE.keySet()) r.rates.put(code, Rates.rate(code, r.base));
            StubServer.json(ctx, r);
        });
        app.get("/api/wallets", ctx -> {
            Account a = s.account(ctx);
            synchronized (a) { StubServer.json(ctx, wallets(a)); }
        });
        app.put("/api/wallets/{cur}", ctx -> {
            Account a = s.account(ctx);
            String cur = known(ctx.pathParam("cur"));
            Double v = num(StubServer.body(ctx), "opening");
            if (v == null) throw new StubServer.Fail(400, "Enter an opening balance");
            synchronized (a) {
                a.openings.put(cur, v);
                for (Wallet w : wallets(a).wallets) if (w.currency.equals(cur)) StubServer.json(ctx, w);
            }
        });

        app.get("/api/exchanges", ctx -> {
            Account a = s.account(ctx);
            synchronized (a) {
                List<Exchange> out = new ArrayList<>(a.exchanges);
                out.sort((x, y) -> y.occurredOn.compareTo(x.occurredOn) != 0 ? y.occurredOn.compareTo(x.occurredOn)
                        : y.createdAt.compareTo(x.createdAt));
                StubServer.json(ctx, out);
            }
        });
        app.post("/api/exchanges", ctx -> {
            Account a = s.account(ctx);
            JsonObject b = StubServer.body(ctx);
            Exchange x = new Exchange();
            x.id = id();
            x.fromCurrency = known(str(b, "from_currency"));
            x.toCurrency = known(str(b, "to_currency"));
            if (x.fromCurrency.equals(x.toCurrency)) throw new StubServer.Fail(400, "from_currency and to_currency must differ");
            Double f = num(b, "from_amount"), t = num(b, "to_amount");
            if (f == null || f <= 0 || t == null || t <= 0) throw new StubServer.Fail(400, "Enter both amounts above zero");
            x.fromAmount = f;
            x.toAmount = t;
            x.rate = t / f;
            x.marketRate = Rates.rate(x.fromCurrency, x.toCurrency);
            x.occurredOn = str(b, "occurred_on") == null ? today() : date(b, "occurred_on");
            x.note = blankToNull(str(b, "note"));
            x.createdAt = now();
            synchronized (a) { a.exchanges.add(x); }
            StubServer.json(ctx, x);
        });
        app.delete("/api/exchanges/{id}", ctx -> {
            Account a = s.account(ctx);
            synchronized (a) { a.exchanges.remove(find(a.exchanges, o -> o.id.equals(ctx.pathParam("id")), "Exchange")); }
            ctx.status(204);
        });
    }

    /**
     * Balance per currency: opening + income − expense + exchanged (in − out) + debts that move the
     * wallet (lent −amount + payments received; borrowed +amount − payments made).
     */
    static Wallets wallets(Account a) {
        synchronized (a) {
            Set<String> curs = new LinkedHashSet<>();
            curs.add(a.main());
            curs.addAll(a.user.currencies);
            curs.addAll(a.openings.keySet());
            for (Transaction t : a.transactions) curs.add(t.currency);
            for (Exchange x : a.exchanges) { curs.add(x.fromCurrency); curs.add(x.toCurrency); }
            for (Debt d : a.debts) if (d.affectsWallet) curs.add(d.currency);
            Wallets ws = new Wallets();
            ws.main = a.main();
            ws.updatedAt = now();
            ws.source = Rates.SOURCE;
            for (String c : curs) {
                Wallet w = new Wallet();
                w.currency = c;
                w.opening = a.openings.getOrDefault(c, 0.0);
                for (Transaction t : a.transactions)
                    if (c.equals(t.currency)) { if ("income".equals(t.kind)) w.income += t.amount; else w.expense += t.amount; }
                for (Exchange x : a.exchanges) {
                    if (c.equals(x.toCurrency)) w.exchanged += x.toAmount;
                    if (c.equals(x.fromCurrency)) w.exchanged -= x.fromAmount;
                }
                double debts = 0;
                for (Debt d : a.debts) {
                    if (!d.affectsWallet || !c.equals(d.currency)) continue;
                    double paid = 0;
                    for (Debt.Payment p : d.payments) paid += p.amount;
                    debts += d.isLent() ? paid - d.amount : d.amount - paid;
                }
                w.amount = w.opening + w.income - w.expense + w.exchanged + debts;
                w.rate = Rates.rate(c, a.main());
                w.amountMain = w.amount * w.rate;
                ws.total += w.amountMain;
                ws.wallets.add(w);
            }
            return ws;
        }
    }
}
