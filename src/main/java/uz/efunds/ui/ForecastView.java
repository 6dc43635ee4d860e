/*
 * Shows a balance forecast for a chosen horizon and lets the user set what-if controls that
 * request a scenario projection to compare against it. Changing the horizon calls refresh, which
 * fetches the baseline forecast and then either renders it or chains into runScenario. Control
 * changes restart a 350 ms debounce that also ends in runScenario. Both paths share the seq
 * counter: each request captures a new value, and its callback renders only if no later request
 * has bumped it since. render redraws the chart, summary numbers, debts card and notes from one
 * Forecast, and writes the comparison text only when a baseline is passed.
 */
package uz.efunds.ui;

import javafx.animation.PauseTransition;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import uz.efunds.App;
import uz.efunds.I18n;
import uz.efunds.model.Forecast;

/** Forecast + interactive what-if. Each slider/controls re-run a scenario projection (graph updates live). */
public class ForecastView implements View {

    /**
     * The values are month counts that months() parses, and the second array holds their display
     * labels. Any selection change triggers refresh.
     */
    private final Ui.Segmented horizon = new Ui.Segmented(
            new String[]{"3", "6", "12", "24", "36"},
            new String[]{I18n.t("fc.h3"), I18n.t("fc.h6"), I18n.t("fc.h12"), I18n.t("fc.h24"), I18n.t("fc.h36")});

    private final StackPane chartHost = new StackPane();
    private final HBox numbers = new HBox(18);
    private final VBox notes = new VBox(6);
    private final Label modelLabel = Ui.wrapLabel("", "muted-small");
    private final Label scenarioResult = Ui.wrapLabel("", "scenario-result");

    // scenario controls
    private final Slider incomeChange = slider(-50, 100, 0);
    /**
     * The expense range is narrower than the income range (-50..100). Both values are sent as-is
     * to the scenario call.
     */
    private final Slider expenseChange = slider(-50, 50, 0);
    /**
     * Parsed with Money.parse. A value that does not parse (NaN) counts as no extra income and is
     * sent as 0.
     */
    private final TextField extraIncome = Ui.amountField("0");
    private final CheckBox cutAvoidable = new CheckBox(I18n.t("fc.cutAvoidable"));
    private final Label incomeVal = Ui.label("0%", "slider-value");
    private final Label expenseVal = Ui.label("0%", "slider-value");

    /** Debounce: run the scenario projection only after inputs settle (not on every pixel of slider drag). */
    private final PauseTransition debounce = new PauseTransition(Duration.millis(350));
    /**
     * The last forecast accepted by refresh. It stays null until the first response arrives, and
     * runScenario does nothing before then.
     */
    private Forecast baseline;
    private int seq;  // monotonic request counter so a slow scenario can never clobber a newer one
    private final ScrollPane scroll;
    /**
     * Hidden and unmanaged until renderDebts finds at least one month with debts, so it takes no
     * layout space.
     */
    private final VBox debtsBox = new VBox(); // lent/borrowed-money forecast (shown when present)

    public ForecastView() {
        horizon.select("12");
        horizon.valueProperty().addListener((o, a, b) -> refresh());

        // The percent label updates at once, while the server call waits. playFromStart restarts
        // the 350 ms timer, so a drag produces one runScenario after the last movement.
        incomeChange.valueProperty().addListener((o, a, b) -> { incomeVal.setText(fmtPct(b.doubleValue())); debounce.playFromStart(); });
        expenseChange.valueProperty().addListener((o, a, b) -> { expenseVal.setText(fmtPct(b.doubleValue())); debounce.playFromStart(); });
        extraIncome.textProperty().addListener((o, a, b) -> debounce.playFromStart());
        cutAvoidable.selectedProperty().addListener((o, a, b) -> debounce.playFromStart());

        // Every control change funnels through this single handler.
        debounce.setOnFinished(e -> runScenario());

        Button reset = Ui.ghost(I18n.t("fc.reset"));
        // Each setter fires its listener and restarts the debounce, so at most one runScenario
        // follows a reset. A setter that leaves its value unchanged fires nothing.
        reset.setOnAction(e -> {
            incomeChange.setValue(0); expenseChange.setValue(0); extraIncome.setText("");
            cutAvoidable.setSelected(false);
        });

        // Keeps the chart area from collapsing while only the placeholder or empty message is
        // shown.
        chartHost.setMinHeight(300);
        VBox chartCard = Ui.card(Ui.row(10, Ui.label(I18n.t("fc.projected"), "card-title"),
                Ui.label(I18n.t("common.inCurrency", Money.currency()), "in-currency"),
                legend()),
                chartHost, modelLabel);
        HBox.setHgrow(chartCard, Priority.ALWAYS);

        VBox scenario = Ui.card(Ui.row(8, Ui.label(I18n.t("fc.whatIf"), "card-title"), Ui.spacer(), reset),
                sliderRow(I18n.t("fc.incomeChange"), incomeChange, incomeVal),
                sliderRow(I18n.t("fc.expenseChange"), expenseChange, expenseVal),
                Ui.formRow(I18n.t("fc.extraIncome", Money.symbol()), extraIncome),
                cutAvoidable, scenarioResult);
        scenario.setMinWidth(290); scenario.setPrefWidth(310); scenario.setMaxWidth(340);
        scenario.getStyleClass().add("scenario-card");

        HBox top = new HBox(20, chartCard, scenario);

        VBox notesCard = Ui.card(I18n.t("fc.notes"), notes);

        // Debts (lent/borrowed money) forecast — rendered on refresh when any months carry debts.
        debtsBox.setVisible(false); debtsBox.setManaged(false);

        VBox page = Ui.page(
                Ui.row(12, Ui.label(I18n.t("fc.horizon"), "form-label"), horizon),
                top,
                numbers,
                debtsBox,
                notesCard);
        scroll = Ui.scroll(page);
        // This placeholder stays until the first successful refresh renders.
        chartHost.getChildren().add(Ui.empty(I18n.t("fc.loading")));
    }

    /** Show the lent-money / borrowed-money repayment forecast when any projected month has debts. */
    private void renderDebts(Forecast f) {
        // A positive debts value is money coming back and is added to in. A negative value is a
        // repayment and adds its magnitude to out. For example, months with +120 and -40 give in
        // 120, out 40 and two rows. Values below 0.005 in magnitude are skipped.
        VBox rows = new VBox(8);
        double in = 0, out = 0;
        if (f.months != null) {
            for (Forecast.MonthPoint m : f.months) {
                if (Math.abs(m.debts) < 0.005) continue;
                if (m.debts > 0) in += m.debts; else out += -m.debts;
                rows.getChildren().add(Ui.row(12,
                        IconSet.tile(m.debts > 0 ? IconSet.LENT : IconSet.BORROWED, 30),
                        Ui.label(I18n.capFirst(Money.monthLabel(m.month)), "row-title"),
                        Ui.label(I18n.t(m.debts > 0 ? "fc.debtsBack" : "fc.debtsRepay"), "row-sub"),
                        Ui.spacer(),
                        Ui.label(Money.signed(m.debts), "row-amount", m.debts > 0 ? "amount-income" : "amount-expense")));
            }
        }
        // Visibility and managed status are switched together. When there are no rows, the
        // previous card is cleared so stale rows cannot reappear.
        boolean any = !rows.getChildren().isEmpty();
        debtsBox.setVisible(any); debtsBox.setManaged(any);
        if (!any) { debtsBox.getChildren().clear(); return; }
        VBox c = Ui.card(Ui.row(10, IconSet.tile(IconSet.DEBTS, 30), Ui.label(I18n.t("fc.debtsTitle"), "card-title"),
                        Ui.spacer(), Ui.label(I18n.t("fc.debtsTotals", Money.fmt(in), Money.fmt(out)), "muted-small")),
                Ui.wrapLabel(I18n.t("fc.debtsHint"), "muted"), rows);
        c.setSpacing(12);
        debtsBox.getChildren().setAll(c);
    }

    // ── helpers ──
    private static Slider slider(double min, double max, double v) {
        Slider s = new Slider(min, max, v);
        // Keyboard and track steps move by 5, and dragging snaps to tick marks.
        s.setBlockIncrement(5);
        s.setMajorTickUnit(5);
        s.setSnapToTicks(true);
        s.getStyleClass().add("efunds-slider");
        return s;
    }
    private VBox sliderRow(String label, Slider s, Label val) {
        return new VBox(6, Ui.row(8, Ui.label(label, "form-label"), Ui.spacer(), val), s);
    }
    /**
     * Rounds to a whole percent and adds "+" only for positive values, since negatives already
     * carry "-". For example, 12.6 gives "+13%", -5 gives "-5%" and 0 gives "0%".
     */
    private static String fmtPct(double v) {
        return Ui.txt((v > 0 ? "+" : "") + Math.round(v) + "%");
    }
    private Node legend() {
        FlowPane p = new FlowPane(14, 4,
                legendItem("legend-line-accent", I18n.t("fc.legendForecast")),
                legendItem("legend-band", I18n.t("fc.legendRange")),
                legendItem("legend-line-muted", I18n.t("fc.legendBaseline")));
        p.setAlignment(Pos.CENTER_RIGHT);
        p.setMinWidth(0); p.setPrefWrapLength(200);  // wrap instead of overflowing the card in any language
        HBox.setHgrow(p, Priority.ALWAYS);
        return p;
    }
    private HBox legendItem(String cls, String text) {
        Region r = new Region(); r.getStyleClass().add(cls);
        return Ui.row(6, r, Ui.label(text, "muted-small"));
    }
    /**
     * Works only because every horizon value is a numeric string.
     */
    private int months() { return Integer.parseInt(horizon.get()); }

    /**
     * Slider values within 0.1 of zero count as neutral. Extra income counts only when it parses
     * and is non-zero.
     */
    private boolean scenarioActive() {
        double extra = Money.parse(extraIncome.getText());
        return Math.abs(incomeChange.getValue()) > 0.1 || Math.abs(expenseChange.getValue()) > 0.1
                || cutAvoidable.isSelected() || (!Double.isNaN(extra) && extra != 0);
    }

    @Override public Node root() { return scroll; }

    @Override public void refresh() {
        // Bumping seq invalidates any pending refresh or scenario response. This response is
        // dropped if a newer request of either kind started while it was in flight.
        int s = ++seq;
        Fx.then(App.api().forecast(months()), f -> {
            if (s != seq || f == null) return;
            baseline = f;                       // always current, even if a scenario run is in flight
            if (scenarioActive()) runScenario(); else render(f, null);
        });
    }

    /** Run the what-if projection. Guarded against stale responses. */
    private void runScenario() {
        // Control changes made before the first refresh response stop here. When that response
        // arrives, refresh itself calls runScenario if the controls are active.
        if (baseline == null) return;
        // Neutral controls need no server call: the baseline is shown as is, the old comparison
        // text is cleared, and a pending scenario response is superseded.
        if (!scenarioActive()) { seq++; render(baseline, null); scenarioResult.setText(""); return; }
        double extra = Money.parse(extraIncome.getText());
        int s = ++seq;
        Fx.then(App.api().scenario(months(), incomeChange.getValue(), expenseChange.getValue(),
                cutAvoidable.isSelected(), Double.isNaN(extra) ? 0 : extra), f -> {
            if (s == seq && f != null) render(f, baseline);  // drop superseded responses
        });
    }

    private void render(Forecast f, Forecast base) {
        // With null or empty months only the chart shows the no-data message; the numbers, debts
        // and notes are still filled from f.
        if (f.months != null && !f.months.isEmpty()) {
            chartHost.getChildren().setAll(Charts.forecast(f, base));
        } else {
            chartHost.getChildren().setAll(Ui.empty(I18n.t("fc.noData")));
        }
        modelLabel.setText(f.model == null ? "" : I18n.t("fc.model", f.model));
        renderDebts(f);

        // numbers
        numbers.getChildren().setAll(
                number(I18n.capFirst(I18n.t("fc.balanceAfter", horizonLabel())), Money.fmt(f.finalBalance), f.finalBalance >= f.startBalance ? "amount-income" : "amount-expense",
                        I18n.t("fc.fromToday", Money.signed(f.finalBalance - f.startBalance))),
                number(I18n.t("fc.avgIncome"), Money.fmt(f.avgMonthlyIncome), null, null),
                number(I18n.t("fc.avgExpense"), Money.fmt(f.avgMonthlyExpense), null, null),
                number(I18n.t("fc.incomeGrowth"), I18n.t("fc.perMonth", Money.pctPoints(f.incomeGrowthMonthlyPct)),
                        f.incomeGrowthMonthlyPct >= 0 ? "amount-income" : "amount-expense",
                        I18n.t("fc.expenseTrend", I18n.t("fc.perMonth", Money.pctPoints(f.expenseTrendMonthlyPct)))));
        // Equal grow, unbounded max width and a tiny preferred width together split the row evenly
        // among the four cards, whatever their text length.
        for (Node n : numbers.getChildren()) { HBox.setHgrow(n, Priority.ALWAYS); ((Region) n).setMaxWidth(Double.MAX_VALUE); ((Region) n).setPrefWidth(10); }

        notes.getChildren().clear();
        // Each note becomes a bulleted row. If the list is null or empty, a single no-notes label
        // is shown.
        if (f.notes != null) for (String s : f.notes) notes.getChildren().add(Ui.row(8, Ui.label("•", "accent-text"), Ui.wrapLabel(s, "muted")));
        if (notes.getChildren().isEmpty()) notes.getChildren().add(Ui.label(I18n.t("fc.noNotes"), "muted"));

        // Only scenario renders pass a baseline. For example, a scenario final balance of 5,000
        // against a baseline of 4,200 gives diff 800, the "more" text and the income style. A diff
        // of exactly 0 also counts as "more".
        if (base != null) {
            double diff = f.finalBalance - base.finalBalance;
            Ui.setText(scenarioResult, I18n.capFirst(I18n.t(diff >= 0 ? "fc.more" : "fc.less",
                    Money.fmt(Math.abs(diff)), horizonLabel(), Money.fmt(f.finalBalance))));
            // Both classes are removed before one is added, so repeated renders never leave both
            // styles applied.
            scenarioResult.getStyleClass().removeAll("amount-income", "amount-expense");
            scenarioResult.getStyleClass().add(diff >= 0 ? "amount-income" : "amount-expense");
        }
    }

    /**
     * Multiples of 12 are shown in years and others in months. For example, 24 gives 2 years, 12
     * gives 1 year and 6 gives 6 months.
     */
    private String horizonLabel() {
        int m = months();
        return m % 12 == 0 ? Money.plural("fc.afterYears", m / 12) : Money.plural("fc.afterMonths", m);
    }

    /**
     * cls adds a color style to the value, and sub adds a muted line beneath it. Either may be
     * null to omit it.
     */
    private VBox number(String label, String value, String cls, String sub) {
        Label v = Ui.label(value, "number-value");
        if (cls != null) v.getStyleClass().add(cls);
        VBox c = Ui.card(Ui.wrapLabel(label, "stat-label"), v);
        c.setSpacing(6);
        if (sub != null) c.getChildren().add(Ui.label(sub, "muted-small"));
        return c;
    }
}
