/*
 * Builds the JavaFX debts page: summary stat cards, a grid of debt cards filtered by direction and
 * open/closed status, and modal sheets for adding repayments, editing a debt and creating a new
 * one. refresh() starts two independent asynchronous requests through Fx.then, one for the summary
 * and one for the debt list; each callback stores its result in a field and re-renders. Changing
 * the direction tab only re-renders from the stored list, while changing the status toggle fetches
 * again. Every sheet action that writes to the server finishes by closing the sheet and calling
 * App.refreshCurrent so the page reloads.
 */
package uz.efunds.ui;

import static uz.efunds.api.ApiClient.body;
import static uz.efunds.ui.Ui.*;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import uz.efunds.App;
import uz.efunds.Currencies;
import uz.efunds.I18n;
import uz.efunds.model.Debt;
import uz.efunds.model.DebtSummary;

/**
 * Debts page:
 *
 * <ul>
 *   <li>Four summary stats: owed to you · you owe · net position (with a
 *       plain-language hint) · overdue count.</li>
 *   <li>Direction tabs (they owe vs you owe) crossed with an open/history
 *       toggle. Cards are sorted overdue-first, then by the due date.</li>
 *   <li>Each card shows an overdue/due badge, the remaining balance with a
 *       progress bar, and the ML layer's one-line insight (historical
 *       lateness, on-time probability) plus any repayment forecast.</li>
 *   <li>Repayments with a custom amount, date and note.</li>
 * </ul>
 */
public class DebtsView implements View {

    /**
     * Direction tab whose keys "lent" and "borrowed" are compared against Debt.direction in
     * render; its listener only re-renders, because the stored list already holds both directions.
     */
    private final Segmented tab = new Segmented(
            new String[]{"lent", "borrowed"},
            new String[]{I18n.t("debt.tabLent"), I18n.t("debt.tabBorrowed")});
    /**
     * Open/history toggle; its listener calls refresh because refresh asks the server for a
     * different list ("open" or "all") depending on this value.
     */
    private final Segmented status = new Segmented(
            new String[]{"open", "closed"},
            new String[]{I18n.t("debt.open"), I18n.t("debt.history")});
    /**
     * Holds the stat cards; renderStats replaces its children as a whole each time the summary
     * arrives.
     */
    private final VBox stats = new VBox();
    /**
     * Card container, cleared at the start of every render and refilled with either the
     * empty-state card or one card per matching debt.
     */
    private final FlowPane grid = fitFlow(new FlowPane(18, 18));
    private final VBox page;
    private final ScrollPane scroll;

    /**
     * Last fetched list, already filtered by the status toggle; it is replaced rather than
     * mutated, and it starts empty, so a render before the first response shows the empty-state
     * card.
     */
    private List<Debt> debts = new ArrayList<>();
    /**
     * Null until the first summary response; renderStats returns early and person() returns null
     * while it is null, so the cards simply omit profile-based insights.
     */
    private DebtSummary summary;

    public DebtsView() {
        Button add = primary(I18n.t("debt.new"));
        add.setGraphic(icon("M19 13h-6v6h-2v-6H5v-2h6V5h2v6h6v2z", 14, "icon-dark"));
        // The new-debt sheet preselects the currently shown direction; the debt, amount text and
        // currency arguments are null, so the editor falls back to an empty amount and the last
        // used currency.
        add.setOnAction(e -> openEditor(null, tab.get(), null, null));

        tab.getStyleClass().add("segmented-lg");
        tab.valueProperty().addListener((o, a, b) -> render());
        status.valueProperty().addListener((o, a, b) -> refresh());

        page = page(stats, wrapRow(WRAP_BELOW, 12, tab, status, spacer(), add), grid);
        scroll = scroll(page);
        // Placeholder shown until the first render clears the grid.
        grid.getChildren().add(empty(I18n.t("common.loading")));
    }

    @Override
    public Node root() {
        return scroll;
    }

    @Override
    public void refresh() {
        // Captured once here and used by the list callback, so the filter matches the toggle value
        // at the time the request was sent.
        boolean open = "open".equals(status.get());

        // The summary callback re-renders the cards as well, because each card's insight line
        // reads the summary's per-person profiles through person(); whichever response arrives
        // last leaves the grid up to date.
        Fx.then(App.api().debtSummary(), s -> {
            summary = s;
            renderStats();
            render();
        });
        // For history the server is asked for "all" and the loop keeps only debts where isOpen()
        // is false; for the open view it keeps only those where isOpen() is true, so both views
        // drop anything that does not match the toggle.
        Fx.then(App.api().debts(open ? "open" : "all"), list -> {
            // Keep only the debts that match the open/history toggle.
            debts = new ArrayList<>();
            // A null response is treated as an empty list rather than left unchanged.
            if (list != null) {
                for (Debt d : list) {
                    if (open == d.isOpen()) {
                        debts.add(d);
                    }
                }
            }
            render();
        });
    }

    // ---- summary stats -----------------------------------------------------

    /** Show the given tab ("lent" / "borrowed"). */
    public void showTab(String direction) {
        // Selecting a different tab fires the tab's value listener, which re-renders from the
        // stored list without a new request.
        tab.select(direction);
    }

    private void renderStats() {
        DebtSummary s = summary;
        // Nothing is drawn until a summary has arrived; the stats area stays empty meanwhile.
        if (s == null) {
            return;
        }
        String cur = s.currency;
        // The overdue card changes with the count: above zero it uses the warning icon, the
        // expense colour and a pluralised hint; at zero it uses the calendar icon, no colour class
        // and the "none overdue" hint.
        stats.getChildren().setAll(cols(14,
                statCard(IconSet.LENT, I18n.t("debt.owedToMe"), Money.fmt(s.owedToMe, cur),
                        "amount-income", null),
                statCard(IconSet.BORROWED, I18n.t("debt.iOwe"), Money.fmt(s.iOwe, cur),
                        "amount-expense", null),
                statCard(IconSet.NET_WORTH, I18n.t("debt.net"), Money.signed(s.net, cur), null,
                        I18n.t("debt.netHint")),
                statCard(s.overdueCount > 0 ? IconSet.forInsight("warning") : IconSet.CALENDAR,
                        I18n.t("debt.overdue"), String.valueOf(s.overdueCount),
                        s.overdueCount > 0 ? "amount-expense" : null,
                        s.overdueCount > 0
                                ? Money.plural("debt.overdueCount", s.overdueCount)
                                : I18n.t("debt.noneOverdue"))
        ).breakpoint(720));
    }

    /**
     * Builds one stat tile; cls is an optional colour class added to the value label and hint an
     * optional wrapped line under it, both skipped when null.
     */
    private Node statCard(String icon, String label, String value, String cls, String hint) {
        Label v = label(value, "stat-value", "debt-stat-value");
        if (cls != null) {
            v.getStyleClass().add(cls);
        }
        VBox text = new VBox(3, label(label, "stat-label"), v);
        if (hint != null) {
            text.getChildren().add(wrapLabel(hint, "muted-small"));
        }
        // The text may shrink so the cards can share a row at any width.
        text.setMinWidth(0);
        HBox.setHgrow(text, Priority.ALWAYS);
        HBox row = row(12, IconSet.tile(icon, 40), text);
        VBox c = Ui.card(row);
        c.getStyleClass().add("debt-stat");
        HBox.setHgrow(c, Priority.ALWAYS);
        c.setMaxWidth(Double.MAX_VALUE);
        // Zero minimum width plus ALWAYS growth lets the four cards share the row space and shrink
        // instead of forcing a horizontal scroll.
        c.setMinWidth(0);
        return c;
    }

    // ---- cards -------------------------------------------------------------

    private void render() {
        // Cleared first so both branches below start from an empty grid.
        grid.getChildren().clear();
        String dir = tab.get();
        boolean open = "open".equals(status.get());

        // Debts whose direction differs from the selected tab, including those with a null
        // direction, are skipped. The sort below orders by the negated overdue flag, so false
        // (overdue) comes first, then by due date compared as text; this relies on year-first date
        // strings, and "9999" places debts without a due date after dated ones.
        List<Debt> shown = new ArrayList<>();
        for (Debt d : debts) {
            if (dir.equals(d.direction)) {
                shown.add(d);
            }
        }
        // Most pressing first: overdue, then the earliest due date. Debts without
        // a due date sink to the bottom.
        shown.sort(Comparator.comparing((Debt d) -> !d.overdue)
                .thenComparing(d -> d.dueDate == null ? "9999" : d.dueDate));

        if (shown.isEmpty()) {
            // Empty-state text depends on both toggles: in the open view it names the direction,
            // in history one shared message is used for either direction.
            VBox empty = Ui.card(
                    IconSet.tile("lent".equals(dir) ? IconSet.LENT : IconSet.BORROWED, 48),
                    label(I18n.t(open
                            ? ("lent".equals(dir) ? "debt.emptyLent" : "debt.emptyBorrowed")
                            : "debt.emptyHistory"), "card-title"),
                    wrapLabel(I18n.t("debt.emptyBody"), "muted"));
            empty.setSpacing(12);
            empty.setMaxWidth(520);
            grid.getChildren().add(empty);
            return;
        }
        for (Debt d : shown) {
            grid.getChildren().add(card(d));
        }
    }

    /** The summary's per-counterparty profile, if it has one. */
    private DebtSummary.Person person(String name) {
        // Names are matched case-insensitively and the first matching profile wins; a null summary
        // or name yields no profile.
        if (summary == null || name == null) {
            return null;
        }
        for (DebtSummary.Person p : summary.people) {
            if (name.equalsIgnoreCase(p.counterparty)) {
                return p;
            }
        }
        return null;
    }

    /** The status pill: settled / forgiven / overdue X days / due in N days / no deadline. */
    static Label dueChip(Debt d) {
        // Status is checked before any date logic, so a settled or forgiven debt shows that badge
        // even if its due date has passed.
        if ("settled".equals(d.status)) {
            return badge(I18n.t("debt.settled"), "badge-good");
        }
        if ("forgiven".equals(d.status)) {
            return badge(I18n.t("debt.forgiven"), "badge-muted");
        }
        if (d.dueDate == null) {
            return badge(I18n.t("debt.noDeadline"), "badge-muted");
        }
        // The server's daysLeft is preferred; otherwise the days from today to the due date are
        // counted, negative once the date has passed. A due date two days ago gives left = -2 and
        // the badge "overdue by 2".
        int left = d.daysLeft != null ? d.daysLeft
                : (int) java.time.temporal.ChronoUnit.DAYS.between(
                        LocalDate.now(), Money.date(d.dueDate));
        // Math.max(1, -left) covers a debt flagged overdue while left is still zero or positive:
        // it then reads "overdue by 1" instead of zero or a negative count.
        if (d.overdue || left < 0) {
            return badge(Money.plural("debt.overdueBy", Math.max(1, -left)), "badge-bad");
        }
        if (left == 0) {
            return badge(I18n.t("debt.dueToday"), "badge-warning");
        }
        // One to three days left gets the warning style with a count; anything further away shows
        // the due date in the muted style.
        if (left <= 3) {
            return badge(Money.plural("debt.dueIn", left), "badge-warning");
        }
        return badge(I18n.t("debt.dueOn", Money.day(d.dueDate)), "badge-muted");
    }

    /**
     * The ML line: usual lateness, on-time odds and the expected repayment
     * date. Prefers the debt's own forecast and falls back to the
     * counterparty profile.
     */
    private String mlLine(Debt d) {
        DebtSummary.Person p = person(d.counterparty);

        List<String> parts = new ArrayList<>();
        // Lateness is shown only for money lent out and only when the person's profile has an
        // average. It is rounded, so 0.4 days becomes 0 and reads "usually on time", while 2.6
        // becomes 3 and reads "usually late by 3"; early payers (negative averages) also read on
        // time.
        if (d.isLent() && p != null && p.avgDaysLate != null) {
            long late = Math.round(p.avgDaysLate);
            parts.add(late <= 0
                    ? I18n.t("debt.usuallyOnTime")
                    : Money.plural("debt.usuallyLate", late));
        }
        // The debt's own forecast probability wins; without it the person's reliability is used,
        // and with neither the odds part is skipped.
        Double prob = d.forecast != null && d.forecast.onTimeProbability != null
                ? d.forecast.onTimeProbability
                : (p != null ? p.reliability : null);
        // On-time odds are meaningless once a debt is overdue or has no deadline, so they appear
        // only for lent debts that are still within their due date.
        if (d.isLent() && d.dueDate != null && prob != null && !d.overdue) {
            parts.add(I18n.t("debt.onTimePct", Money.pct(prob)));
        }
        // The expected repayment date is shown for any open debt that has a forecast date, with
        // different wording for lent and borrowed debts.
        if (d.forecast != null && d.forecast.expectedDate != null && d.isOpen()) {
            parts.add(I18n.t(d.isLent() ? "debt.expected" : "debt.expectedMine",
                    Money.day(d.forecast.expectedDate)));
        }
        // Returns null rather than an empty string so the card can skip the insight box when
        // advice is also missing.
        return parts.isEmpty() ? null : String.join(" \u00b7 ", parts);
    }

    private Node card(Debt d) {
        String cur = d.currency;

        // Head: avatar, person + relationship, status chip.
        Label chip = dueChip(d);
        // Keeping the badge at its preferred width stops it from being truncated when the name
        // column shrinks.
        chip.setMinWidth(Region.USE_PREF_SIZE);
        VBox who = new VBox(3, label(d.counterparty, "plan-title", "debt-person"),
                wrapLabel(I18n.t(d.isLent() ? "debt.owesYou" : "debt.youOwe")
                        + " \u00b7 " + I18n.t("debt.since", Money.day(d.openedOn)), "muted-small"),
                chip);
        VBox.setMargin(chip, new Insets(4, 0, 0, 0));
        HBox.setHgrow(who, Priority.ALWAYS);
        who.setMinWidth(0);
        Button edit = iconButton(
                "M3 17.25V21h3.75L17.81 9.94l-3.75-3.75L3 17.25zM20.71 7.04c.39-.39.39-1.02 0-1.41l-2.34-2.34c-.39-.39-1.02-.39-1.41 0l-1.83 1.83 3.75 3.75 1.83-1.83z",
                I18n.t("common.edit"));
        edit.getStyleClass().add("btn-icon-sm");
        // The pencil button opens the details sheet (fields, payment history and status actions),
        // not the creation editor.
        edit.setOnAction(e -> openDetails(d));
        HBox top = row(12, personAvatar(d.counterparty, 44), who, edit);
        top.setAlignment(Pos.TOP_LEFT);

        // Progress: how much has been paid back against the original amount.
        double ratio = d.amount > 0 ? d.paid / d.amount : 0;
        // The ratio below is paid divided by amount, and 0 when the amount is zero or negative, so
        // paying 250 of 1000 gives 0.25. Open debts show the remaining balance, closed ones the
        // original amount, coloured as income for lent and expense for borrowed.
        Label remaining = label(Money.fmt(d.isOpen() ? d.remaining : d.amount, cur),
                "plan-saved", d.isLent() ? "amount-income" : "amount-expense");
        HBox amounts = row(6, remaining,
                label(d.isOpen() ? I18n.t("debt.leftOf", Money.fmt(d.amount, cur))
                        : I18n.t("debt.total"), "muted"),
                spacer(),
                label(Money.pct(ratio), "plan-pct"));
        VBox body = new VBox(12, top, amounts);
        // The main-currency equivalent is added only for open debts in another currency when the
        // server supplied remainingMain.
        if (!Money.isMain(cur) && d.remainingMain != null && d.isOpen()) {
            body.getChildren().add(label("\u2248 " + Money.fmt(d.remainingMain), "muted-small"));
        }
        // Overdue takes precedence over direction when choosing the bar colour.
        body.getChildren().add(bar(ratio, d.overdue ? "fill-warning"
                : (d.isLent() ? "fill-income" : "fill-accent")));
        // The payment count is appended only when there is at least one payment.
        body.getChildren().add(label(I18n.t("debt.repaidOf",
                Money.fmt(d.paid, cur), Money.fmt(d.amount, cur))
                + (d.payments.isEmpty() ? "" : " \u00b7 "
                        + Money.plural("debt.payments", d.payments.size())), "muted-small"));

        // The ML line + advice box.
        String ml = mlLine(d);
        // Advice is used only for open debts with a forecast; blank advice is ignored in the
        // checks below.
        String advice = d.forecast != null && d.isOpen() ? d.forecast.advice : null;
        // The box appears when either line exists, and each line is added only if present.
        if (ml != null || (advice != null && !advice.isBlank())) {
            VBox lines = new VBox(3);
            if (ml != null) {
                lines.getChildren().add(wrapLabel(ml, "debt-ml"));
            }
            if (advice != null && !advice.isBlank()) {
                lines.getChildren().add(wrapLabel(advice, "advice"));
            }
            HBox box = row(10, IconSet.view(IconSet.AUTO, 18), lines);
            box.setAlignment(Pos.TOP_LEFT);
            box.getStyleClass().add("advice-box");
            HBox.setHgrow(lines, Priority.ALWAYS);
            body.getChildren().add(box);
        }

        if (d.note != null && !d.note.isBlank()) {
            body.getChildren().add(wrapLabel("\u201c" + d.note + "\u201d", "muted"));
        }

        // Repayment and settle buttons appear only on open debts; closed debts are reopened from
        // the details sheet.
        if (d.isOpen()) {
            Button pay = primary(I18n.t(d.isLent()
                    ? "debt.addRepaymentLent" : "debt.addRepayment"));
            pay.setOnAction(e -> openRepayment(d, null));
            Button settle = ghost(I18n.t("debt.markSettled"));
            settle.setOnAction(e -> setStatus(d, "settled"));
            body.getChildren().add(row(8, pay, settle));
        }

        VBox c = Ui.card(body);
        c.getStyleClass().addAll("plan-card", "debt-card");
        // The overdue card style is limited to open debts, so a closed debt still flagged overdue
        // looks like an ordinary card.
        if (d.overdue && d.isOpen()) {
            c.getStyleClass().add("debt-card-overdue");
        }
        // Width bounds of 320 to 460 with a preferred 380 let the flow pane wrap cards into as
        // many columns as fit.
        c.setPrefWidth(380);
        c.setMinWidth(320);
        c.setMaxWidth(460);
        return c;
    }

    /** Settle, forgive or reopen the whole debt. */
    private static void setStatus(Debt d, String st) {
        // Only the status field is sent. On success the toast key follows the requested status:
        // "settled" and "forgiven" have their own keys and any other value, such as "open", uses
        // the reopened text.
        Fx.then(App.api().updateDebt(d.id, body("status", st)), nd -> {
            App.closeSheet();
            App.toast(I18n.t(java.util.Objects.equals(st, "settled")
                            ? "debt.settledToast"
                            : ("forgiven".equals(st)
                                    ? "debt.forgivenToast" : "debt.reopenedToast"),
                    d.counterparty));
            App.refreshCurrent();
        });
    }

    // ---- repayment ---------------------------------------------------------

    /**
     * Add a repayment. {@code after} runs once it has been saved.
     */
    public static void openRepayment(Debt d, Runnable after) {
        // Static so other pages can open it; after, if given, runs after the save succeeds and
        // before the current page refreshes.
        String cur = d.currency;
        TextField amount = amountField("0");
        amount.getStyleClass().add("big-amount");
        // The field is prefilled with the full remaining balance so a single confirm settles the
        // debt.
        amount.setText(Money.plain(d.remaining, cur)); // default to settling in full
        HBox row = row(10, label(Money.symbol(cur), "big-currency"), amount);
        HBox.setHgrow(amount, Priority.ALWAYS);
        DatePicker date = datePicker(LocalDate.now());
        date.getStyleClass().add("input");
        date.setMaxWidth(Double.MAX_VALUE);
        TextField note = field(I18n.t("debt.paymentNotePrompt"));
        Button ok = primary(I18n.t("debt.savePayment"));
        ok.setDefaultButton(true);
        Button cancel = ghost(I18n.t("common.cancel"));
        cancel.setOnAction(e -> App.closeSheet());

        ok.setOnAction(e -> {
            // Unparseable input arrives as NaN and is rejected together with zero and negative
            // amounts before any request is made.
            double v = Money.parse(amount.getText());
            if (Double.isNaN(v) || v <= 0) {
                App.toastError(I18n.t("common.errAmount"));
                return;
            }
            // Disabled while the request is in flight so repeated clicks do not post twice; the
            // failure callback re-enables it.
            ok.setDisable(true);
            // A cleared date picker falls back to today, sent as a year-first date string.
            LocalDate paidOn = date.getValue() == null ? LocalDate.now() : date.getValue();
            Fx.then(App.api().addDebtPayment(d.id, v, paidOn.toString(), note.getText().trim()), nd -> {
                App.closeSheet();
                // The toast reflects the debt returned by the server: "fully repaid" only when its
                // status came back as settled, otherwise the generic saved text, also when no debt
                // was returned.
                App.toast(nd != null && "settled".equals(nd.status)
                        ? I18n.t("debt.fullyRepaid", d.counterparty) : I18n.t("debt.paymentSaved"));
                if (after != null) {
                    after.run();
                }
                App.refreshCurrent();
            }, x -> ok.setDisable(false));
        });

        VBox sheet = new VBox(18,
                row(10, personAvatar(d.counterparty, 36),
                        wrapLabel(I18n.t(d.isLent()
                                ? "debt.repaymentFrom" : "debt.repaymentTo", d.counterparty), "sheet-title"),
                        spacer(), NotificationCenter.closeButton()),
                label(I18n.t("debt.remainingNow", Money.fmt(d.remaining, cur)), "muted"),
                row,
                cols(12, formRow(I18n.t("qa.date"), date), formRow(I18n.t("qa.note"), note))
                        .breakpoint(300),
                wrapLabel(I18n.t(d.affectsWallet
                        ? (d.isLent() ? "debt.walletBackIn" : "debt.walletBackOut")
                        : "debt.walletUntouched", cur), "muted-small"),
                row(10, spacer(), cancel, ok));
        App.showSheet(sheet);
        // Deferred so focus is requested after the sheet is on screen; selecting all lets typing
        // replace the prefilled amount.
        Platform.runLater(() -> {
            amount.requestFocus();
            amount.selectAll();
        });
    }

    // ---- edit / history ----------------------------------------------------

    private void openDetails(Debt d) {
        String cur = d.currency;
        TextField who = field(I18n.t("debt.personPrompt"));
        who.setText(d.counterparty);
        DatePicker due = datePicker(Money.date(d.dueDate));
        due.getStyleClass().add("input");
        due.setMaxWidth(Double.MAX_VALUE);
        Switch noDeadline = new Switch(I18n.t("debt.noDeadline"),
                I18n.t("debt.noDeadlineHint"), d.dueDate == null);
        // While "no deadline" is on, the picker is disabled but keeps its value; save ignores that
        // value whenever the switch is on.
        due.disableProperty().bind(noDeadline.selectedProperty());
        TextField note = field(I18n.t("debt.notePrompt"));
        note.setText(d.note == null ? "" : d.note);

        // The payment history.
        VBox payments = new VBox(6);
        // An empty history shows a single muted line instead of rows.
        if (d.payments.isEmpty()) {
            payments.getChildren().add(label(I18n.t("debt.noPayments"), "muted-small"));
        }
        for (Debt.Payment p : d.payments) {
            Button del = iconButton(
                    "M6 19c0 1.1.9 2 2 2h8c1.1 0 2-.9 2-2V7H6v12zM19 4h-3.5l-1-1h-5l-1 1H5v2h14V4z",
                    I18n.t("common.delete"));
            del.getStyleClass().add("btn-icon-sm");
            // Deleting a payment is immediate, with no confirmation step, and closes the sheet
            // before the page refreshes.
            del.setOnAction(e -> Fx.then(App.api().deleteDebtPayment(d.id, p.id), nd -> {
                App.toast(I18n.t("debt.paymentDeleted"));
                App.closeSheet();
                App.refreshCurrent();
            }));
            HBox r = row(10,
                    label(Money.day(p.paidOn), "row-sub"),
                    label(p.note == null ? "" : p.note, "muted-small"),
                    spacer(),
                    label(Money.fmt(p.amount, cur), "row-amount"),
                    del);
            r.getStyleClass().add("debt-payment-row");
            payments.getChildren().add(r);
        }

        Button save = primary(I18n.t("common.save"));
        save.setDefaultButton(true);
        save.setOnAction(e -> {
            // A blank name stops the save; the name and note are trimmed before sending.
            if (who.getText().isBlank()) {
                App.toastError(I18n.t("debt.errPerson"));
                return;
            }
            Map<String, Object> body = body(
                    "counterparty", who.getText().trim(), "note", note.getText().trim());
            // Three outcomes: switch on sends clear_due_date, a picked date sends due_date, and an
            // empty picker sends neither key.
            if (noDeadline.isOn()) {
                body.put("clear_due_date", true);
            } else if (due.getValue() != null) {
                body.put("due_date", due.getValue().toString());
            }
            Fx.then(App.api().updateDebt(d.id, body), nd -> {
                App.closeSheet();
                App.toast(I18n.t("debt.saved"));
                App.refreshCurrent();
            });
        });
        Button cancel = ghost(I18n.t("common.cancel"));
        cancel.setOnAction(e -> App.closeSheet());
        Button del = danger(I18n.t("common.delete"));
        del.setOnAction(e -> {
            // Two-step delete keyed on the button's userData: the first click sets the flag and
            // relabels the button, and only a click while the flag is set sends the request.
            if (!"confirm".equals(del.getUserData())) {
                del.setUserData("confirm");
                del.setText(I18n.t("common.confirmDelete"));
                return;
            }
            Fx.then(App.api().deleteDebt(d.id), v -> {
                App.closeSheet();
                App.toast(I18n.t("debt.deleted"));
                App.refreshCurrent();
            });
        });

        // Whole-debt status changes live with the other debt actions. Open and
        // closed debts get opposite sets: you reopen a settled one, you don't
        // "mark it settled" again.
        HBox statusRow = row(8);
        // Open debts get settle and forgive actions, closed ones a single reopen; every one of
        // them goes through setStatus.
        if (d.isOpen()) {
            Button settle = ghost(I18n.t("debt.markSettled"));
            settle.setOnAction(e -> setStatus(d, "settled"));
            Button forgive = ghost(I18n.t(d.isLent()
                    ? "debt.forgive" : "debt.markForgiven"));
            forgive.setOnAction(e -> setStatus(d, "forgiven"));
            statusRow.getChildren().addAll(settle, forgive);
        } else {
            Button reopen = ghost(I18n.t("debt.reopen"));
            reopen.setOnAction(e -> setStatus(d, "open"));
            statusRow.getChildren().add(reopen);
        }

        // The header reuses dueChip so the sheet shows the same status badge as the card.
        VBox sheet = new VBox(16,
                row(10, personAvatar(d.counterparty, 36),
                        label(I18n.t("debt.editTitle"), "sheet-title"), spacer(),
                        dueChip(d), NotificationCenter.closeButton()),
                label(I18n.t(d.isLent() ? "debt.summaryLent" : "debt.summaryBorrowed",
                        Money.fmt(d.amount, cur), Money.day(d.openedOn))
                        + " \u00b7 " + I18n.t("debt.repaidOf",
                        Money.fmt(d.paid, cur), Money.fmt(d.amount, cur)), "muted"),
                formRow(I18n.t("debt.person"), who),
                formRow(I18n.t("debt.dueDate"), due),
                noDeadline,
                formRow(I18n.t("qa.note"), note),
                formRow(I18n.t("debt.paymentsTitle"), payments),
                statusRow,
                row(10, del, spacer(), cancel, save));
        App.showSheet(sheet);
    }

    // ---- editor (add) ------------------------------------------------------

    public static void openEditor(Debt unused, String direction, String amountText, String currency) {
        // Type switch shared with the quick-add sheet; picking another type hands over to
        // QuickAddSheet through the mode listener further down.
        Segmented mode = QuickAddSheet.modeSwitch("debt");
        Segmented dir = new Segmented(new String[]{"lent", "borrowed"},
                new String[]{I18n.t("debt.iLent"), I18n.t("debt.iBorrowed")});
        // A null direction defaults to "lent".
        dir.select(direction == null ? "lent" : direction);

        // The person — with the names you already know offered as shortcuts.
        TextField who = field(I18n.t("debt.personPrompt"));
        // Hidden and unmanaged until names arrive, so the sheet reserves no space for an empty
        // chip row.
        ChipGroup recent = new ChipGroup();
        recent.setVisible(false);
        recent.setManaged(false);
        // Picking a chip copies the name into the text field; a null selection leaves the field as
        // it is.
        recent.valueProperty().addListener((o, a, b) -> {
            if (b != null) {
                who.setText(b);
            }
        });
        // The failure handler does nothing, so on error the chips simply stay hidden.
        Fx.then(App.api().debtSummary(), s -> {
            if (s == null || s.people.isEmpty()) {
                return;
            }
            List<String> names = new ArrayList<>();
            for (DebtSummary.Person p : s.people) {
                // Up to six non-null names are taken in the summary's order.
                if (p.counterparty != null && names.size() < 6) {
                    names.add(p.counterparty);
                }
            }
            recent.setItems(names, n -> n, n -> personAvatar(n, 18));
            recent.setVisible(true);
            recent.setManaged(true);
        }, e -> { });

        TextField amount = amountField("0");
        amount.getStyleClass().add("big-amount");
        if (amountText != null) {
            amount.setText(amountText);
        }
        // With multiple currencies the picker follows the amount and its value is sent; otherwise
        // the main currency symbol is shown and currency is sent as null.
        boolean multi = Currencies.supported();
        CurrencyPicker cur = new CurrencyPicker(currency != null ? currency : Currencies.lastUsed());
        Label sym = label(Money.symbol(), "big-currency");
        HBox amountRow = multi
                ? row(12, amount, cur)
                : row(10, sym, amount);
        HBox.setHgrow(amount, Priority.ALWAYS);

        DatePicker opened = datePicker(LocalDate.now());
        opened.getStyleClass().add("input");
        opened.setMaxWidth(Double.MAX_VALUE);
        // The due date defaults to one month after today.
        DatePicker due = datePicker(LocalDate.now().plusMonths(1));
        due.getStyleClass().add("input");
        due.setMaxWidth(Double.MAX_VALUE);
        // An explicit switch for debts without a deadline hides the due date row.
        Switch noDeadline = new Switch(I18n.t("debt.noDeadline"),
                I18n.t("debt.noDeadlineHint"), false);
        VBox dueRow = formRow(I18n.t("debt.dueDate"), due);
        // Hiding and unmanaging the due row removes its space from the layout, unlike the details
        // sheet, which only disables the picker.
        noDeadline.selectedProperty().addListener((o, a, b) -> {
            dueRow.setVisible(!b);
            dueRow.setManaged(!b);
        });
        TextField note = field(I18n.t("debt.notePrompt"));

        Switch wallet = new Switch(I18n.t("debt.affectsWallet"), "", true);
        // Rebuilt whenever the wallet switch, direction or currency changes, and run once right
        // away so the hint starts filled; lent debts use the "money goes out" text, borrowed ones
        // "money comes in".
        Runnable walletHint = () -> {
            String c = multi ? cur.get() : Money.currency();
            wallet.setHint(wallet.isOn()
                    ? I18n.t(java.util.Objects.equals(dir.get(), "lent")
                            ? "debt.walletOut" : "debt.walletIn", c)
                    : I18n.t("debt.walletOff"));
        };
        wallet.selectedProperty().addListener((o, a, b) -> walletHint.run());
        dir.valueProperty().addListener((o, a, b) -> walletHint.run());
        if (multi) {
            cur.valueProperty().addListener((o, a, b) -> walletHint.run());
        }
        walletHint.run();

        Label personLabel = label("", "form-label");
        // The person prompt flips with the direction, asking who borrowed or who lent, and is set
        // once initially.
        Runnable personText = () -> personLabel.setText(I18n.t(
                java.util.Objects.equals(dir.get(), "lent") ? "debt.whoBorrowed" : "debt.whoLent"));
        dir.valueProperty().addListener((o, a, b) -> personText.run());
        personText.run();

        Button save = primary(I18n.t("debt.create"));
        save.setDefaultButton(true);
        save.getStyleClass().add("btn-lg");
        Button cancel = ghost(I18n.t("common.cancel"));
        cancel.setOnAction(e -> App.closeSheet());

        save.setOnAction(e -> {
            // Checks run in order: name, then amount, then dates, focusing the first failing field
            // where there is one.
            double v = Money.parse(amount.getText());
            if (who.getText().isBlank()) {
                App.toastError(I18n.t("debt.errPerson"));
                who.requestFocus();
                return;
            }
            if (Double.isNaN(v) || v <= 0) {
                App.toastError(I18n.t("common.errAmount"));
                amount.requestFocus();
                return;
            }
            LocalDate openedOn = opened.getValue() == null ? LocalDate.now() : opened.getValue();
            // The due date is null when the switch is on or the picker is empty, and a null due
            // date skips the date-order check.
            LocalDate dueOn = noDeadline.isOn() ? null : due.getValue();
            // A due date before the opening date is rejected, for example a debt opened today with
            // a due date of yesterday.
            if (dueOn != null && dueOn.isBefore(openedOn)) {
                App.toastError(I18n.t("debt.errDue"));
                return;
            }
            // Null values are passed for an unselected currency and a missing due date.
            Map<String, Object> body = body(
                    "direction", dir.get(),
                    "counterparty", who.getText().trim(),
                    "amount", v,
                    "currency", multi ? cur.get() : null,
                    "opened_on", openedOn.toString(),
                    "due_date", dueOn == null ? null : dueOn.toString(),
                    "note", note.getText().trim(),
                    "affects_wallet", wallet.isOn());
            // Disabled while creating, and re-enabled by the failure callback so the user can
            // retry.
            save.setDisable(true);
            Fx.then(App.api().createDebt(body), nd -> {
                // The chosen currency is remembered only after a successful create.
                if (multi) {
                    Currencies.setLastUsed(cur.get());
                }
                App.closeSheet();
                App.toast(I18n.t(java.util.Objects.equals(dir.get(), "lent")
                        ? "debt.createdLent" : "debt.createdBorrowed", who.getText().trim()));
                App.refreshCurrent();
            }, x -> save.setDisable(false));
        });

        // Switching to another entry type reopens the quick-add flow with the typed amount and
        // selected currency.
        mode.valueProperty().addListener((o, a, b) -> {
            if (!"debt".equals(b)) {
                QuickAddSheet.openAs(b, amount.getText(), multi ? cur.get() : null);
            }
        });

        VBox personBox = new VBox(6, personLabel, who, recent);

        VBox sheet = new VBox(16,
                row(10, label(I18n.t("debt.new"), "sheet-title"), spacer(),
                        NotificationCenter.closeButton()),
                mode, dir, amountRow, personBox,
                cols(12, formRow(I18n.t("debt.openedOn"), opened), dueRow).breakpoint(300),
                noDeadline,
                formRow(I18n.t("qa.note"), note),
                wallet,
                row(10, spacer(), cancel, save));
        sheet.setAlignment(Pos.TOP_LEFT);
        App.showSheet(sheet);
        // When an amount was passed in, focus goes to the name field, since the amount is already
        // filled; otherwise the amount field gets focus.
        Platform.runLater(() -> (amountText != null && !amountText.isBlank()
                ? who : amount).requestFocus());
    }
}
