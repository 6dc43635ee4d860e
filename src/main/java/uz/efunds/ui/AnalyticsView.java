/*
 * Builds a filter screen over the analytics API and redraws its results whenever a filter changes.
 * Period chips, the kind segment, the debounced search field, the group-by combo, the custom date
 * pickers and the frequent-payee chips all end in load(). load() turns the current state into a
 * parameter map through range() and params(), then passes the reply to render(), which draws the
 * hero total, KPI cards, the time chart, the breakdown and the top transactions. refresh() fills
 * the shared payees list and, once, the earliest booking month used by the "all" period. payeeKey
 * and payeeLabel are shared by the chips, showPayee, the clear button and drillDown, which reuses
 * params() narrowed to one breakdown row.
 */
package uz.efunds.ui;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.animation.PauseTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;
import javafx.util.StringConverter;

import uz.efunds.App;
import uz.efunds.I18n;
import uz.efunds.model.Analytics;
import uz.efunds.model.Payee;
import uz.efunds.model.Transaction;

/** Analýza: filtrovací obrazovka nad analytickým API. */
public class AnalyticsView implements View {

    /**
     * Order sets the chip order; each key is looked up as "an.p." + key for its label and matched
     * by the cases in range(), where "custom" is the only one that reads the date pickers.
     */
    private static final String[] PERIODS =
            {"this_month", "last_month", "30d", "90d", "this_year", "all", "custom"};
    /**
     * Each value is sent as group_by; groupLabel, groupIcon and drillDown switch on the server's
     * echoed a.groupBy when present, so they also carry cases such as "day" and "kind" that are
     * not offered here.
     */
    private static final String[] GROUPS =
            {"category", "payee", "necessity", "currency", "weekday", "month", "source"};

    private final ScrollPane scroll;
    private final Ui.ChipGroup period = new Ui.ChipGroup();
    /**
     * The first array holds the values sent as the "kind" parameter and the second their labels;
     * "all" makes render() show a signed net total.
     */
    private final Ui.Segmented kind = new Ui.Segmented(
            new String[]{"expense", "income", "all"},
            new String[]{I18n.t("an.spending"), I18n.t("an.income"), I18n.t("an.all")});
    private final TextField search = Ui.field(I18n.t("an.search"));
    private final ComboBox<String> groupBy = new ComboBox<>();
    /**
     * from defaults to the 1st of the current month and to defaults to today; range() ignores both
     * unless the period is "custom".
     */
    private final DatePicker from = Ui.datePicker(LocalDate.now().withDayOfMonth(1));
    private final DatePicker to = Ui.datePicker(LocalDate.now());
    /**
     * Starts hidden and unmanaged so it takes no layout space; the period listener shows it only
     * for "custom".
     */
    private final HBox customRow = new HBox(10);
    private final FlowPane payeeChips = new FlowPane(8, 8);
    private final HBox activeFilter = new HBox(8);
    private final VBox results = new VBox(20);
    /**
     * Each keystroke restarts this 350 ms timer, so a query runs only once typing has paused for
     * 350 ms.
     */
    private final PauseTransition debounce = new PauseTransition(Duration.millis(350));

    /** Filtr na jednoho placeného. */
    private String payeeKey;
    /**
     * Text shown in the active-filter line; every handler in this class sets or clears it together
     * with payeeKey.
     */
    private String payeeLabel;
    /**
     * Replaced on each refresh(); read for the chips, payee row icons, the payee's first date in
     * range() and the already-tracked check in drillDown.
     */
    private List<Payee> payees = new java.util.ArrayList<>();
    private LocalDate earliest; // nejstarší účetní datum = default pro „vše“

    /**
     * Initial values are set before each listener is attached, so building the view runs no query;
     * the first load comes from refresh().
     */
    public AnalyticsView() {
        Map<String, String> labels = new LinkedHashMap<>();
        for (String p : PERIODS) labels.put(p, I18n.t("an.p." + p));
        period.setItems(Arrays.asList(PERIODS), labels::get);
        period.select("this_month");
        period.valueProperty().addListener((o, ov, nv) -> {
            // When the value becomes null nothing is shown or reloaded; range() would then fall
            // back to this_month.
            if (nv == null) return;
            customRow.setVisible("custom".equals(nv));
            customRow.setManaged("custom".equals(nv));
            load();
        });
        // A change of kind reloads at once, with no debounce.
        kind.valueProperty().addListener((o, a, b) -> load());

        for (String g : GROUPS) groupBy.getItems().add(g);
        // The combo keeps the raw group key as its value, which is what params() sends; only the
        // displayed text comes from the "an.g." key.
        groupBy.setConverter(new StringConverter<>() {
            @Override public String toString(String s) { return s == null ? "" : I18n.t("an.g." + s); }
            @Override public String fromString(String s) { return s; }
        });
        groupBy.setValue("category");
        groupBy.getStyleClass().add("input");
        groupBy.valueProperty().addListener((o, a, b) -> load());

        search.getStyleClass().add("search");
        search.setPrefWidth(260);
        debounce.setOnFinished(e -> load());
        // Only restarts the timer; the query itself runs in the debounce finish handler.
        search.textProperty().addListener((o, a, b) -> debounce.playFromStart());

        for (DatePicker d : new DatePicker[]{from, to}) {
            d.getStyleClass().add("input");
            d.setPrefWidth(160);
            // Date changes reload only while "custom" is active, because no other period reads
            // these pickers.
            d.valueProperty().addListener((o, a, b) -> {
                if ("custom".equals(period.get())) load();
            });
        }
        customRow.setAlignment(Pos.CENTER_LEFT);
        customRow.getChildren().addAll(Ui.label(I18n.t("an.from"), "form-label"), from,
                Ui.label(I18n.t("an.to"), "form-label"), to);
        customRow.setVisible(false);
        customRow.setManaged(false);

        StackPane searchWrap = new StackPane(search,
                Ui.icon("M15.5 14h-.79l-.28-.27C15.41 12.59 16 11.11 16 9.5 16 5.91 13.09 3 9.5 3S3 5.91 3 9.5 5.91 16 9.5 16c1.61 0 3.09-.59 4.23-1.57l.27.28v.79l5 4.99L20.49 19l-4.99-5zm-6 0C7.01 14 5 11.99 5 9.5S7.01 5 9.5 5 14 7.01 14 9.5 11.99 14 9.5 14z", 16, "search-icon"));
        // Index 1 is the icon, the second child passed to the StackPane; it is pinned to the left
        // edge with a 14 px left inset over the field.
        StackPane.setAlignment(searchWrap.getChildren().get(1), Pos.CENTER_LEFT);
        StackPane.setMargin(searchWrap.getChildren().get(1), new Insets(0, 0, 0, 14));
        searchWrap.setMaxWidth(320);

        Node controls = Ui.wrapRow(Ui.WRAP_BELOW, 12, kind, searchWrap, Ui.spacer(),
                Ui.label(I18n.t("an.groupBy"), "form-label"), groupBy);
        payeeChips.getStyleClass().add("payee-chips");
        activeFilter.setAlignment(Pos.CENTER_LEFT);
        VBox filters = Ui.card(period, customRow, controls, payeeChips, activeFilter);
        filters.setSpacing(14);

        VBox page = Ui.page(filters, results);
        scroll = Ui.scroll(page);
        // Placeholder until the first render() clears results.
        results.getChildren().add(Ui.empty(I18n.t("common.loading")));
    }

    @Override public Node root() { return scroll; }

    @Override
    public void refresh() {
        // The failure callback is empty, so a failed payee fetch keeps the previous list and
        // chips.
        Fx.then(App.api().payees(null), list -> {
            payees = list == null ? new java.util.ArrayList<>() : list;
            renderPayeeChips();
        }, e -> {});
        // Runs only until earliest is known; once set, no later refresh repeats this query.
        if (earliest == null) {
            // seskupení po měsících přes 19 let → nejstarší měsíc s transakcemi
            Map<String, Object> p = new LinkedHashMap<>();
            // Asks for 19 years grouped by month; each group key is a year-month that becomes a
            // date when "-01" is appended, and the oldest month with a count above zero becomes
            // earliest.
            p.put("from", LocalDate.now().minusYears(19).toString());
            p.put("to", LocalDate.now().toString());
            p.put("kind", "all");
            p.put("group_by", "month");
            p.put("top", 1);
            Fx.then(App.api().analytics(p), a -> {
                for (Analytics.Group g : a.groups) {
                    LocalDate d = g.count > 0 ? Money.date(g.key + "-01") : null;
                    if (d != null && (earliest == null || d.isBefore(earliest))) earliest = d;
                }
                // If no month has transactions, the 1st of the current month is used, so earliest
                // is never left null after this reply.
                if (earliest == null) earliest = LocalDate.now().withDayOfMonth(1);
                // Only the "all" period reads earliest, so only then does the first result,
                // computed with the one-year fallback in range(), need replacing.
                if ("all".equals(period.get())) load();
            }, e -> {});
        }
        // Runs right away without waiting for either request above.
        load();
    }

    /** Filtruj na jednoho placeného. */
    public void showPayee(String key, String label) {
        // Entry point for other screens: it sets the filter, redraws the chips so the matching
        // chip shows as selected, and reloads.
        payeeKey = key;
        payeeLabel = label;
        renderPayeeChips();
        load();
    }

    /* ---- filtry → dotaz ---- */

    private LocalDate[] range() {
        LocalDate today = LocalDate.now();
        // A null period is treated as this_month.
        switch (period.get() == null ? "this_month" : period.get()) {
            case "last_month" -> {
                // s is the 1st of the previous month and the end is its last day from
                // lengthOfMonth(), for example the 29th for February in a leap year.
                LocalDate s = today.minusMonths(1).withDayOfMonth(1);
                return new LocalDate[]{s, s.withDayOfMonth(s.lengthOfMonth())};
            }
            // Both ends are inclusive: 29 days back plus today gives 30 days, and 89 plus today
            // gives 90.
            case "30d" -> { return new LocalDate[]{today.minusDays(29), today}; }
            case "90d" -> { return new LocalDate[]{today.minusDays(89), today}; }
            case "this_year" -> { return new LocalDate[]{today.withDayOfYear(1), today}; }
            case "all" -> {
                // Before refresh() has found earliest, "all" covers one year back.
                LocalDate start = earliest != null ? earliest : today.minusYears(1);
                // u jednoho placeného od jeho první transakce
                if (payeeKey != null) {
                    // With a payee filter the start becomes that payee's firstOn, even if it is
                    // later than earliest; if several entries share the key, the last one with a
                    // parsable date wins.
                    for (Payee p : payees) {
                        LocalDate f = payeeKey.equals(p.key) ? Money.date(p.firstOn) : null;
                        if (f != null) start = f;
                    }
                }
                return new LocalDate[]{start, today};
            }
            case "custom" -> {
                LocalDate a = from.getValue() == null ? today.withDayOfMonth(1) : from.getValue();
                LocalDate b = to.getValue() == null ? today : to.getValue();
                // Reversed pickers are swapped, so the query never has from after to.
                return a.isAfter(b) ? new LocalDate[]{b, a} : new LocalDate[]{a, b};
            }
            // Covers this_month and any key not listed: the 1st of the month through today.
            default -> { return new LocalDate[]{today.withDayOfMonth(1), today}; }
        }
    }

    /**
     * Builds a new map on each call, which is why drillDown can add or overwrite keys without
     * touching later queries; payee_key is put even when null.
     */
    private Map<String, Object> params() {
        LocalDate[] r = range();
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("from", r[0].toString());
        p.put("to", r[1].toString());
        p.put("kind", kind.get());
        p.put("group_by", groupBy.getValue());
        // Trimmed, so a search of only spaces is sent as an empty string.
        p.put("q", search.getText().trim());
        p.put("payee_key", payeeKey);
        return p;
    }

    /**
     * Rebuilds the chips and the active-filter line from scratch, so selection state always comes
     * from payeeKey rather than from the old buttons.
     */
    private void renderPayeeChips() {
        payeeChips.getChildren().clear();
        List<Payee> top = new java.util.ArrayList<>(payees);
        // Sorts by count, highest first; List.sort is stable, so equal counts keep the API order.
        top.sort(Comparator.comparingInt(p -> -p.count));
        if (!top.isEmpty()) {
            payeeChips.getChildren().add(Ui.label(I18n.t("an.frequentPayees"), "form-label", "payee-chips-label"));
        }
        // Shows at most the 10 most frequent payees.
        for (int i = 0; i < Math.min(10, top.size()); i++) {
            Payee p = top.get(i);
            ToggleButton b = new ToggleButton(p.payee);
            b.getStyleClass().add("chip");
            // Icon priority: a payee linked to a recurring item, then its category, then the
            // generic payee icon.
            b.setGraphic(IconSet.view(p.recurringId != null ? IconSet.RECURRING
                    : p.category != null ? IconSet.forCategory(p.category) : IconSet.PAYEE, 16));
            b.setGraphicTextGap(6);
            b.setSelected(p.key != null && p.key.equals(payeeKey));
            b.setFocusTraversable(false);
            // Selecting a chip replaces any current payee filter and deselecting clears it; the
            // full rebuild then deselects the other chips.
            b.setOnAction(e -> {
                if (b.isSelected()) {
                    payeeKey = p.key;
                    payeeLabel = p.payee;
                } else {
                    payeeKey = null;
                    payeeLabel = null;
                }
                renderPayeeChips();
                load();
            });
            payeeChips.getChildren().add(b);
        }
        // With no payees the label is not added and the pane is hidden and unmanaged, taking no
        // space.
        payeeChips.setVisible(!payeeChips.getChildren().isEmpty());
        payeeChips.setManaged(payeeChips.isVisible());

        activeFilter.getChildren().clear();
        if (payeeKey != null) {
            Payee p = null;
            // p stays null when the filtered key is not in payees, for example after showPayee
            // with a payee not yet loaded; the badge below is then skipped.
            for (Payee x : payees) if (payeeKey.equals(x.key)) p = x;
            Button clear = new Button(I18n.t("an.clearFilter"));
            clear.getStyleClass().add("btn-link");
            clear.setOnAction(e -> {
                payeeKey = null;
                payeeLabel = null;
                renderPayeeChips();
                load();
            });
            activeFilter.getChildren().add(Ui.label(
                    I18n.t("an.onlyPayee", payeeLabel), "muted"));
            if (p != null && p.firstOn != null) {
                // The badge combines the payee's first date, its total in the main currency and
                // its payment count.
                activeFilter.getChildren().add(Ui.badge(I18n.t("an.sinceFirst",
                        Money.day(p.firstOn), Money.fmt(p.totalMain), p.count), "badge-accent"));
            }
            activeFilter.getChildren().add(clear);
        }
        activeFilter.setVisible(!activeFilter.getChildren().isEmpty());
        activeFilter.setManaged(activeFilter.isVisible());
    }

    /**
     * Counts load() calls so that only the newest reply is drawn.
     */
    private int requestSeq;

    private void load() {
        // If calls 3 and 4 are both pending and call 3's reply arrives last, seq 3 no longer
        // equals requestSeq 4 and that reply is dropped instead of overwriting newer results.
        int seq = ++requestSeq;
        Map<String, Object> p = params();
        Fx.then(App.api().analytics(p), a -> {
            if (seq == requestSeq) render(a);
        });
    }

    /* ---- render ---- */

    private boolean income() { return "income".equals(kind.get()); }

    private void render(Analytics a) {
        // A null reply leaves the previous results on screen.
        if (a == null) return;
        results.getChildren().clear();
        String k = kind.get();
        boolean all = "all".equals(k);

        // hero: aktuální období
        String totalText = all ? Money.signed(a.total) : Money.fmt(a.total);
        Label big = Ui.label(totalText, "hero-amount",
                all ? (a.total >= 0 ? "amount-income" : "amount-expense")
                    : (income() ? "amount-income" : "stat-plain"));
        String range = Money.day(a.from) + " – " + Money.day(a.to);
        HBox head = Ui.row(10, Ui.label(I18n.t(all ? "an.netTitle" : income() ? "an.incomeTitle" : "an.spentTitle")
                + " · " + range, "hero-label"), Ui.spacer(),
                Ui.badge(Money.plural("an.payments", a.count), "badge-muted"));
        VBox hero = Ui.card(head, big);
        hero.getStyleClass().add("hero-card");
        if (a.previous != null && a.previous.changePct != null) {
            double pct = a.previous.changePct;
            // A rise counts as good for income and for net, a fall counts as good for spending.
            boolean good = income() || all ? pct >= 0 : pct <= 0; // pro výdaje je pokles dobrý
            // For changes of 0.5% or less no arrow is shown, and below 0.5% in magnitude the delta
            // is styled flat; for example -12.4 on spending shows "▼ 12%" with delta-good.
            String arrow = pct > 0.5 ? "▲ " : pct < -0.5 ? "▼ " : "";
            Label d = Ui.label(arrow + Math.round(Math.abs(pct)) + "%", "delta",
                    Math.abs(pct) < 0.5 ? "delta-flat" : (good ? "delta-good" : "delta-bad"));
            hero.getChildren().add(Ui.row(8, d, Ui.label(I18n.t("an.vsPrevious",
                    Money.fmt(a.previous.total),
                    Money.day(a.previous.from) + " – " + Money.day(a.previous.to)), "muted")));
        } else if (a.previous != null) {
            // A previous period exists but has no percentage change, so a note replaces the delta.
            hero.getChildren().add(Ui.label(I18n.t("an.noPrevious"), "muted"));
        }
        if (a.insight != null && !a.insight.isBlank()) {
            HBox ins = Ui.row(10, IconSet.view(IconSet.AUTO, 18), Ui.wrapLabel(a.insight, "advice"));
            ins.setAlignment(Pos.TOP_LEFT);
            ins.getStyleClass().add("advice-box");
            hero.getChildren().add(ins);
        }
        // mix měn: každá zvlášť + zátěž v hlavní měně
        if (a.byCurrency != null && (a.byCurrency.size() > 0)) {
            // One badge per currency; currencies other than the main one also show their converted
            // amount after "≈".
            FlowPane cur = new FlowPane(8, 8);
            for (Analytics.CurrencyPart c : a.byCurrency) {
                String text = Money.fmt(c.amount, c.currency)
                        + (Money.isMain(c.currency) ? "" : "  ≈ " + Money.fmt(c.amountMain));
                Label l = Ui.badge(text, "badge-muted", "currency-split");
                l.setGraphic(IconSet.view(IconSet.forCurrency(c.currency), 15));
                l.setGraphicTextGap(6);
                cur.getChildren().add(l);
            }
            hero.getChildren().add(new VBox(6, Ui.label(I18n.t("an.byCurrency"), "stat-label"), cur));
        }
        hero.setSpacing(12);
        results.getChildren().add(hero);

        // With no transactions the empty card ends the page, and the KPIs, chart and breakdown are
        // skipped.
        if (a.count == 0) {
            results.getChildren().add(Ui.card(
                    Ui.label(I18n.t("an.emptyTitle"), "card-title"),
                    Ui.wrapLabel(I18n.t("an.emptyBody"), "muted")));
            return;
        }

        // metriky: adaptivní flow (sloupce se samy přepočítají podle šířky)
        FlowPane kpis = Ui.fitFlow(new FlowPane(14, 14));
        // The four average and median cards are always present; only the day average has a
        // sub-line with the day count.
        kpis.getChildren().addAll(
                kpi(I18n.t("an.avgDay"), Money.fmt(a.avgPerDay), Money.plural("an.days", a.days)),
                kpi(I18n.t("an.avgMonth"), Money.fmt(a.avgPerMonth), null),
                kpi(I18n.t("an.avgTx"), Money.fmt(a.avgPerTx), null),
                kpi(I18n.t("an.median"), Money.fmt(a.medianTx), null));
        if (a.maxTx != null) {
            Transaction m = a.maxTx;
            // Title falls back from the payee to a non-blank note, then to the category name.
            String what = m.payee != null ? m.payee
                    : (m.note != null && !m.note.isBlank() ? m.note : I18n.cat(m.category));
            Node largest = kpi(I18n.t("an.largest"), Money.fmt(m.amount, m.currency),
                    what + " · " + Money.day(m.occurredOn));
            largest.getStyleClass().add("clickable");
            // Clicking the largest-transaction card passes that transaction to QuickAddSheet.open.
            largest.setOnMouseClicked(e -> QuickAddSheet.open(m));
            kpis.getChildren().add(largest);
        }
        // pravidelné: podíl ve výdajích → do předplatného
        if (!income() && a.recurringShare != null && a.recurringShare > 0.0001) {
            // Shown only outside income and above a share of 0.0001; the monthly sub-line appears
            // only when that amount is positive.
            Node rec = kpi(I18n.t("an.recurringShare"), Money.pct(a.recurringShare),
                    a.recurringMonthlyMain != null && a.recurringMonthlyMain > 0
                            ? I18n.t("rec.perMonth", Money.fmt(a.recurringMonthlyMain)) : null);
            rec.getStyleClass().add("clickable");
            rec.setOnMouseClicked(e -> {
                // Navigation happens only when the shell exists.
                if (App.get().shell() != null) App.get().shell().navigate(Shell.Page.SUBSCRIPTIONS);
            });
            kpis.getChildren().add(rec);
        }
        // metriky se roztáhnou přes šířku — FlowPane je skládá dobře jen když mají všechny stejnou šířku,
        // jinak zbude mezi kartami prázdné místo
        Runnable fit = () -> {
            // zaokrouhlit dolů, ať se neodřízne sloupec vpravo
            double w = kpis.getWidth();
            // Nothing is resized until the pane has a positive width and at least one card.
            int n = kpis.getChildren().size();
            if (w <= 0 || n == 0) return;
            // Columns per row, clamped between 1 and the card count; for w = 700, (700 + 14) / 164
            // = 4.35, so 4.
            int perRow = Math.max(1, Math.min(n, (int) ((w + 14) / 164)));
            // Subtracts the 14 px gaps between columns, divides by the column count and rounds
            // down minus one pixel; for w = 700 and 4 columns, floor(658 / 4) - 1 = 163.
            double each = Math.floor((w - 14 * (perRow - 1)) / perRow) - 1;
            for (var c : kpis.getChildren()) ((Region) c).setPrefWidth(each);
        };
        // Re-fits on every width change; kpis is created anew on each render, so listeners do not
        // pile up on one pane.
        kpis.widthProperty().addListener((o, a0, a1) -> fit.run());
        results.getChildren().add(kpis);

        // sloupcový graf průběhu
        if (a.series != null && !a.series.isEmpty()) {
            // The granularity label falls back to "day" when the reply has none; the bars also
            // receive the current kind.
            VBox chart = Ui.card(
                    Ui.row(8, Ui.label(I18n.t("an.overTime"), "card-title"),
                            Ui.label(I18n.t("an.gran." + (a.granularity == null ? "day" : a.granularity)),
                                    "in-currency"),
                            Ui.spacer(),
                            Ui.label(I18n.t("common.inCurrency", Money.currency()), "muted-small")),
                    Charts.periodBars(a.series, a.granularity, k));
            results.getChildren().add(chart);
        }

        // rozpis + top vedle sebe
        results.getChildren().add(Ui.cols(20, breakdown(a), top(a)));
    }

    /**
     * The preferred width of 200 is only a starting value; fit in render() overrides it once the
     * flow pane has a width, while 140 stays the minimum.
     */
    private Node kpi(String label, String value, String sub) {
        VBox v = new VBox(4, Ui.label(label, "stat-label"), Ui.label(value, "stat-value"));
        if (sub != null) {
            Label s = Ui.label(sub, "muted-small");
            s.setMaxWidth(200);
            v.getChildren().add(s);
        }
        VBox c = Ui.card(v);
        c.getStyleClass().add("kpi-card");
        c.setPrefWidth(200);
        c.setMinWidth(140);
        return c;
    }

    private String groupLabel(String g, Analytics.Group x) {
        // Picks the row text by dimension; payee and other dimensions use the server label, or an
        // "unknown" text when it is blank.
        return switch (g) {
            case "category" -> I18n.cat(x.label != null ? x.label : x.key);
            case "necessity" -> I18n.key("nec.", x.key);
            case "weekday" -> {
                try {
                    // The key is read as an ISO day number, 1 for Monday through 7 for Sunday; a
                    // non-numeric or out-of-range key throws, and the catch falls back to the
                    // server label.
                    yield I18n.capFirst(DayOfWeek.of(Integer.parseInt(x.key))
                            .getDisplayName(TextStyle.FULL, I18n.locale()));
                } catch (Exception e) { yield x.label; }
            }
            case "month" -> I18n.capFirst(Money.monthLabel(x.key));
            case "day" -> Money.day(x.key);
            case "kind" -> I18n.key("kind.", x.key);
            // An empty or null source key gets the "no source" text instead of a label.
            case "source" -> (x.key == null || x.key.isEmpty()) ? I18n.t("an.noSource") : x.label;
            case "currency" -> x.key + " · " + Money.symbol(x.key);
            default -> (x.label == null || x.label.isBlank()) ? I18n.t("an.unknown") : x.label;
        };
    }

    /** Ikona řádku podle dimenze. */
    private String groupIcon(String g, Analytics.Group x) {
        // Picks the row icon by dimension; weekday, month and day rows share the calendar icon.
        return switch (g) {
            case "category" -> IconSet.forCategory(x.key);
            case "currency" -> IconSet.forCurrency(x.key);
            // A payee linked to a recurring item gets the recurring icon; otherwise its label is
            // matched as a category.
            case "payee" -> {
                for (Payee p : payees)
                    if (x.key != null && x.key.equals(p.key) && p.recurringId != null) yield IconSet.RECURRING;
                // ikona podle názvu placeného; bez shody obecná ikona placeného
                String k = IconSet.forCategory(x.label);
                // A category icon beginning with "wallet|" is taken as no match and replaced by
                // the generic payee icon.
                yield k.startsWith("wallet|") ? IconSet.PAYEE : k;
            }
            // Only the essential and avoidable values have their own icons; any other necessity
            // key gets the shopping icon.
            case "necessity" -> "essential".equals(x.key) ? IconSet.forPlanKind("reserve")
                    : "avoidable".equals(x.key) ? IconSet.forInsight("warning")
                    : IconSet.forCategory("shopping");
            case "source" -> IconSet.forSourceKind("salary");
            case "weekday", "month", "day" -> IconSet.CALENDAR;
            default -> IconSet.FALLBACK;
        };
    }

    /** Řádky (kromě dne v týdnu) kliknutelné → sheet s jejich transakcemi. */
    private Node breakdown(Analytics a) {
        // Prefers the grouping echoed in the reply, so labels and drill-down filters match the
        // data even if the combo changed while the request was pending.
        String g = a.groupBy != null ? a.groupBy : groupBy.getValue();
        VBox list = new VBox(12);
        // Weekday rows get no click handler, so drillDown never sees "weekday".
        boolean drill = !"weekday".equals(g); // den v týdnu není řez transakcí
        double maxShare = 0;
        // The maximum runs over every group, including those past the 30-row cut, so bars are
        // scaled to the largest absolute share; shares 0.5 and 0.25 draw bars of 1.0 and 0.5.
        for (Analytics.Group x : a.groups) maxShare = Math.max(maxShare, Math.abs(x.share));
        int shown = 0;
        for (Analytics.Group x : a.groups) {
            // At most 30 rows are drawn.
            if (shown++ >= 30) break;
            String label = groupLabel(g, x);
            VBox text = new VBox(2,
                    Ui.label(label, "cat-name"),
                    Ui.label(Money.plural("an.payments", x.count) + " · "
                            + I18n.t("an.avgShort", Money.fmt(x.avg))
                            + (x.lastOn != null ? " · " + I18n.t("an.lastOn", Money.day(x.lastOn)) : ""),
                            "muted-small"));
            // A minimum width of 0 lets long labels shrink, so the amount and share columns stay
            // visible.
            text.setMinWidth(0);
            HBox.setHgrow(text, Priority.ALWAYS);
            HBox top = Ui.row(12, IconSet.tile(groupIcon(g, x), 34),
                    text,
                    Ui.label(Money.fmt(x.total), "cat-amount"),
                    Ui.label(Money.pct(Math.abs(x.share)), "cat-share"));
            // A row with a negative total gets the warning fill whatever the kind.
            VBox row = new VBox(6, top, Ui.bar(maxShare > 0 ? Math.abs(x.share) / maxShare : 0,
                    x.total < 0 ? "fill-warning" : (income() ? "fill-income" : "fill-accent")));
            row.getStyleClass().add("breakdown-row");
            if (drill) {
                row.getStyleClass().add("clickable");
                row.setOnMouseClicked(e -> drillDown(g, x, label));
            }
            list.getChildren().add(row);
        }
        // Only hit when the reply has no groups.
        if (list.getChildren().isEmpty()) list.getChildren().add(Ui.empty(I18n.t("an.emptyTitle")));
        VBox c = Ui.card(
                Ui.row(8, Ui.label(I18n.t("an.breakdown", I18n.t("an.g." + g)), "card-title"),
                        Ui.spacer(),
                        drill ? Ui.label(I18n.t("an.clickToOpen"), "muted-small") : new Region()),
                list);
        HBox.setHgrow(c, Priority.ALWAYS);
        // The breakdown and top cards each keep at least 320 px and grow to share the row.
        c.setMinWidth(320);
        return c;
    }

    private Node top(Analytics a) {
        VBox list = new VBox(4);
        // Rows follow the API order of a.top with no sorting.
        for (Transaction tx : a.top) list.getChildren().add(NotebookView.row(tx));
        if (list.getChildren().isEmpty()) list.getChildren().add(Ui.empty(I18n.t("an.emptyTitle")));
        VBox c = Ui.card(I18n.t(income() ? "an.topIncome" : "an.topPayments"), list);
        HBox.setHgrow(c, Priority.ALWAYS);
        c.setMinWidth(320);
        return c;
    }

    /** Sheet nad kliknutým řádkem: tatáž analýza zúžená na daný řádek. */
    private void drillDown(String g, Analytics.Group x, String label) {
        // Starts from the current filters and adds a cap of 500; each case below narrows them to
        // the clicked row.
        Map<String, Object> p = params();
        p.put("top", 500);
        switch (g) {
            case "category" -> p.put("category", x.key);
            // A null payee or source key is sent as an empty string rather than left out.
            case "payee" -> p.put("payee_key", x.key == null ? "" : x.key);
            case "currency" -> p.put("currency", x.key);
            case "necessity" -> p.put("necessity", x.key);
            case "source" -> p.put("source_id", x.key == null ? "" : x.key);
            case "kind" -> p.put("kind", x.key);
            // The month is intersected with the current range: from becomes the later of the
            // month's 1st and the range start, to the earlier of its last day and the range end,
            // so a range starting on the 10th keeps the 10th.
            case "month" -> {
                LocalDate s = Money.date(x.key + "-01");
                if (s != null) {
                    p.put("from", max(s, (String) p.get("from")));
                    p.put("to", min(s.withDayOfMonth(s.lengthOfMonth()), (String) p.get("to")));
                }
            }
            case "day" -> {
                p.put("from", x.key);
                p.put("to", x.key);
            }
            default -> {} // weekday drillDown nemá, vstup je odfiltrovaný v breakdown()
        }

        VBox list = new VBox(4, Ui.empty(I18n.t("common.loading")));
        Label total = Ui.label(Money.fmt(x.total), "plan-saved");
        Button track = null;
        // Only payee rows not already linked to a recurring item get the tracking button.
        if ("payee".equals(g) && x.key != null) {
            // už sledovaný placený tlačítko „sleduj jako předplatné“ nedostane
            boolean tracked = false;
            for (Payee py : payees) if (x.key.equals(py.key) && py.recurringId != null) tracked = true;
            if (!tracked) {
                track = Ui.ghost(I18n.t("an.trackRecurring"));
                track.setOnAction(e -> SubscriptionsView.openEditor(null, label));
            }
        }
        HBox actions = Ui.row(8, Ui.spacer());
        // Inserted before the spacer, so the button sits at the left of the row.
        if (track != null) actions.getChildren().add(0, track);

        VBox sheet = new VBox(14,
                Ui.row(10, IconSet.tile(groupIcon(g, x), 36), Ui.wrapLabel(label, "sheet-title"),
                        Ui.spacer(), NotificationCenter.closeButton()),
                Ui.row(8, total, Ui.label(Money.plural("an.payments", x.count) + " · "
                        + Money.day((String) p.get("from")) + " – " + Money.day((String) p.get("to")), "muted")),
                list, actions);
        // The sheet opens at once with a loading placeholder and is filled when the reply arrives;
        // this reply has no sequence check.
        App.showSheet(sheet);
        Fx.then(App.api().analytics(p), a -> {
            list.getChildren().clear();
            List<Transaction> txs = new java.util.ArrayList<>(a.top);
            // Newest first by comparing the ISO date strings; a null date counts as "", so it
            // sorts last after the reversal.
            txs.sort(Comparator.comparing((Transaction t) -> t.occurredOn == null ? "" : t.occurredOn)
                    .reversed());
            for (Transaction tx : txs) list.getChildren().add(NotebookView.row(tx));
            if (txs.isEmpty()) list.getChildren().add(Ui.empty(I18n.t("an.emptyTitle")));
            // When the reply counts more transactions than it returned, a note shows how many of
            // the total are listed.
            if (a.count > txs.size())
                list.getChildren().add(Ui.label(I18n.t("an.showingOf", txs.size(), a.count), "muted-small"));
        });
    }

    private static String max(LocalDate d, String iso) {
        // Returns the later of d and the parsed string; an unparsable string yields d.
        LocalDate o = Money.date(iso);
        return (o != null && o.isAfter(d) ? o : d).toString();
    }

    private static String min(LocalDate d, String iso) {
        // Returns the earlier of d and the parsed string; an unparsable string yields d.
        LocalDate o = Money.date(iso);
        return (o != null && o.isBefore(d) ? o : d).toString();
    }
}
