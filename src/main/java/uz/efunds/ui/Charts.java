/*
 * Builds the app's JavaFX charts: a daily spending area chart, a forecast line chart with a shaded
 * low/high band, an income/expense bar chart and a small sparkline. The three XY charts take their
 * value axis from moneyAxis, and spending and forecast take their x axis from indexAxis. That x
 * axis maps integer positions to date or month labels, so data points are added by index rather
 * than by date. Every XY chart then passes through common for the shared quiet styling. BandChart
 * holds the low and high series given to setBand and redraws its polygon on every plot layout, so
 * setBand must be called once both series are filled.
 */
package uz.efunds.ui;

import java.time.LocalDate;
import java.util.List;
import java.util.function.IntFunction;

import javafx.scene.chart.AreaChart;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.StrokeLineJoin;
import javafx.util.StringConverter;

import uz.efunds.I18n;
import uz.efunds.model.Analytics;
import uz.efunds.model.Dashboard;
import uz.efunds.model.Forecast;

/** Quiet charts: hairline horizontal grid, no legend, no tick marks, no animation. */
public final class Charts {

    private Charts() {}

    /** The value axis shared by every money chart — compact money labels, no zero pinning. */
    private static NumberAxis moneyAxis() {
        // Starts with auto-ranging; zero pinning is off so a balance line is not flattened against
        // a distant zero, and callers that plot amounts from zero turn it back on.
        var y = new NumberAxis();
        y.setForceZeroInRange(false);
        y.setMinorTickVisible(false);
        y.setTickMarkVisible(false);
        y.setTickLabelFormatter(new StringConverter<>() {
            public String toString(Number n) {
                return Money.compact(n.doubleValue());
            }
            public Number fromString(String s) {
                return 0;
            }
        });
        return y;
    }

    /** A fixed-range index axis whose tick labels come from {@code label} applied to the rounded index. */
    private static NumberAxis indexAxis(double lo, double hi, double unit, IntFunction<String> label) {
        // Auto-ranging is switched off so the axis keeps exactly lo..hi with the given tick
        // spacing, whatever data is added.
        var x = new NumberAxis(lo, hi, unit);
        x.setAutoRanging(false);
        x.setMinorTickVisible(false);
        x.setTickMarkVisible(false);
        x.setTickLabelFormatter(new StringConverter<>() {
            public String toString(Number n) {
                // Tick values are doubles, so each is rounded back to the integer index the data
                // was plotted at before the label lookup.
                return label.apply((int) Math.round(n.doubleValue()));
            }
            public Number fromString(String s) {
                return 0;
            }
        });
        return x;
    }

    private static void common(XYChart<?, ?> c) {
        c.setLegendVisible(false);
        c.setAnimated(false);
        c.setHorizontalGridLinesVisible(true);
        c.setVerticalGridLinesVisible(false);
        c.setAlternativeRowFillVisible(false);
        c.setAlternativeColumnFillVisible(false);
        c.setHorizontalZeroLineVisible(false);
        c.setVerticalZeroLineVisible(false);
        c.getStyleClass().add("efunds-chart");
    }

    /** The "Spending over time" chart: daily expense as a single area. */
    public static AreaChart<Number, Number> spending(List<Dashboard.Daily> daily) {
        // Clamped to at least 1 so an empty list still yields a 0..0 axis and a tick unit of 1
        // instead of a negative range.
        int n = Math.max(1, daily.size());
        // Aims for about five labels: with 30 days the axis runs 0..29 with unit ceil(29/5)=6,
        // labelling indexes 0, 6, 12, 18 and 24; indexes outside the list get an empty label.
        var x = indexAxis(0, n - 1, Math.max(1, Math.ceil((n - 1) / 5.0)),
                index -> (index >= 0 && index < daily.size())
                        ? Money.day(Money.date(daily.get(index).date)) : "");
        var y = moneyAxis();
        // Spending is plotted from zero, overriding the money axis default.
        y.setForceZeroInRange(true);
        var c = new AreaChart<Number, Number>(x, y);
        common(c);
        c.setCreateSymbols(false);
        c.getStyleClass().add("chart-spending");

        var s = new XYChart.Series<Number, Number>();
        for (int i = 0; i < daily.size(); i++) {
            // The x value is the position in the list, matching the index axis labels above.
            s.getData().add(new XYChart.Data<>(i, daily.get(i).expense));
        }
        c.getData().add(s);
        c.setMinHeight(200);
        c.setPrefHeight(230);
        return c;
    }

    /** A line chart that fills the region between two series (the low/high estimate band). The band is a
     *  polygon drawn by the chart itself beneath the plotted lines. */
    public static class BandChart extends LineChart<Number, Number> {

        /**
         * Unmanaged so the plot's layout pass does not resize or move it; its points are set
         * directly in display coordinates.
         */
        private final Polygon band = new Polygon();
        private XYChart.Series<Number, Number> low;
        private XYChart.Series<Number, Number> high;

        public BandChart(NumberAxis x, NumberAxis y) {
            super(x, y);
            band.getStyleClass().add("chart-band");
            band.setManaged(false);
        }

        public void setBand(XYChart.Series<Number, Number> low, XYChart.Series<Number, Number> high) {
            this.low = low;
            this.high = high;
            // The polygon is only computed during layout, so a layout is requested for the new
            // series to show.
            requestChartLayout();
        }

        @Override
        protected void layoutPlotChildren() {
            // The series nodes are laid out first; the band is then placed under them.
            super.layoutPlotChildren();
            var kids = getPlotChildren();
            if (!kids.contains(band)) {
                // Inserted at index 0 once, so it is drawn beneath every series line.
                kids.add(0, band);
            }
            // Cleared on every layout because the display positions change with the axis range and
            // chart size.
            band.getPoints().clear();
            if (low == null || high == null) {
                return;
            }
            // Trace the high series forward, then the low series backward, to close the polygon.
            for (var d : high.getData()) {
                band.getPoints().addAll(
                        getXAxis().getDisplayPosition(d.getXValue()),
                        getYAxis().getDisplayPosition(d.getYValue()));
            }
            for (int i = low.getData().size() - 1; i >= 0; i--) {
                var d = low.getData().get(i);
                band.getPoints().addAll(
                        getXAxis().getDisplayPosition(d.getXValue()),
                        getYAxis().getDisplayPosition(d.getYValue()));
            }
        }
    }

    /** The forecast chart: the projected balance between its low/high estimates, optionally against a
     *  baseline forecast. */
    public static BandChart forecast(Forecast current, Forecast baseline) {
        // The x axis has n+1 positions: 0 is the start balance and position i holds month i-1.
        var months = current.months;
        int n = months.size();
        // The month axis thins itself when there are many months: quarterly up to two years, half-yearly beyond.
        double tickUnit = n <= 6 ? 1 : n <= 12 ? 2 : n <= 24 ? 3 : 6;
        var x = indexAxis(0, n, tickUnit, i -> {
            if (i == 0) {
                return I18n.t("forecast.now");
            }
            int m = i - 1;
            return (m >= 0 && m < months.size()) ? Money.monthLabel(months.get(m).month) : "";
        });
        var y = moneyAxis();
        var c = new BandChart(x, y);
        common(c);
        // Point markers are only drawn for a year or less, where they stay readable.
        c.setCreateSymbols(n <= 12);
        c.getStyleClass().add("chart-forecast");

        var lo = new XYChart.Series<Number, Number>();
        var hi = new XYChart.Series<Number, Number>();
        var mid = new XYChart.Series<Number, Number>();
        lo.setName(I18n.t("fc.low"));
        hi.setName(I18n.t("fc.high"));
        mid.setName(I18n.t("fc.legendForecast"));
        // All three series start at the same start balance, so the band begins as a single point
        // at "now".
        lo.getData().add(new XYChart.Data<>(0, current.startBalance));
        hi.getData().add(new XYChart.Data<>(0, current.startBalance));
        mid.getData().add(new XYChart.Data<>(0, current.startBalance));
        for (int i = 0; i < n; i++) {
            lo.getData().add(new XYChart.Data<>(i + 1, months.get(i).balanceLow));
            hi.getData().add(new XYChart.Data<>(i + 1, months.get(i).balanceHigh));
            mid.getData().add(new XYChart.Data<>(i + 1, months.get(i).balance));
        }
        // The low and high series are added as plotted lines as well as being the band's edges.
        c.getData().add(lo);
        c.getData().add(hi);

        // The baseline series is always added; it stays empty when no baseline is given.
        var base = new XYChart.Series<Number, Number>();
        if (baseline != null) {
            base.setName(I18n.t("fc.legendBaseline"));
            base.getData().add(new XYChart.Data<>(0, baseline.startBalance));
            // Stops at the shorter of the two forecasts so the baseline never runs past the
            // current forecast's axis.
            for (int i = 0; i < baseline.months.size() && i < n; i++) {
                base.getData().add(new XYChart.Data<>(i + 1, baseline.months.get(i).balance));
            }
        }
        c.getData().add(base);
        c.getData().add(mid); // added last so the main balance line is drawn on top
        c.setBand(lo, hi);
        c.setMinHeight(260);
        c.setPrefHeight(340);
        return c;
    }

    /** Income/expense period bar chart for the analytics screen. */
    public static BarChart<String, Number> periodBars(List<Analytics.Point> pts, String granularity, String kind) {
        var x = new CategoryAxis();
        x.setTickMarkVisible(false);
        x.setTickLabelRotation(0);
        x.setAutoRanging(true);
        var y = moneyAxis();
        y.setForceZeroInRange(true);
        var c = new BarChart<String, Number>(x, y);
        common(c);
        c.setBarGap(2);
        // Gaps shrink as bars multiply: over 40 points get 2, 17 to 40 get 5, and 16 or fewer get
        // 12.
        c.setCategoryGap(pts.size() > 40 ? 2 : pts.size() > 16 ? 5 : 12);

        boolean all = "all".equals(kind);
        var first = new XYChart.Series<String, Number>();
        var second = new XYChart.Series<String, Number>();
        // About twelve visible labels: with 30 points the step is ceil(30/12)=3, so points 0, 3, 6
        // and onward keep their label.
        int step = Math.max(1, (int) Math.ceil(pts.size() / 12.0));
        for (int i = 0; i < pts.size(); i++) {
            var p = pts.get(i);
            String label = periodLabel(p, granularity);
            if (i % step != 0) {
                // A unique invisible category name, so a crowded axis only shows every step-th label.
                label = "\u200b".repeat(i + 1);
            }
            if (all) {
                first.getData().add(new XYChart.Data<>(label, p.income));
                second.getData().add(new XYChart.Data<>(label, p.expense));
            } else {
                // A single-kind chart plots income or expense, falling back to the point's total
                // when that field is zero; any kind other than "income", null included, takes the
                // expense branch.
                first.getData().add(new XYChart.Data<>(label,
                        "income".equals(kind) ? (p.income != 0 ? p.income : p.total)
                                              : (p.expense != 0 ? p.expense : p.total)));
            }
        }
        c.getData().add(first);
        if (all) {
            c.getData().add(second);
        }
        // A null kind gets the expense style class, matching the branch the data took.
        c.getStyleClass().addAll("analytics-bars", "analytics-" + (kind == null ? "expense" : kind));
        c.setMinHeight(220);
        c.setPrefHeight(260);
        return c;
    }

    private static String periodLabel(Analytics.Point p, String g) {
        // Points without a start fall back to their period string as the date source.
        String start = p.start != null ? p.start : p.period;
        if ("month".equals(g)) {
            return Money.monthLabel(start);
        }
        LocalDate d = Money.date(start);
        // When the start does not parse to a date, the raw period is shown instead.
        return d == null ? String.valueOf(p.period) : Money.day(d);
    }

    /** Compact sparkline: a polyline through the values with a dot on the last one. */
    public static Pane sparkline(double[] values, double w, double h, String colorCss) {
        var pane = new Pane();
        pane.setMinSize(w, h);
        pane.setPrefSize(w, h);
        pane.setMaxSize(w, h);
        if (values == null || values.length == 0) {
            return pane;
        }
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (double v : values) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        // A flat series is widened by 1 on each side so the division below is not by zero and the
        // line sits at mid-height.
        if (max - min < 1e-9) {
            min -= 1;
            max += 1;
        }

        var line = new Polyline();
        int n = values.length;
        double lastX = 0, lastY = 0;
        for (int i = 0; i < n; i++) {
            // Points are spread with a 3 px inset on each side: with w=100 and five values, x is
            // 3, 26.5, 50, 73.5 and 97; a single value is centred.
            double x = n == 1 ? w / 2 : 3 + (w - 6) * i / (n - 1);
            // The y axis is inverted so the maximum lands at y=3 and the minimum at h-3.
            double y = 3 + (h - 6) * (1 - (values[i] - min) / (max - min));
            line.getPoints().addAll(x, y);
            lastX = x;
            lastY = y;
        }
        var col = Color.web(colorCss);
        line.setStroke(col);
        line.setStrokeWidth(2);
        line.setStrokeLineJoin(StrokeLineJoin.ROUND);
        line.setFill(null);
        // The dot marks the last value, reusing the final point computed in the loop.
        var dot = new Circle(lastX, lastY, 3, col);
        pane.getChildren().addAll(line, dot);
        return pane;
    }
}
