/*
 * Shows savings plans as a scrollable wrap of cards under a one-line summary, and opens sheets to
 * add or withdraw money and to create, edit or delete a plan. refresh fetches the full plan list
 * and hands it to render, which throws away the old cards and rebuilds grid and summary from
 * scratch. Each card's buttons open contributeSheet or openEditor; every successful API call from
 * a sheet closes it, shows a toast and asks the app to refresh the current view. Only grid and
 * summary persist between renders; each sheet builds fresh controls every time it opens.
 */
package uz.efunds.ui;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import uz.efunds.App;
import uz.efunds.Currencies;
import uz.efunds.I18n;
import uz.efunds.api.ApiClient;
import uz.efunds.model.Plan;

/** Sinking funds — see what you're saving toward, and when. */
public class PlansView implements View {
    /**
     * Holds either one placeholder node (loading text or the empty-state card) or one card per
     * plan, in list order.
     */
    private final FlowPane grid = Ui.fitFlow(new FlowPane(18, 18));
    private final Label summary = Ui.label("", "muted");
    private final VBox page;
    private final ScrollPane scroll;

    /**
     * The layout is built once; the grid starts with a loading placeholder that the first render
     * replaces. The add button passes null to openEditor, which means create rather than edit.
     */
    public PlansView() {
        Button add = Ui.primary(I18n.t("plans.new"));
        add.setGraphic(Ui.icon("M19 13h-6v6h-2v-6H5v-2h6V5h2v6h6v2z", 14, "icon-dark"));
        add.setOnAction(e -> openEditor(null));
        page = Ui.page(Ui.row(12, summary, Ui.spacer(), add), grid);
        scroll = Ui.scroll(page);
        grid.getChildren().add(Ui.empty(I18n.t("common.loading")));
    }

    @Override
    public Node root() {
        return scroll;
    }

    @Override
    public void refresh() {
        // The fetch result reaches render only through the Fx.then callback, so the old cards stay
        // visible until the new list arrives.
        Fx.then(App.api().plans(), this::render);
    }

    private void render(List<Plan> plans) {
        grid.getChildren().clear();
        // A null list is handled exactly like an empty one.
        if (plans == null || plans.isEmpty()) {
            summary.setText("");
            VBox empty = Ui.card(Ui.label(I18n.t("plans.emptyTitle"), "card-title"),
                    Ui.wrapLabel(I18n.t("plans.emptyBody"), "muted"));
            empty.setMaxWidth(520);
            grid.getChildren().add(empty);
            return;
        }
        // Totals of non-cancelled plans are shown only when they all share
        // one currency; otherwise the summary is just the plan count.
        double saved = 0, target = 0;
        // Currencies go through cur(p), so a plan with no currency counts as the default currency.
        // Example: A active USD 100/500, B done USD 200/200, C cancelled EUR: saved 300, target
        // 700, currencies {USD}, and the summary shows the count of 3 followed by 300 of 700. The
        // count includes cancelled plans; if every plan is cancelled, the set is empty and only
        // the count is shown.
        Set<String> curs = new HashSet<>();
        for (Plan p : plans) {
            if (!"cancelled".equals(p.status)) {
                saved += p.savedAmount;
                target += p.targetAmount;
                curs.add(cur(p));
            }
        }
        String cur = curs.size() == 1 ? curs.iterator().next() : null;
        summary.setText(cur == null
                ? Money.plural("plans.count", plans.size())
                : Money.plural("plans.count", plans.size()) + " · "
                        + I18n.t("plans.savedOf", Money.fmt(saved, cur), Money.fmt(target, cur)));
        for (Plan p : plans)
            grid.getChildren().add(card(p));
    }

    /**
     * Falls back to the app-wide currency when the plan has none; every amount on a card and in
     * its sheets uses this.
     */
    private static String cur(Plan p) {
        return p.currency == null ? Money.currency() : p.currency;
    }

    /**
     * Builds one card: badge row, title, saved/target amounts with percentage, progress bar, date
     * facts, optional advice box and the money buttons.
     */
    private Node card(Plan p) {
        String cur = cur(p);
        Label kindBadge = Ui.badge(I18n.key("plankind.", p.kind), "badge-muted");
        kindBadge.setGraphic(IconSet.view(IconSet.forPlanKind(p.kind), 16));
        kindBadge.setGraphicTextGap(5);
        HBox top = Ui.row(8, kindBadge);
        if (p.necessity != null)
            top.getChildren().add(Ui.badge(I18n.key("nec.", p.necessity), "tag", "tag-" + p.necessity));
        top.getChildren().add(Ui.spacer());
        // Status badges take precedence: done, then cancelled, and only otherwise the forecast's
        // on-track or behind badge.
        if ("done".equals(p.status))
            top.getChildren().add(Ui.badge(I18n.t("status.done"), "badge-good"));
        else if ("cancelled".equals(p.status))
            top.getChildren().add(Ui.badge(I18n.t("status.cancelled"), "badge-muted"));
        else if (p.forecast != null)
            top.getChildren()
                    .add(p.forecast.onTrack ? Ui.badge(I18n.t("plans.onTrack"), "badge-good")
                            : Ui.badge(I18n.t("plans.behind"), "badge-warning"));
        Button edit = Ui.iconButton("M3 17.25V21h3.75L17.81 9.94l-3.75-3.75L3 17.25zM20.71 7.04c.39-.39.39-1.02 0-1.41l-2.34-2.34c-.39-.39-1.02-.39-1.41 0l-1.83 1.83 3.75 3.75 1.83-1.83z",
                I18n.t("common.edit"));
        edit.getStyleClass().add("btn-icon-sm");
        edit.setOnAction(e -> openEditor(p));
        top.getChildren().add(edit);

        Label title = Ui.wrapLabel(p.title, "plan-title");
        HBox amounts = Ui.row(6, Ui.label(Money.fmt(p.savedAmount, cur), "plan-saved"),
                Ui.label(I18n.t("plans.of", Money.fmt(p.targetAmount, cur)), "muted"), Ui.spacer(),
                Ui.label(Money.pct(p.progress), "plan-pct"));
        // The warning fill needs a forecast that is not on track and a status other than done, so
        // a cancelled plan that is behind still shows it.
        Node bar = Ui.bar(p.progress, p.forecast != null && !p.forecast.onTrack && !"done".equals(p.status)
                ? "fill-warning" : "fill-accent");

        GridPane facts = new GridPane();
        facts.setHgap(18);
        facts.setVgap(4);
        // col advances only when a fact is added, so present facts pack left with no empty cells;
        // the last fact needs no increment.
        int col = 0;
        if (p.dueDate != null)
            facts.add(fact(I18n.t("plans.due"), Money.day(p.dueDate)), col++, 0);
        if (p.forecast != null && p.forecast.etaDate != null)
            facts.add(fact(I18n.t("plans.eta"), Money.day(p.forecast.etaDate)), col++, 0);
        if (p.forecast != null && p.forecast.monthlyNeeded != null)
            facts.add(fact(I18n.t("plans.neededMo"), Money.fmt(p.forecast.monthlyNeeded.doubleValue(), cur)), col, 0);

        VBox c = Ui.card(top, title, amounts, bar, facts);
        // The advice box is added only for non-blank advice text, below the facts.
        if (p.forecast != null && p.forecast.advice != null && !p.forecast.advice.isBlank()) {
            HBox advice = Ui.row(8,
                    Ui.icon("M9 21c0 .55.45 1 1 1h4c.55 0 1-.45 1-1v-1H9v1zm3-19C8.14 2 5 5.14 5 9c0 2.38 1.19 4.47 3 5.74V17c0 .55.45 1 1 1h6c.55 0 1-.45 1-1v-2.26c1.81-1.27 3-3.36 3-5.74 0-3.86-3.14-7-7-7z",
                            14, "icon-accent"),
                    Ui.wrapLabel(p.forecast.advice, "advice"));
            advice.setAlignment(Pos.TOP_LEFT);
            advice.getStyleClass().add("advice-box");
            c.getChildren().add(advice);
        }
        Button addMoney = Ui.primary(I18n.t("plans.addMoney"));
        addMoney.setOnAction(e -> contribute(p));
        Button withdraw = Ui.ghost(I18n.t("plans.withdraw"));
        // Withdrawal reuses the deposit sheet with the withdraw flag set.
        withdraw.setOnAction(e -> contributeSheet(p, true));
        // Withdrawal stays available for any status; deposits need an
        // active (or unset) status.
        if (!"active".equals(p.status) && p.status != null)
            addMoney.setDisable(true);
        c.getChildren().add(Ui.row(8, addMoney, withdraw));
        c.getStyleClass().add("plan-card");
        c.setPrefWidth(340);
        c.setMinWidth(300);
        c.setMaxWidth(420);
        return c;
    }

    private VBox fact(String k, String v) {
        return new VBox(1, Ui.label(k, "stat-label"), Ui.label(v, "fact-value"));
    }

    /** Put money aside toward this plan. */
    private void contribute(Plan p) {
        contributeSheet(p, false);
    }

    /**
     * One sheet serves both directions; a withdrawal is sent to the same contribute call as a
     * negative amount.
     */
    private void contributeSheet(Plan p, boolean withdraw) {
        String cur = cur(p);
        TextField amount = Ui.amountField("0");
        amount.getStyleClass().add("big-amount");
        // Clamped at zero so an overfunded plan shows nothing left to go instead of a negative
        // amount.
        double remaining = Math.max(0, p.targetAmount - p.savedAmount);
        // Pre-fill the monthly need, capped at what remains, when saving
        // (not withdrawing) and a forecast provides it.
        if (!withdraw && p.forecast != null && p.forecast.monthlyNeeded != null && p.forecast.monthlyNeeded > 0)
            amount.setText(Money.plain(Math.min(remaining, p.forecast.monthlyNeeded.doubleValue()), cur));
        HBox row = Ui.row(10, Ui.label(Money.symbol(cur), "big-currency"), amount);
        HBox.setHgrow(amount, Priority.ALWAYS);
        Button ok = Ui.primary(I18n.t(withdraw ? "plans.withdraw" : "plans.addToPlan"));
        ok.setDefaultButton(true);
        Button cancel = Ui.ghost(I18n.t("common.cancel"));
        cancel.setOnAction(e -> App.closeSheet());
        ok.setOnAction(e -> {
            double v = Money.parse(amount.getText());
            // Rejects unparsable (NaN) and non-positive input before any call; a withdrawal is not
            // checked against the saved amount here.
            if (Double.isNaN(v) || v <= 0) {
                App.toastError(I18n.t("common.errAmount"));
                return;
            }
            // The sign carries the direction, so the server receives -v for a withdrawal and v for
            // a deposit.
            Fx.then(App.api().contribute(p.id, withdraw ? -v : v), np -> {
                App.closeSheet();
                App.toast(I18n.t(withdraw ? "plans.withdrawn" : "plans.added", p.title));
                App.refreshCurrent();
            });
        });
        VBox sheet = new VBox(18,
                Ui.row(8, Ui.wrapLabel(I18n.t(withdraw ? "plans.withdrawTitle" : "plans.addTitle", p.title), "sheet-title"),
                        Ui.spacer(), NotificationCenter.closeButton()),
                Ui.label(I18n.t("plans.savedToGo", Money.fmt(p.savedAmount, cur), Money.fmt(remaining, cur)), "muted"),
                row, Ui.row(10, Ui.spacer(), cancel, ok));
        App.showSheet(sheet);
        // Deferred so focus is requested after the sheet has been shown.
        Platform.runLater(amount::requestFocus);
    }

    /**
     * The goal-amount + currency-picker pair. Only used when
     * {@link Currencies#supported()} is true.
     */
    private static Node targetRow(TextField target, CurrencyPicker currency) {
        // Lets the amount field take all width the currency picker leaves free.
        HBox.setHgrow(target, Priority.ALWAYS);
        HBox h = Ui.row(8, target, currency);
        h.setMaxWidth(Double.MAX_VALUE);
        return h;
    }

    /**
     * A null plan opens a blank create form; a plan pre-fills the fields and adds the delete
     * button and the status selector.
     */
    private void openEditor(Plan p) {
        boolean edit = p != null;
        TextField title = Ui.field(I18n.t("plans.titlePrompt"));
        Ui.ChipGroup kind = new Ui.ChipGroup(List.of("goal", "purchase", "investment", "reserve"),
                v -> I18n.key("plankind.", v));
        Ui.Segmented necessity = new Ui.Segmented(new String[] { "essential", "optional", "avoidable" },
                new String[] { I18n.t("nec.essential"), I18n.t("nec.optional"), I18n.t("nec.avoidable") });
        TextField target = Ui.amountField("0");
        // A per-plan currency choice is offered only when multiple
        // currencies are supported.
        boolean multi = Currencies.supported();
        CurrencyPicker currency = new CurrencyPicker(edit ? cur(p) : Money.currency());
        DatePicker due = Ui.datePicker(null);
        due.setPromptText(I18n.t("common.optional"));
        due.getStyleClass().add("input");
        due.setMaxWidth(Double.MAX_VALUE);
        TextField note = Ui.field(I18n.t("plans.notePrompt"));
        Ui.Segmented status = new Ui.Segmented(new String[] { "active", "done", "cancelled" },
                new String[] { I18n.t("status.active"), I18n.t("status.done"), I18n.t("status.cancelled") });
        // Defaults are set before edit values, so a new plan starts as goal/optional and an edited
        // plan with no necessity keeps optional.
        kind.select("goal");
        necessity.select("optional");
        if (edit) {
            title.setText(p.title);
            kind.select(p.kind);
            if (p.necessity != null)
                necessity.select(p.necessity);
            target.setText(Money.plain(p.targetAmount, cur(p)));
            due.setValue(Money.date(p.dueDate));
            note.setText(p.note == null ? "" : p.note);
            if (p.status != null)
                status.select(p.status);
        }
        Button save = Ui.primary(I18n.t(edit ? "common.save" : "plans.create"));
        save.setDefaultButton(true);
        Button cancel = Ui.ghost(I18n.t("common.cancel"));
        cancel.setOnAction(e -> App.closeSheet());
        HBox buttons = Ui.row(10);
        if (edit) {
            Button del = Ui.danger(I18n.t("common.delete"));
            del.setOnAction(e -> {
                // Delete takes two clicks: the first stores a marker in the button's user data and
                // relabels it, and only a click with the marker set sends the delete. The marker
                // lasts as long as this sheet.
                if (!"confirm".equals(del.getUserData())) {
                    del.setUserData("confirm");
                    del.setText(I18n.t("common.confirmDelete"));
                    return;
                }
                Fx.then(App.api().deletePlan(p.id), v -> {
                    App.closeSheet();
                    App.toast(I18n.t("plans.deleted"));
                    App.refreshCurrent();
                });
            });
            buttons.getChildren().add(del);
        }
        buttons.getChildren().addAll(Ui.spacer(), cancel, save);

        save.setOnAction(e -> {
            // Title is checked before amount, so a blank title is reported even when the amount is
            // also invalid.
            double t = Money.parse(target.getText());
            if (title.getText().isBlank()) {
                App.toastError(I18n.t("plans.errTitle"));
                return;
            }
            if (Double.isNaN(t) || t <= 0) {
                App.toastError(I18n.t("plans.errTarget"));
                return;
            }
            LocalDate d = due.getValue();
            // An unselected kind falls back to goal, title and note are trimmed, and the due date
            // is sent as ISO text from LocalDate.toString or as null.
            Map<String, Object> body = ApiClient.body("title", title.getText().trim(), "kind",
                    kind.get() == null ? "goal" : kind.get(), "necessity", necessity.get(), "target_amount", t,
                    "currency", multi ? currency.get() : null, "due_date", d == null ? null : d.toString(), "note",
                    note.getText().trim());
            // Status goes only into updates; create requests carry none.
            if (edit)
                body.put("status", status.get());
            // Create and update share one success path, differing only in the toast text.
            Fx.then(edit ? App.api().updatePlan(p.id, body) : App.api().createPlan(body), np -> {
                App.closeSheet();
                App.toast(I18n.t(edit ? "plans.saved" : "plans.created"));
                App.refreshCurrent();
            });
        });

        VBox sheet = new VBox(16,
                Ui.row(8, Ui.label(I18n.t(edit ? "plans.editTitle" : "plans.new"), "sheet-title"), Ui.spacer(),
                        NotificationCenter.closeButton()),
                Ui.formRow(I18n.t("plans.title"), title), Ui.formRow(I18n.t("plans.kind"), kind),
                Ui.formRow(I18n.t("plans.necessity"), necessity),
                Ui.cols(12,
                        multi ? Ui.formRow(I18n.t("plans.targetMulti"), targetRow(target, currency))
                                : Ui.formRow(I18n.t("plans.target", Money.symbol()), target),
                        Ui.formRow(I18n.t("plans.dueDate"), due)).breakpoint(300),
                Ui.formRow(I18n.t("qa.note"), note));
        // The status row is added only when editing, matching the body field sent on save.
        if (edit)
            sheet.getChildren().add(Ui.formRow(I18n.t("plans.status"), status));
        sheet.getChildren().add(buttons);
        App.showSheet(sheet);
    }
}
