/*
 * Shows income sources as a grid of cards, with a summary line and an add button above it. The
 * constructor builds the page with a loading placeholder. Each refresh fetches the sources and
 * hands them to render, which rebuilds the grid from scratch. Adding a source, or editing one from
 * its card, opens a sheet around a SourceEditor. A successful save or delete closes the sheet,
 * shows a toast and refreshes the current view, which lands back in render.
 */
package uz.efunds.ui;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import uz.efunds.App;
import uz.efunds.I18n;
import uz.efunds.model.Prediction;
import uz.efunds.model.Source;

/**
 * Money sources — expected amounts on the pay-days-of-the-month you set (e.g. 7th &amp; 22nd).
 */
public class IncomeView implements View {

    /**
     * Holds one card per source, or one placeholder or empty-state card; render replaces its whole
     * content each time.
     */
    private final FlowPane grid = Ui.fitFlow(new FlowPane(18, 18));
    private final Label summary = Ui.label("", "muted");
    private final ScrollPane scroll;

    public IncomeView() {
        Button add = Ui.primary(I18n.t("inc.add"));
        add.setGraphic(Ui.icon("M19 13h-6v6h-2v-6H5v-2h6V5h2v6h6v2z", 14, "icon-dark"));
        add.setOnAction(e -> openEditor(null));

        scroll = Ui.scroll(Ui.page(Ui.row(12, summary, Ui.spacer(), add), grid));
        // Stays visible until the first render clears the grid.
        grid.getChildren().add(Ui.empty(I18n.t("common.loading")));
    }

    @Override public Node root() { return scroll; }

    @Override public void refresh() {
        Fx.then(App.api().sources(), this::render);
    }

    private void render(List<Source> sources) {
        // Clearing first keeps repeated refreshes from stacking duplicate cards.
        grid.getChildren().clear();
        if (sources == null || sources.isEmpty()) {
            summary.setText("");
            VBox c = Ui.card(
                Ui.label(I18n.t("inc.emptyTitle"), "card-title"),
                Ui.wrapLabel(I18n.t("inc.emptyBody"), "muted"));
            c.setMaxWidth(520);
            grid.getChildren().add(c);
            return;
        }
        // Sum the active sources' expected amounts PER currency — a mixed set (e.g. six ₽ + one ₸)
        // must show a separate line for each, never one total summed across different currencies.
        Map<String, Double> monthly = new LinkedHashMap<>();
        // Paused sources still get a card and are counted, but add nothing to the totals.
        // Insertion order follows first appearance: active RUB 1000, then KZT 2000, then RUB 500
        // gives {RUB: 1500, KZT: 2000}.
        for (Source s : sources) if (s.active) monthly.merge(cur(s), s.expectedAmount, Double::sum);
        // If every source is paused the map is empty, so a single zero amount is shown instead of
        // an empty string.
        String total = monthly.isEmpty() ? Money.fmt(0)
            : monthly.entrySet().stream().map(e -> Money.fmt(e.getValue(), e.getKey())).collect(Collectors.joining(" + "));
        // The count uses all sources, paused ones included, unlike the total.
        summary.setText(Money.plural("inc.count", sources.size()) + " · " + I18n.t("inc.expectedMonthly", total));

        for (Source s : sources) grid.getChildren().add(card(s));
    }

    /** "Paid on the 7th & 22nd" — or a note when there's no fixed pay day. */
    private String payDays(Source s) {
        // A null or empty list means no fixed pay day.
        if (s.payDays == null || s.payDays.isEmpty()) return I18n.t("inc.irregular");
        List<String> ds = s.payDays.stream()
            .map(d -> d == 31 ? I18n.t("inc.lastDay") : Money.ordinal(d)).collect(Collectors.toList());
        String joined = ds.size() == 1 ? ds.get(0)
            : String.join(", ", ds.subList(0, ds.size() - 1)) + I18n.t("inc.and") + ds.get(ds.size() - 1);
        return I18n.t("inc.paidOn", joined);
    }

    /** A source's currency, with a safe fallback. */
    private static String cur(Source s) { return s.currency == null ? Money.currency() : s.currency; }

    private Node card(Source s) {
        String cur = cur(s);
        Button edit = Ui.iconButton("M3 17.25V21h3.75L17.81 9.94l-3.75-3.75L3 17.25zM20.71 7.04c.39-.39.39-1.02 0-1.41l-2.34-2.34c-.39-.39-1.02-.39-1.41 0l-1.83 1.83 3.75 3.75 1.83-1.83z",
            I18n.t("common.edit"));
        edit.getStyleClass().add("btn-icon-sm");
        edit.setOnAction(e -> openEditor(s));

        HBox head = Ui.row(12, Ui.avatar(s.kind, true),
            new VBox(2, Ui.label(s.name, "row-title"),
                Ui.wrapLabel(I18n.key("srckind.", s.kind) + " · " + payDays(s), "row-sub")),
            Ui.spacer());
        // Adding the badge before the edit button keeps the button in the rightmost slot.
        if (!s.active) head.getChildren().add(Ui.badge(I18n.t("inc.paused"), "badge-muted"));
        head.getChildren().add(edit);

        VBox c = Ui.card(head,
            Ui.row(6, Ui.label(I18n.t("inc.expected"), "stat-label"), Ui.spacer(),
                Ui.label(I18n.t("inc.perMonth", Money.fmt(s.expectedAmount, cur)), "fact-value")));

        Prediction p = s.prediction;
        if (p != null) {
            VBox pred = new VBox(8);
            pred.getStyleClass().add("prediction-box");

            HBox top = Ui.row(8,
                Ui.icon("M7 2v11h3v9l7-12h-4l4-8z", 14, "icon-accent"),
                Ui.label(I18n.t("inc.next"), "stat-label"), Ui.spacer(),
                Ui.label(Money.day(p.nextDate) + " · " + Money.relative(p.nextDate), "muted-small"));

            Label amt = Ui.label("≈ " + Money.fmt(p.amount, cur), "prediction-amount");
            Label range = Ui.label(I18n.t("inc.likely", Money.short_(p.low, cur), Money.short_(p.high, cur)), "muted");

            // A confidence of 0.6 or more gets the accent fill; 0.59 gets the warning fill.
            HBox conf = Ui.row(10, Ui.label(I18n.t("inc.confidence"), "stat-label"),
                Ui.bar(p.confidence, p.confidence >= 0.6 ? "fill-accent" : "fill-warning"),
                Ui.label(Money.pct(p.confidence), "fact-value"));
            // Child 1 is the bar, so it stretches to fill the space between the label and the
            // percentage.
            HBox.setHgrow(conf.getChildren().get(1), Priority.ALWAYS);

            Label method = Ui.label(
                (p.method == null ? "" : p.method) + (p.samples > 0 ? " · " + Money.plural("inc.learned", p.samples) : " · " + I18n.t("inc.noHistory")),
                "muted-small");
            pred.getChildren().addAll(top, amt, range, conf, method);
            c.getChildren().add(pred);
        } else {
            c.getChildren().add(Ui.label(I18n.t("inc.noPrediction"), "muted"));
        }
        // These widths let the flow pane fit cards between 300 and 440 px.
        c.setPrefWidth(360);
        c.setMinWidth(300);
        c.setMaxWidth(440);
        return c;
    }

    private void openEditor(Source s) {
        boolean edit = s != null;
        SourceEditor ed = new SourceEditor(edit);
        // Loading only happens when editing, so a new source starts from the editor's defaults.
        if (edit) ed.load(s);

        Button save = Ui.primary(I18n.t(edit ? "common.save" : "inc.add"));
        save.setDefaultButton(true);
        Button cancel = Ui.ghost(I18n.t("common.cancel"));
        cancel.setOnAction(e -> App.closeSheet());

        HBox buttons = Ui.row(10);
        if (edit) {
            Button del = Ui.danger(I18n.t("common.delete"));
            del.setOnAction(e -> {
                // Delete takes two clicks. The first click marks the button with "confirm" and
                // relabels it; only the second click sends the request. The mark lives on this
                // button, so reopening the sheet starts over.
                if (!"confirm".equals(del.getUserData())) {
                    del.setUserData("confirm");
                    del.setText(I18n.t("common.confirmDelete"));
                    return;
                }
                Fx.then(App.api().deleteSource(s.id), v -> {
                    App.closeSheet();
                    App.toast(I18n.t("inc.deleted"));
                    App.refreshCurrent();
                });
            });
            buttons.getChildren().add(del);
        }
        buttons.getChildren().addAll(Ui.spacer(), cancel, save);

        save.setOnAction(e -> {
            Map<String, Object> body = ed.toBody(edit);
            // A null body means the editor rejected the input, so the sheet stays open.
            if (body == null) return;
            // An update targets the existing id, while a create sends the body alone.
            Fx.then(edit ? App.api().updateSource(s.id, body) : App.api().createSource(body), r -> {
                App.closeSheet();
                App.toast(I18n.t(edit ? "qa.saved" : "inc.added"));
                App.refreshCurrent();
            });
        });

        VBox sheet = new VBox(16,
            Ui.row(8, Ui.label(I18n.t(edit ? "inc.editTitle" : "inc.newTitle"), "sheet-title"),
                Ui.spacer(), NotificationCenter.closeButton()),
            ed, buttons);
        App.showSheet(sheet);
    }
}
