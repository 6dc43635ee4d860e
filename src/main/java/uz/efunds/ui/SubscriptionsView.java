/*
 * Builds the JavaFX screen for recurring expenses and the sheets for logging, creating and editing
 * them. The constructor lays out fixed containers: a hero header, a suggestions area, and flows
 * for active and paused items. refresh starts two asynchronous API calls. Their results fill those
 * containers through render and renderSuggestions, which clear and rebuild them on every call.
 * Card buttons and the add button open openLog or openEditor. These send changes to the API and on
 * success call App.refreshCurrent.
 */
package uz.efunds.ui;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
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
import uz.efunds.Prefs;
import uz.efunds.api.ApiClient;
import uz.efunds.model.Recurring;

/**
 * Recurring expenses: detected subscription suggestions, money-aware cards with
 * a per-card cost trend, "log now", and the add / edit sheet.
 */
public class SubscriptionsView implements View {

    /**
     * Filled by render with the title, cost line and count line; setAll replaces the old children
     * on each render.
     */
    private final VBox header = new VBox(6);
    /**
     * Cleared and rebuilt by renderSuggestions, and left empty when there are no visible
     * suggestions or the request fails.
     */
    private final VBox suggestions = new VBox(12);
    /**
     * Holds the active cards. It shows the loading placeholder until the first render, and the
     * empty hint when nothing is active.
     */
    private final FlowPane active = Ui.fitFlow(new FlowPane(18, 18));
    /**
     * Section wrapper around the paused flow. render hides it and takes it out of layout when
     * nothing is paused.
     */
    private final VBox pausedBox = new VBox(12);
    private final FlowPane paused = Ui.fitFlow(new FlowPane(18, 18));
    private final ScrollPane scroll;

    /**
     * Builds layout only. No data is loaded until refresh runs.
     */
    public SubscriptionsView() {
        Button add = Ui.primary(I18n.t("rec.new"));
        add.setGraphic(Ui.icon("M19 13h-6v6h-2v-6H5v-2h6V5h2v6h6v2z", 14, "icon-dark"));
        // Null item and null prefill open the editor in create mode.
        add.setOnAction(e -> openEditor(null, null));

        // wrapping hero row holding the headline recurring cost and the add button
        Node top = Ui.wrapRow(Ui.WRAP_BELOW, 16, IconSet.tile(IconSet.RECURRING, 52), header, Ui.spacer(), add);
        VBox headCard = Ui.card(top);
        headCard.getStyleClass().add("hero-card");

        // The section title and flow are added once here. Later renders only change the flow's
        // children and the box's visibility.
        pausedBox.getChildren().addAll(Ui.label(I18n.t("rec.paused"), "section-title"), paused);

        VBox page = Ui.page(headCard, suggestions,
            new VBox(12, Ui.label(I18n.t("rec.active"), "section-title"), active),
            pausedBox);
        scroll = Ui.scroll(page);
        // Placeholder that the first render removes when it clears the active flow.
        active.getChildren().add(Ui.empty(I18n.t("common.loading")));
    }

    @Override public Node root() { return scroll; }

    @Override public void refresh() {
        // The list and the suggestions are requested independently, so either may render first.
        // Only the suggestions call has a failure handler, which empties the suggestions section.
        Fx.then(App.api().recurring(), this::render);
        Fx.then(App.api().recurringSuggestions(), this::renderSuggestions, ex -> suggestions.getChildren().clear());
    }

    /* ---- presentation helpers ---- */

    /** The category's icon, else the payee's icon, else the recurring mark. */
    static String icon(Recurring r) {
        // Category and payee both go through forCategory. A key starting with "wallet|" counts as
        // no specific match and falls through, so an item whose category and payee both miss gets
        // the recurring mark.
        if (r.category != null && !r.category.isBlank()) {
            String k = IconSet.forCategory(r.category);
            if (!k.startsWith("wallet|")) return k;
        }
        if (r.payee != null) {
            String k = IconSet.forCategory(r.payee);
            if (!k.startsWith("wallet|")) return k;
        }
        return IconSet.RECURRING;
    }

    /** The cadence phrase, e.g. "monthly" or "every 45 days". */
    static String periodText(Recurring r) {
        // Custom cadence with no interval uses 30 days. A missing period is treated as monthly.
        // Otherwise the key is "rec.per." plus the period, e.g. "rec.per.yearly".
        if ("custom".equals(r.period))
            return Money.plural("rec.everyDays", r.intervalDays == null ? 30 : r.intervalDays);
        return I18n.key("rec.per.", r.period == null ? "monthly" : r.period);
    }

    /**
     * Totals and the count cover only active items. Paused items are rendered but never summed.
     */
    private void render(List<Recurring> list) {
        active.getChildren().clear();
        paused.getChildren().clear();
        double month = 0, year = 0, paid = 0;
        int n = 0;
        List<Recurring> on = new ArrayList<>(), off = new ArrayList<>();
        // A null list is treated as empty, which leads to the "none yet" header and the empty hint
        // below.
        if (list != null) for (Recurring r : list) (r.active ? on : off).add(r);
        // Sorts nextDate as text, which is chronological for ISO yyyy-MM-dd strings. Missing dates
        // become "9999" so they sort last.
        on.sort(Comparator.comparing(r -> r.nextDate == null ? "9999" : r.nextDate));
        for (Recurring r : on) {
            n++;
            // Null main-currency figures add nothing. Two active items with monthly costs 10 and
            // null give month = 10 while n = 2.
            if (r.monthlyCostMain != null) month += r.monthlyCostMain;
            if (r.yearlyCostMain != null) year += r.yearlyCostMain;
            if (r.paidTotalMain != null) paid += r.paidTotalMain;
            active.getChildren().add(card(r));
        }
        for (Recurring r : off) paused.getChildren().add(card(r));
        // Both visibility and managed are set. Hiding alone would still reserve the section's
        // space in the page.
        pausedBox.setVisible(!off.isEmpty());
        pausedBox.setManaged(!off.isEmpty());

        // The headline is built from the sums of active items only.
        Label big = Ui.label(I18n.t("rec.costLine", Money.fmt(month), Money.fmt(year)), "rec-hero");
        big.setWrapText(true);
        header.getChildren().setAll(
            Ui.label(I18n.t("rec.costTitle"), "hero-label"),
            big,
            Ui.label(n == 0 ? I18n.t("rec.noneYet")
                    : Money.plural("rec.activeCount", n) + " · " + I18n.t("rec.paidSoFar", Money.fmt(paid)),
                "muted"));
        HBox.setHgrow(header, Priority.ALWAYS);

        // The hint is added after the flow was cleared, so it appears only when no active card
        // exists.
        if (on.isEmpty()) {
            VBox hint = Ui.card(Ui.label(I18n.t("rec.emptyTitle"), "card-title"),
                Ui.wrapLabel(I18n.t("rec.emptyBody"), "muted"));
            hint.setMaxWidth(520);
            active.getChildren().add(hint);
        }
    }

    /**
     * Builds one card. Paused items get a disabled log button and reduced opacity, and their pause
     * button reads "resume".
     */
    private Node card(Recurring r) {
        // Items without a next date get a dash badge; the others are colored by dueBadge.
        Label when = r.nextDate == null ? Ui.badge("—", "badge-muted") : dueBadge(r);
        Button edit = Ui.iconButton("M3 17.25V21h3.75L17.81 9.94l-3.75-3.75L3 17.25zM20.71 7.04c.39-.39.39-1.02 0-1.41l-2.34-2.34c-.39-.39-1.02-.39-1.41 0l-1.83 1.83 3.75 3.75 1.83-1.83z",
            I18n.t("common.edit"));
        edit.getStyleClass().add("btn-icon-sm");
        edit.setOnAction(e -> openEditor(r, null));

        // The payee is the subtitle only when it differs, ignoring case, from the display name.
        // Otherwise the localized category is used, else an empty string.
        String sub = r.payee != null && !r.payee.equalsIgnoreCase(r.displayName()) ? r.payee
            : r.category != null ? I18n.cat(r.category) : "";
        VBox who = new VBox(2, Ui.label(r.displayName(), "plan-title"), Ui.label(sub, "muted-small"));
        who.setMinWidth(0);
        HBox.setHgrow(who, Priority.ALWAYS);
        HBox top = Ui.row(12, IconSet.tile(icon(r), 44), who, when, edit);

        HBox price = Ui.row(6, Ui.label(Money.fmt(r.amount, r.currency), "plan-saved"),
            Ui.label("/ " + periodText(r), "muted"));

        VBox body = new VBox(12, top, price);
        // The approximate main-currency line is added only for monthly items in a non-main
        // currency that have a monthly main figure.
        if (!Money.isMain(r.currency) && r.monthlyCostMain != null && "monthly".equals(r.period))
            body.getChildren().add(Ui.label("≈ " + Money.fmt(r.monthlyCostMain), "muted-small"));

        GridPane facts = new GridPane();
        facts.setHgap(18);
        facts.add(fact(I18n.t("rec.monthly"), r.monthlyCostMain == null ? "—" : Money.fmt(r.monthlyCostMain)), 0, 0);
        facts.add(fact(I18n.t("rec.yearly"), r.yearlyCostMain == null ? "—" : Money.fmt(r.yearlyCostMain)), 1, 0);
        // The label is pluralized by the paid count and the value is the total paid in main
        // currency, or a dash.
        facts.add(fact(Money.plural("rec.paidTimes", r.paidCount),
            r.paidTotalMain == null ? "—" : Money.fmt(r.paidTotalMain)), 2, 0);
        body.getChildren().add(facts);

        // cost trend — the per-card price history as a sparkline, oldest charge on the left
        if (r.history != null && r.history.size() >= 2) {
            List<Recurring.Paid> h = new ArrayList<>(r.history);
            // Sorting a copy keeps r.history untouched. Null dates become "" and sort first.
            h.sort(Comparator.comparing(p -> p.date == null ? "" : p.date));
            // Keeps only the newest 24 charges: with 30 charges, subList(6, 30) remains.
            if (h.size() > 24) h = h.subList(h.size() - 24, h.size());
            double[] v = new double[h.size()];
            for (int i = 0; i < v.length; i++) v[i] = h.get(i).amount;
            // The range label uses the first and last dates of the trimmed list, not the full
            // history.
            Label range = Ui.label(Money.day(h.get(0).date) + " – " + Money.day(h.get(h.size() - 1).date), "muted-small");
            body.getChildren().add(Ui.row(12, Charts.sparkline(v, 150, 30, "#22D3EE"), range));
        }

        HBox flags = Ui.row(6);
        if (r.autoLog) flags.getChildren().add(Ui.badge(I18n.t("rec.autoLogOn"), "badge-accent"));
        // The remind badge is suppressed when auto-log is on, so at most one of the two shows.
        if (r.remind && !r.autoLog) flags.getChildren().add(Ui.badge(I18n.t("rec.remindOn"), "badge-muted"));
        if (r.necessity != null)
            flags.getChildren().add(Ui.badge(I18n.key("nec.", r.necessity), "tag", "tag-" + r.necessity));
        if (!flags.getChildren().isEmpty()) body.getChildren().add(flags);

        Button log = Ui.primary(I18n.t("rec.logNow"));
        log.setOnAction(e -> openLog(r));
        Button pause = Ui.ghost(I18n.t(r.active ? "rec.pause" : "rec.resume"));
        // Sends the opposite of the current flag. The toast uses r.active from this card's
        // captured object, so pausing an active item shows the paused message.
        pause.setOnAction(e -> Fx.then(App.api().updateRecurring(r.id,
                ApiClient.body("active", !r.active)), x -> {
            App.toast(I18n.t(r.active ? "rec.pausedToast" : "rec.resumedToast", r.displayName()));
            App.refreshCurrent();
        }));
        // A paused item cannot be logged from its card.
        if (!r.active) log.setDisable(true);
        body.getChildren().add(Ui.row(8, log, pause));

        VBox c = Ui.card(body);
        c.getStyleClass().addAll("plan-card", "rec-card");
        if (!r.active) c.setOpacity(0.7);
        // Width bounds keep each card between 320 and 440 wide as the flow wraps.
        c.setPrefWidth(360);
        c.setMinWidth(320);
        c.setMaxWidth(440);
        return c;
    }

    /**
     * Uses the server's daysLeft when present, else days from today to nextDate. An unparsable
     * date gives 99, a muted badge. For example, -2 is bad, 0 to 3 is warning, and 4 is muted.
     */
    private static Label dueBadge(Recurring r) {
        LocalDate d = Money.date(r.nextDate);
        long left = r.daysLeft != null ? r.daysLeft
            : (d == null ? 99 : ChronoUnit.DAYS.between(LocalDate.now(), d));
        // The badge text comes from Money.relative and is independent of the computed day count,
        // which only picks the style.
        String text = Money.relative(r.nextDate);
        return Ui.badge(I18n.capFirst(text), left < 0 ? "badge-bad" : left <= 3 ? "badge-warning" : "badge-muted");
    }

    private VBox fact(String k, String v) {
        return new VBox(1, Ui.label(k, "stat-label"), Ui.label(v, "fact-value"));
    }

    // ---- detected subscriptions ----
    private void renderSuggestions(List<Recurring> list) {
        // Cleared first so a repeated refresh never stacks old suggestion cards.
        suggestions.getChildren().clear();
        if (list == null || list.isEmpty()) return;
        // Dismissals are stored per account email, with null passed when no user is known.
        String acc = App.user() == null ? null : App.user().email;
        Set<String> dismissed = Prefs.dismissedSuggestions(acc);
        FlowPane flow = Ui.fitFlow(new FlowPane(14, 14));
        for (Recurring s : list) {
            // payeeKey is preferred over payee. A suggestion whose key is null is never filtered
            // out.
            String key = s.payeeKey != null ? s.payeeKey : s.payee;
            if (key != null && dismissed.contains(key)) continue;
            VBox who = new VBox(2, Ui.label(s.displayName(), "row-title"),
                Ui.label(Money.fmt(s.amount, s.currency) + " / " + periodText(s), "row-sub"));
            HBox.setHgrow(who, Priority.ALWAYS);
            String why = Money.plural("rec.seenTimes", s.occurrences)
                + (s.confidence == null ? "" : " · " + I18n.t("rec.confidence", Money.pct(s.confidence)))
                + (s.nextDate == null ? "" : " · " + I18n.t("rec.nextOn", Money.day(s.nextDate)));
            Button track = Ui.primary(I18n.t("rec.track"));
            Button dismiss = Ui.ghost(I18n.t("rec.dismiss"));
            VBox c = new VBox(10, Ui.row(12, IconSet.tile(icon(s), 40), who), Ui.wrapLabel(why, "muted-small"), Ui.row(8, track, dismiss));
            c.getStyleClass().addAll("card", "suggestion-card");
            c.setPrefWidth(320);
            // Tracking creates the item with reminders on and auto-log off. The button stays
            // disabled during the request and is re-enabled only on failure.
            track.setOnAction(e -> {
                track.setDisable(true);
                Map<String, Object> body = ApiClient.body("name", s.displayName(), "payee", s.payee,
                    "amount", s.amount, "currency", s.currency, "period", s.period,
                    "interval_days", s.intervalDays, "next_date", s.nextDate, "category", s.category,
                    "necessity", s.necessity, "remind", true, "auto_log", false);
                Fx.then(App.api().createRecurring(body), r -> {
                    App.toast(I18n.t("rec.tracked", s.displayName()));
                    App.refreshCurrent();
                }, x -> track.setDisable(false));
            });
            // Dismissing stores the key, then removes the card locally without refetching.
            // Removing the last card also clears the title and subtitle.
            dismiss.setOnAction(e -> {
                Prefs.dismissSuggestion(acc, key);
                flow.getChildren().remove(c);
                if (flow.getChildren().isEmpty()) suggestions.getChildren().clear();
            });
            flow.getChildren().add(c);
        }
        // When every suggestion was dismissed, no title is shown at all.
        if (flow.getChildren().isEmpty()) return;
        Label title = Ui.label(I18n.t("rec.suggested"), "section-title");
        title.setGraphic(IconSet.view(IconSet.AUTO, 18));
        title.setGraphicTextGap(8);
        suggestions.getChildren().addAll(title, Ui.wrapLabel(I18n.t("rec.suggestedSub"), "muted"), flow);
    }

    // ---- log now ----
    private static void openLog(Recurring r) {
        // The amount is prefilled with the item's own amount in its currency; the user may change
        // it before logging.
        TextField amount = Ui.amountField("0");
        amount.getStyleClass().add("big-amount");
        amount.setText(Money.plain(r.amount, r.currency));
        HBox row = Ui.row(10, Ui.label(Money.symbol(r.currency), "big-currency"), amount);
        HBox.setHgrow(amount, Priority.ALWAYS);
        DatePicker date = Ui.datePicker(LocalDate.now());
        date.getStyleClass().add("input");
        date.setMaxWidth(Double.MAX_VALUE);

        Button ok = Ui.primary(I18n.t("rec.logNow"));
        ok.setDefaultButton(true);
        Button cancel = Ui.ghost(I18n.t("common.cancel"));
        cancel.setOnAction(e -> App.closeSheet());
        ok.setOnAction(e -> {
            // Unparsable (NaN) or non-positive amounts show an error and keep the sheet open.
            double v = Money.parse(amount.getText());
            if (Double.isNaN(v) || v <= 0) { App.toastError(I18n.t("common.errAmount")); return; }
            // Disabled to block repeat submissions and re-enabled only if the request fails.
            ok.setDisable(true);
            // An empty picker falls back to today. The date is sent as an ISO string.
            LocalDate d = date.getValue() == null ? LocalDate.now() : date.getValue();
            Fx.then(App.api().logRecurring(r.id, v, d.toString()), tx -> {
                App.closeSheet();
                App.toast(I18n.t("rec.loggedToast"));
                App.refreshCurrent();
            }, x -> ok.setDisable(false));
        });

        VBox sheet = new VBox(18,
            Ui.row(10, IconSet.tile(icon(r), 36),
                Ui.wrapLabel(I18n.t("rec.logTitle", r.displayName()), "sheet-title"), Ui.spacer(),
                NotificationCenter.closeButton()),
            Ui.label(r.nextDate == null ? "" : I18n.t("rec.logSub", Money.day(r.nextDate)), "muted"),
            row,
            Ui.formRow(I18n.t("qa.date"), date),
            Ui.row(10, Ui.spacer(), cancel, ok));
        App.showSheet(sheet);
        // Focus is requested on a later pulse, after the sheet has been shown.
        Platform.runLater(amount::requestFocus);
    }

    // ---- create / edit ----
    public static void openEditor(Recurring r, String payeePrefill) {
        // Edit mode requires an id. An item without one, such as a template, opens as a create
        // form with its fields prefilled.
        boolean edit = r != null && r.id != null;
        TextField name = Ui.field(I18n.t("rec.namePrompt"));
        PayeeField payee = new PayeeField();
        TextField amount = Ui.amountField("0");
        amount.getStyleClass().add("big-amount");
        // Uses the item's currency, else the currency last saved through this editor.
        CurrencyPicker cur = new CurrencyPicker(r != null && r.currency != null ? r.currency : Currencies.lastUsed());
        HBox amountRow = Ui.row(12, amount, cur);
        HBox.setHgrow(amount, Priority.ALWAYS);

        Ui.Segmented period = new Ui.Segmented(new String[]{"weekly", "monthly", "quarterly", "yearly", "custom"},
            new String[]{I18n.t("rec.p.weekly"), I18n.t("rec.p.monthly"), I18n.t("rec.p.quarterly"),
                I18n.t("rec.p.yearly"), I18n.t("rec.p.custom")});
        // Monthly is the default. An existing item's period replaces it in the block further down.
        period.select("monthly");
        TextField interval = Ui.amountField("30");
        interval.setText("30");
        VBox intervalRow = Ui.formRow(I18n.t("rec.intervalDays"), interval);
        // The listener is registered before the existing item's values are applied. A custom
        // period selected there can therefore reveal the interval row, which starts hidden just
        // below.
        period.valueProperty().addListener((obs, old, v) -> {
            intervalRow.setVisible("custom".equals(v));
            intervalRow.setManaged("custom".equals(v));
        });
        intervalRow.setVisible(false);
        intervalRow.setManaged(false);

        // A new item defaults to a due date one month ahead.
        DatePicker next = Ui.datePicker(LocalDate.now().plusMonths(1));
        next.getStyleClass().add("input");
        next.setMaxWidth(Double.MAX_VALUE);

        Ui.ChipGroup cats = new Ui.ChipGroup();
        // Copies the expense categories and appends the item's own category if it is missing, so
        // its chip can be selected.
        List<String> items = new ArrayList<>(App.categories().expense);
        if (r != null && r.category != null && !items.contains(r.category)) items.add(r.category);
        cats.setItems(items, I18n::cat, v -> IconSet.view(IconSet.forCategory(v), 18));
        // Preselects the item's category, else "Subscriptions" if that category exists, else
        // nothing.
        cats.select(r != null && r.category != null ? r.category
            : (items.contains("Subscriptions") ? "Subscriptions" : null));
        Ui.Segmented necessity = new Ui.Segmented(new String[]{"essential", "optional", "avoidable"},
            new String[]{I18n.t("nec.essential"), I18n.t("nec.optional"), I18n.t("nec.avoidable")});
        necessity.select("optional");

        // For a new item, reminders and active default to on and auto-log to off.
        Ui.Switch remind = new Ui.Switch(I18n.t("rec.remind"), I18n.t("rec.remindHint"), r == null || r.remind);
        Ui.Switch autoLog = new Ui.Switch(I18n.t("rec.autoLog"), I18n.t("rec.autoLogHint"), r != null && r.autoLog);
        Ui.Switch activeSw = new Ui.Switch(I18n.t("rec.activeSwitch"), I18n.t("rec.activeHint"), r == null || r.active);

        if (r != null) {
            name.setText(r.displayName());
            if (r.payee != null) payee.setText(r.payee);
            amount.setText(Money.plain(r.amount, r.currency));
            if (r.period != null) period.select(r.period);
            if (r.intervalDays != null) interval.setText(String.valueOf(r.intervalDays));
            LocalDate d = Money.date(r.nextDate);
            if (d != null) next.setValue(d);
            if (r.necessity != null) necessity.select(r.necessity);
        }
        // A payee prefill overrides the item's payee and becomes the name only when the name is
        // still blank.
        if (payeePrefill != null) { payee.setText(payeePrefill); if (name.getText().isBlank()) name.setText(payeePrefill); }

        Button save = Ui.primary(I18n.t(edit ? "common.save" : "rec.create"));
        save.setDefaultButton(true);
        Button cancel = Ui.ghost(I18n.t("common.cancel"));
        cancel.setOnAction(e -> App.closeSheet());
        HBox buttons = Ui.row(10);
        if (edit) {
            Button del = Ui.danger(I18n.t("common.delete"));
            // Two-step delete: the first click stores a "confirm" marker in userData and relabels
            // the button. Only a second click sends the request.
            del.setOnAction(e -> {
                if (!"confirm".equals(del.getUserData())) {
                    del.setUserData("confirm");
                    del.setText(I18n.t("common.confirmDelete"));
                    return;
                }
                // No failure handler is given, so the sheet stays open if deletion fails.
                Fx.then(App.api().deleteRecurring(r.id), v -> {
                    App.closeSheet();
                    App.toast(I18n.t("rec.deleted"));
                    App.refreshCurrent();
                });
            });
            buttons.getChildren().add(del);
        }
        buttons.getChildren().addAll(Ui.spacer(), cancel, save);

        save.setOnAction(e -> {
            double v = Money.parse(amount.getText());
            // a blank name falls back to the payee
            String nm = name.getText().trim().isEmpty() && payee.value() != null
                ? payee.value() : name.getText().trim();
            if (nm.isEmpty()) { App.toastError(I18n.t("rec.errName")); name.requestFocus(); return; }
            if (Double.isNaN(v) || v <= 0) { App.toastError(I18n.t("common.errAmount")); amount.requestFocus(); return; }
            Integer days = null;
            // The interval is validated and sent only for custom periods; otherwise interval_days
            // is null. An entry of 45.6 is rounded to 46.
            if ("custom".equals(period.get())) {
                double dd = Money.parse(interval.getText());
                if (Double.isNaN(dd) || dd < 1) { App.toastError(I18n.t("rec.errInterval")); return; }
                days = (int) Math.round(dd);
            }
            // An empty date picker falls back to today.
            LocalDate nd = next.getValue() == null ? LocalDate.now() : next.getValue();
            Map<String, Object> body = ApiClient.body("name", nm, "payee", payee.value(),
                "amount", v, "currency", cur.get(), "period", period.get(), "interval_days", days,
                "next_date", nd.toString(), "category", cats.get(), "necessity", necessity.get(),
                "remind", remind.isOn(), "auto_log", autoLog.isOn());
            // The active flag is sent only when editing. A create request omits it.
            if (edit) body.put("active", activeSw.isOn());
            save.setDisable(true);
            Fx.then(edit ? App.api().updateRecurring(r.id, body) : App.api().createRecurring(body), x -> {
                // The last-used currency is recorded only after a successful save.
                Currencies.setLastUsed(cur.get());
                App.closeSheet();
                App.toast(I18n.t(edit ? "rec.saved" : "rec.created", nm));
                App.refreshCurrent();
            }, x -> save.setDisable(false));
        });

        VBox sheet = new VBox(16,
            Ui.row(10, Ui.label(I18n.t(edit ? "rec.editTitle" : "rec.new"), "sheet-title"), Ui.spacer(),
                NotificationCenter.closeButton()),
            amountRow,
            Ui.cols(12, Ui.formRow(I18n.t("rec.name"), name), Ui.formRow(I18n.t("payee.label"), payee)).breakpoint(300),
            Ui.formRow(I18n.t("rec.period"), period),
            intervalRow,
            Ui.formRow(I18n.t("rec.nextDate"), next),
            Ui.formRow(I18n.t("qa.category"), cats),
            Ui.formRow(I18n.t("qa.necessity"), necessity),
            remind, autoLog);
        // The active switch appears only in edit mode, matching the field sent above.
        if (edit) sheet.getChildren().add(activeSw);
        sheet.getChildren().add(buttons);
        sheet.setAlignment(Pos.TOP_LEFT);
        App.showSheet(sheet);
        Platform.runLater(amount::requestFocus);
    }
}
