/*
 * Builds the wallets card, the exchange-recording sheet and the live converter, all fed by
 * asynchronous App.api() calls whose results reach JavaFX nodes through Fx.then or
 * Platform.runLater. wallets() shows a loading placeholder, fillWallets replaces it with wallet
 * rows, a total and a rate note, and only then requests recent exchanges so fillExchanges can
 * append them below. The static officialSource is set from the wallets reply and read by compare()
 * when it labels badges, so badges built before that reply show the default name. The sheet and
 * the converter each wait 300 ms after the last edit before calling convert(), and both drop
 * replies whose inputs changed while the request was in flight.
 */
package uz.efunds.ui;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import uz.efunds.App;
import uz.efunds.Currencies;
import uz.efunds.I18n;
import uz.efunds.api.ApiClient;
import uz.efunds.model.Conversion;
import uz.efunds.model.Exchange;
import uz.efunds.model.Wallet;
import uz.efunds.model.Wallets;

/**
 * Wallets card + the converter, with exchange tracking.
 *
 * <p>The effective rate of an exchange is derived from the amounts:
 * {@code actual = got / gave}. The exchange sheet fetches the official rate
 * and lets the user type the amounts they actually received; changing the
 * "gave" amount or either currency asks the server for the official
 * conversion and updates the live rate and the comparison badge.
 */
public final class WalletsCard {

    /** Cached name of the rate source, used in rate labels. */
    private static volatile String officialSource = "CBU";

    private WalletsCard() {}

    /**
     * Returns the card at once with a loading placeholder; the wallets request later fills body,
     * or replaces the placeholder with the error message if the request fails.
     */
    public static VBox wallets() {
        VBox body = new VBox(4, Ui.empty(I18n.t("home.loading")));

        Button exchange = Ui.ghost(I18n.t("wal.exchange"));
        exchange.setGraphic(IconSet.view(IconSet.EXCHANGE, 18));
        exchange.getStyleClass().add("btn-sm");
        // Passing null lets openExchange pick the default currencies itself.
        exchange.setOnAction(e -> openExchange(null));

        HBox head = Ui.row(10, IconSet.tile(IconSet.WALLET, 30), Ui.label(I18n.t("wal.title"), "card-title"), Ui.spacer(), exchange);
        VBox card = Ui.card(head, body);
        card.setMinWidth(300);
        HBox.setHgrow(card, Priority.ALWAYS);

        Fx.then(App.api().wallets(), w -> fillWallets(body, w),
                e -> body.getChildren().setAll(Ui.empty(Fx.unwrap(e).getMessage())));
        return card;
    }

    /**
     * Rebuilds body from scratch, so the loading placeholder goes first; a null reply leaves body
     * empty and skips the exchanges request. The main currency falls back to Money.currency() when
     * the server sends none.
     */
    private static void fillWallets(VBox body, Wallets w) {
        body.getChildren().clear();
        if (w == null) return;
        String main = w.main != null ? w.main : Money.currency();
        if (w.wallets.isEmpty()) body.getChildren().add(Ui.wrapLabel(I18n.t("wal.empty"), "muted"));
        for (Wallet x : w.wallets) {
            VBox left = new VBox(1, Ui.label(x.currency, "row-title"), Ui.label(Currencies.name(x.currency), "row-sub"));
            VBox right = new VBox(1, Ui.label(Money.fmt(x.amount, x.currency), "wallet-amount"));
            // Wallets already in the main currency get no "≈" line, since it would only repeat the
            // amount; the match ignores case.
            if (!x.currency.equalsIgnoreCase(main))
                right.getChildren().add(Ui.label("≈ " + Money.fmt(x.amountMain, main), "amount-main"));
            right.setAlignment(Pos.CENTER_RIGHT);
            HBox row = Ui.row(12, IconSet.tile(IconSet.forCurrency(x.currency), 40), left, Ui.spacer(), right);
            row.getStyleClass().add("wallet-row");
            body.getChildren().add(row);
        }

        Region sep = new Region();
        sep.getStyleClass().add("divider");
        sep.setMinHeight(1);
        sep.setStyle("-fx-background-color: -c-border;");
        // Only a non-null source replaces the shared name; otherwise the previous value stays,
        // which later compare() badges also use.
        if (w.source != null) officialSource = sourceName(w.source);
        Label rates = Ui.label(I18n.t("wal.ratesUpdated", officialSource, time(w.updatedAt)), "rate-note");
        HBox total = Ui.row(10, Ui.label(I18n.t("wal.total"), "stat-label"),
                Ui.spacer(), Ui.label(Money.fmt(w.total, main), "wallet-total"));
        body.getChildren().addAll(sep, total, rates);

        // Errors here are ignored, so the card keeps its wallets and total without the recent
        // list.
        Fx.then(App.api().exchanges(), list -> fillExchanges(body, list), e -> {});
    }

    /**
     * Appends at most five rows in list order below the total; for a null or empty list nothing is
     * added, not even the heading.
     */
    private static void fillExchanges(VBox body, List<Exchange> list) {
        if (list == null || list.isEmpty()) return;
        VBox box = new VBox(2);
        box.getChildren().add(Ui.label(I18n.t("wal.recent"), "section-sub"));
        int n = 0;
        for (Exchange x : list) {
            // n is tested before it is incremented, so items 0 to 4 get rows and the sixth item
            // ends the loop.
            if (n++ >= 5) break;
            Label what = Ui.label(Money.fmt(x.fromAmount, x.fromCurrency) + "  →  " + Money.fmt(x.toAmount, x.toCurrency), "row-title");
            String sub = Money.day(x.occurredOn) + " · " + pair(x.rate, x.fromCurrency, x.toCurrency);
            HBox subRow = Ui.row(6, Ui.label(sub, "row-sub"));
            Label cmp = compare(x.rate, x.marketRate);
            if (cmp != null) subRow.getChildren().add(cmp);
            Button del = Ui.iconButton("M6 19c0 1.1.9 2 2 2h8c1.1 0 2-.9 2-2V7H6v12zM19 4h-3.5l-1-1h-5l-1 1H5v2h14V4z", I18n.t("common.delete"));
            del.getStyleClass().add("btn-icon-sm");
            // The armed state is kept in the button's user data, so once armed, the next click
            // sends the delete.
            del.setOnAction(e -> {
                // Two-step guard: the first click only arms the button.
                if (!"confirm".equals(del.getUserData())) {
                    del.setUserData("confirm");
                    del.getStyleClass().add("btn-icon-danger");
                    del.setTooltip(new Tooltip(I18n.t("common.confirmDelete")));
                    App.toast(I18n.t("wal.confirmDelete"));
                    return;
                }
                // On success the current view is refreshed, which rebuilds this list without the
                // deleted row.
                Fx.then(App.api().deleteExchange(x.id), v -> {
                    App.toast(I18n.t("wal.deleted"));
                    App.refreshCurrent();
                });
            });
            HBox row = Ui.row(10, IconSet.tile(IconSet.EXCHANGE, 32), new VBox(1, what, subRow), Ui.spacer(), del);
            row.getStyleClass().add("exchange-row");
            box.getChildren().add(row);
        }
        body.getChildren().add(box);
    }

    // ─── shared rate math ───

    /** Quotes the pair so the number is at least 1: a rate below 1 is
     * inverted and shown from the other side. */
    static String pair(double rate, String from, String to) {
        // A rate of 1 or more is quoted as given; a rate between 0 and 1 is inverted. Example:
        // from UZS to USD at 0.00008 becomes 1/0.00008 = 12500, quoted as "1 USD = 12500" plus the
        // UZS symbol. Zero or negative rates are quoted unchanged.
        if (rate > 0 && rate < 1)
            return "1 " + to + " = " + Money.rate(1 / rate) + " " + Money.symbol(from);
        return "1 " + from + " = " + Money.rate(rate) + " " + Money.symbol(to);
    }

    /** Localized rate line built from the two sides of the quoted pair. */
    private static String rateText(String key, double rate, String from, String to) {
        // Splits pair's output at the first " = ": substring(2, eq) drops the leading "1 " and
        // keeps the left currency code, and the rest is the number with its symbol. This relies on
        // pair always starting with "1 ".
        String p = pair(rate, from, to);
        int eq = p.indexOf(" = ");
        return I18n.t(key, p.substring(2, eq), p.substring(eq + 3));
    }

    /** Better/worse/same badge against the official rate, or null if it can't be computed. */
    static Label compare(double actual, Double official) {
        // Both rates are in the from→to direction, so higher means more received per unit given.
        // Example: actual 12600 against official 12500 gives (1.008 − 1) × 100 = 0.8, a "better"
        // badge. Any difference under 0.05% either way counts as the same rate.
        if (official == null || official <= 0 || actual <= 0) return null;
        double diff = (actual / official - 1) * 100;
        if (Math.abs(diff) < 0.05)
            return Ui.label(I18n.t("wal.sameRate", officialSource), "rate-note");
        String pct = Money.dec1(Math.abs(diff)) + "%";
        return Ui.label(I18n.t(diff > 0 ? "wal.better" : "wal.worse", pct, officialSource),
                "rate-note", diff > 0 ? "rate-good" : "rate-bad");
    }

    /**
     * Maps the raw source to a short display name by case-insensitive substring match; unknown
     * sources are shown exactly as received.
     */
    private static String sourceName(String s) {
        String l = s.toLowerCase(Locale.ROOT);
        if (l.contains("cbu")) return "CBU";
        if (l.contains("er-api")) return "open.er-api";
        return s;
    }

    /** Time only for today, day plus time otherwise — stale rates need a date. */
    static String time(String iso) {
        // Null gives a dash. A parsed timestamp is shifted to the system zone before it is
        // compared with today's local date. If parsing fails, a string of at least 16 characters
        // is assumed to follow the ISO layout with HH:mm at positions 11–16; shorter strings are
        // returned unchanged.
        if (iso == null) return "—";
        try {
            ZonedDateTime z = OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault());
            String hm = z.format(DateTimeFormatter.ofPattern("HH:mm"));
            return z.toLocalDate().equals(LocalDate.now())
                    ? hm : Money.day(z.toLocalDate()) + " " + hm;
        } catch (Exception e) {
            return iso.length() >= 16 ? iso.substring(11, 16) : iso;
        }
    }

    // ─── the exchange sheet ───

    /** Records a currency exchange: what you gave and what you received. */
    public static void openExchange(String from) {
        // A non-null from preselects the "gave" currency; null means the defaults below are used.
        String main = Money.currency();
        // Avoid the same currency on both sides: with UZS as main currency the
        // first pick is the second favourite, otherwise USD if it is a favourite.
        List<String> favs = Currencies.favourites();
        // Examples: main UZS with favourites [UZS, USD] gives USD; main EUR with USD among
        // favourites gives USD; main USD gives USD; main UZS with a single favourite gives UZS.
        String fromC = from != null ? from
                : (main.equals("UZS") && favs.size() > 1 ? favs.get(1)
                   : (favs.contains("USD") && !main.equals("USD") ? "USD" : main));
        // "Got" defaults to UZS. If "gave" is already UZS, it defaults to the main currency, or to
        // USD when the main currency is UZS too.
        String toC = fromC.equals("UZS") ? (main.equals("UZS") ? "USD" : main) : "UZS";

        TextField fromAmt = Ui.amountField("0");
        TextField toAmt = Ui.amountField("0");
        CurrencyPicker fromPick = new CurrencyPicker(fromC);
        CurrencyPicker toPick = new CurrencyPicker(toC);
        HBox.setHgrow(fromAmt, Priority.ALWAYS);
        HBox.setHgrow(toAmt, Priority.ALWAYS);
        DatePicker date = Ui.datePicker(LocalDate.now());
        date.getStyleClass().add("input");
        date.setMaxWidth(Double.MAX_VALUE);
        TextField note = Ui.field(I18n.t("wal.notePrompt"));

        Label rateInfo = Ui.label("", "rate-note");
        Label cmpHolder = new Label();
        HBox rateRow = Ui.row(8, rateInfo, cmpHolder);

        // One-element arrays let the lambdas below change shared state, because captured locals
        // must be effectively final.
        boolean[] toEdited = {false};        // auto-fill "got" until the user types it
        boolean[] programmatic = {false};    // our own setText calls must not flip that
        Conversion[] official = {null};      // latest official quote

        // Takes the official rate from the latest quote as result/amount. While either amount is
        // missing or not positive, only that official rate is shown. With both amounts it shows
        // the effective rate and a badge. Example: gave 100, got 1 250 000, quote 100→1 240 000:
        // eff 12500, off 12400, about +0.8%, a "better" badge.
        Runnable updateRate = () -> {
            double a = Money.parse(fromAmt.getText());
            double b = Money.parse(toAmt.getText());
            String fc = fromPick.get();
            String tc = toPick.get();
            Double off = official[0] != null && official[0].amount > 0
                    ? official[0].result / official[0].amount : null;
            cmpHolder.setGraphic(null);            // clear first — never a stale badge
            if (Double.isNaN(a) || Double.isNaN(b) || a <= 0 || b <= 0) {
                if (off != null) rateInfo.setText(rateText("wal.officialRate", off, fc, tc));
                else rateInfo.setText("");
                return;
            }
            double eff = b / a;   // what you actually received per unit given
            rateInfo.setText(rateText("wal.yourRate", eff, fc, tc));
            cmpHolder.setGraphic(compare(eff, off));
        };

        // Changing the "gave" amount or a currency asks the server for the official conversion.
        PauseTransition deb = new PauseTransition(Duration.millis(300));
        // Runs 300 ms after the last restart. Equal currencies clear the quote instead of sending
        // a request.
        deb.setOnFinished(e -> {
            double a = Money.parse(fromAmt.getText());
            String fc = fromPick.get();
            String tc = toPick.get();
            if (fc.equals(tc)) { official[0] = null; updateRate.run(); return; }
            // An empty or non-positive "gave" amount still quotes 1 unit, so the official rate can
            // be shown.
            double q = !Double.isNaN(a) && a > 0 ? a : 1;   // rate needs some amount
            App.api().convert(q, fc, tc).whenComplete((c, err) -> Platform.runLater(() -> {
                if (err != null || c == null) { rateInfo.setText(""); return; }
                // The reply is ignored if either currency or the "gave" amount changed while it was
                // in flight.
                if (!fc.equals(fromPick.get()) || !tc.equals(toPick.get())
                        || Double.compare(a, Money.parse(fromAmt.getText())) != 0) return; // stale
                official[0] = c;
                // "Got" is auto-filled only when the user has not typed in it and a real amount
                // was quoted, so a 1-unit quote never lands in the field. The programmatic flag
                // stops the listener from marking this setText as a user edit.
                if (!toEdited[0] && !Double.isNaN(a) && a > 0) {
                    programmatic[0] = true;
                    toAmt.setText(Money.plain(c.result, tc));
                    programmatic[0] = false;
                }
                updateRate.run();
            }));
        });
        // Each keystroke restarts the wait and at once recomputes the effective rate against the
        // current quote.
        fromAmt.textProperty().addListener((o, x, y) -> { deb.playFromStart(); updateRate.run(); });
        toAmt.textProperty().addListener((o, x, y) -> {
            // Clearing "got" by hand resets toEdited, so the next quote fills it again.
            if (!programmatic[0]) toEdited[0] = !y.isBlank();
            updateRate.run();
        });
        // A currency change discards the old quote before the new request, so later rate updates
        // never divide by a quote for the old pair. Changing the "got" currency also turns
        // auto-fill back on.
        fromPick.valueProperty().addListener((o, x, y) -> { official[0] = null; deb.playFromStart(); });
        toPick.valueProperty().addListener((o, x, y) -> { official[0] = null; toEdited[0] = false; deb.playFromStart(); });
        // Sends a first request so the official rate appears before any input.
        deb.playFromStart();

        Button swap = Ui.iconButton("M6.99 11L3 15l3.99 4v-3H14v-2H6.99v-3zM21 9l-3.99-4v3H10v2h7.01v3L21 9z", I18n.t("wal.swap"));
        swap.setOnAction(e -> {
            // When the picker values change, toPick's listener clears toEdited, and the amounts
            // are swapped under programmatic. The next quote therefore replaces the swapped "got"
            // amount with the official conversion.
            String a = fromPick.get();      // keep the pair, flip the direction
            fromPick.set(toPick.get());
            toPick.set(a);
            String x = fromAmt.getText();   // the amounts follow their sides
            programmatic[0] = true;
            fromAmt.setText(toAmt.getText());
            toAmt.setText(x);
            programmatic[0] = false;
        });

        Button save = Ui.primary(I18n.t("wal.save"));
        save.setDefaultButton(true);
        Button cancel = Ui.ghost(I18n.t("common.cancel"));
        cancel.setOnAction(e -> App.closeSheet());
        // Checks that both amounts are positive and the currencies differ before sending. The date
        // falls back to today and a blank note is sent as null. The button stays disabled during
        // the request and is re-enabled only on failure, since success closes the sheet.
        save.setOnAction(e -> {
            double a = Money.parse(fromAmt.getText());
            double b = Money.parse(toAmt.getText());
            if (Double.isNaN(a) || a <= 0 || Double.isNaN(b) || b <= 0) {
                App.toastError(I18n.t("common.errAmount"));
                return;
            }
            if (fromPick.get().equals(toPick.get())) {
                App.toastError(I18n.t("wal.errSame"));
                return;
            }
            Map<String, Object> body = ApiClient.body(
                    "from_currency", fromPick.get(), "from_amount", a,
                    "to_currency", toPick.get(), "to_amount", b,
                    "occurred_on", (date.getValue() == null ? LocalDate.now() : date.getValue()).toString(),
                    "note", note.getText().isBlank() ? null : note.getText().trim());
            save.setDisable(true);
            Fx.then(App.api().createExchange(body), x -> {
                App.closeSheet();
                App.toast(I18n.t("wal.saved"));
                App.refreshCurrent();
            }, err -> save.setDisable(false));
        });

        HBox fromRow = Ui.row(10, fromAmt, fromPick);     // "what you gave"
        HBox toRow = Ui.row(10, toAmt, toPick);           // "what you got"
        VBox sheet = new VBox(16,
                Ui.row(10, IconSet.tile(IconSet.EXCHANGE, 36), Ui.label(I18n.t("wal.exchangeTitle"), "sheet-title"),
                        Ui.spacer(), NotificationCenter.closeButton()),
                Ui.wrapLabel(I18n.t("wal.exchangeHint"), "muted"),
                Ui.formRow(I18n.t("wal.gave"), fromRow),
                Ui.row(0, Ui.spacer(), swap, Ui.spacer()),
                Ui.formRow(I18n.t("wal.got"), toRow),
                rateRow,
                Ui.cols(12, Ui.formRow(I18n.t("qa.date"), date), Ui.formRow(I18n.t("qa.note"), note)).breakpoint(300),
                Ui.row(10, Ui.spacer(), cancel, save));
        App.showSheet(sheet);
        // Queued with runLater so focus is requested after this method has shown the sheet.
        Platform.runLater(fromAmt::requestFocus);
    }

    /** Live converter: amount + 2 currencies, updates as you type. */
    public static VBox converter() {
        // Starts with 100 of the main currency into UZS, or USD into UZS when the main currency is
        // UZS. The guard below switches the target to USD if both pickers end up equal.
        String main = Money.currency();
        TextField amt = Ui.amountField("100");
        amt.setText("100");
        CurrencyPicker from = new CurrencyPicker(main.equals("UZS") ? "USD" : main);
        CurrencyPicker to = new CurrencyPicker("UZS");
        if (from.get().equals(to.get())) to.set("USD");
        Label result = Ui.label("—", "convert-result");
        Label rate = Ui.label("", "rate-note");
        HBox.setHgrow(amt, Priority.ALWAYS);

        PauseTransition deb = new PauseTransition(Duration.millis(300));
        deb.setOnFinished(e -> {
            double a = Money.parse(amt.getText());
            String f = from.get();
            String tc = to.get();
            // Negative or unparsable amounts blank the result; zero is still sent to the server.
            if (Double.isNaN(a) || a < 0) { result.setText("—"); rate.setText(""); return; }
            App.api().convert(a, f, tc).whenComplete((c, err) -> Platform.runLater(() -> {
                // Drop stale answers: if the selection or amount moved on, this quote is for
                // currencies or an amount the user no longer has.
                if (!f.equals(from.get()) || !tc.equals(to.get()) || a != Money.parse(amt.getText())) return;
                if (err != null || c == null) { result.setText("—"); rate.setText(Fx.unwrap(err).getMessage()); return; }
                result.setText(Money.fmt(c.result, tc));
                // rate = the whole conversion, never a divide-by-zero
                double r = c.amount > 0 ? c.result / c.amount : c.rate;
                rate.setText(rateText("wal.officialRate", r, f, tc) + " · " + time(c.updatedAt));
            }));
        });
        // Every edit or picker change restarts the 300 ms wait, so only the last state in a burst
        // is quoted.
        amt.textProperty().addListener((o, x, y) -> deb.playFromStart());
        from.valueProperty().addListener((o, x, y) -> deb.playFromStart());
        to.valueProperty().addListener((o, x, y) -> deb.playFromStart());

        Button swap = Ui.iconButton("M6.99 11L3 15l3.99 4v-3H14v-2H6.99v-3zM21 9l-3.99-4v3H10v2h7.01v3L21 9z", I18n.t("wal.swap"));
        // Each picker set fires its listener and restarts the same wait, so the swap results in
        // one request for the new direction.
        swap.setOnAction(e -> { String a = from.get(); from.set(to.get()); to.set(a); });
        deb.playFromStart();

        VBox c = Ui.card(
                Ui.row(10, IconSet.tile(IconSet.CONVERTER, 30), Ui.label(I18n.t("conv.title"), "card-title")),
                Ui.row(10, amt, from),
                Ui.row(10, swap, to),
                result, rate);
        c.setMinWidth(280);
        HBox.setHgrow(c, Priority.ALWAYS);
        return c;
    }
}
