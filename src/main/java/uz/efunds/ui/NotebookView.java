/*
 * Builds the full, scrollable transaction history: a toolbar with a search field, an
 * all/income/expense segmented filter and a summary label sits above a list of day groups. Typing
 * restarts a 300 ms pause before refresh, while a filter change refreshes at once; each refresh
 * sends the filter value and the trimmed search text to the transactions API call. Replies go to
 * render, which totals income and expenses, groups transactions by occurredOn in the order
 * received and builds one card per day from the static row builder, which other classes in the
 * package can also call. A sequence counter shared by refresh and its callbacks discards replies
 * to superseded queries.
 */
package uz.efunds.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.animation.PauseTransition;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import uz.efunds.App;
import uz.efunds.I18n;
import uz.efunds.model.Transaction;

/** Full transaction history as a day-grouped notebook, with search + kind filter. */
public class NotebookView implements View {

    /**
     * Holds one VBox per day; until the first reply arrives it shows only the loading placeholder
     * added at the end of the constructor.
     */
    private final VBox list = new VBox(18);
    private final TextField search = Ui.field(I18n.t("nb.search"));
    /**
     * The first array holds the values sent to the API; the empty string stands for all kinds, and
     * render also treats it as "no filter active".
     */
    private final Ui.Segmented filter = new Ui.Segmented(new String[]{"", "income", "expense"},
            new String[]{I18n.t("nb.all"), I18n.t("kind.income"), I18n.t("kind.expense")});
    private final Label summary = Ui.label("", "muted");
    private final VBox root;
    /**
     * Restarted by every text change, so refresh fires only once the user has stopped typing for
     * 300 ms.
     */
    private final PauseTransition debounce = new PauseTransition(Duration.millis(300));
    /**
     * Each refresh captures the incremented value, and its reply renders only if it still matches;
     * with requests 3 and 4 in flight, a late reply to 3 is ignored.
     */
    private int requestSeq;

    public NotebookView() {
        search.getStyleClass().add("search");
        HBox.setHgrow(search, Priority.ALWAYS);
        search.setMaxWidth(420);
        StackPane searchWrap = new StackPane(search,
                Ui.icon("M15.5 14h-.79l-.28-.27C15.41 12.59 16 11.11 16 9.5 16 5.91 13.09 3 9.5 3S3 5.91 3 9.5 5.91 16 9.5 16c1.61 0 3.09-.59 4.23-1.57l.27.28v.79l5 4.99L20.49 19l-4.99-5zm-6 0C7.01 14 5 11.99 5 9.5S7.01 5 9.5 5 14 7.01 14 9.5 11.99 14 9.5 14z",
                        16, "search-icon"));
        // Child index 1 is the icon; it is aligned left, shifted 14 px into the field and made
        // mouse-transparent so clicks reach the text field underneath.
        StackPane.setAlignment(searchWrap.getChildren().get(1), Pos.CENTER_LEFT);
        searchWrap.getChildren().get(1).setTranslateX(14);
        searchWrap.getChildren().get(1).setMouseTransparent(true);
        searchWrap.setMaxWidth(420);
        HBox.setHgrow(searchWrap, Priority.ALWAYS);

        // Debounced server search.
        debounce.setOnFinished(e -> refresh());
        search.textProperty().addListener((o, a, b) -> debounce.playFromStart());
        filter.valueProperty().addListener((o, a, b) -> refresh());

        Node bar = Ui.wrapRow(Ui.WRAP_BELOW, 12, searchWrap, filter, Ui.spacer(), summary);
        bar.getStyleClass().add("toolbar");

        ScrollPane sp = Ui.scroll(Ui.page(list));
        VBox.setVgrow(sp, Priority.ALWAYS);
        root = new VBox(bar, sp);

        list.getChildren().add(Ui.empty(I18n.t("common.loading")));
    }

    @Override public Node root() { return root; }

    @Override public void refresh() {
        int seq = ++requestSeq;
        Fx.then(App.api().transactions(filter.get(), search.getText().trim(), 300),
                txs -> { if (seq == requestSeq) render(txs == null ? List.of() : txs); });
    }

    private void render(List<Transaction> txs) {
        list.getChildren().clear();
        double in = 0, out = 0;
        // Totals use main(t) so amounts in different currencies add up in the main currency; in
        // English with USD, incomes 100 and 50 and an expense of 30 give "+$150.00 / −$30.00".
        for (Transaction t : txs) { if (t.isIncome()) in += main(t); else out += main(t); }
        summary.setText(Money.plural("nb.entries", txs.size()) + " · " + Money.signed(in) + " / " + Money.signed(-out));

        if (txs.isEmpty()) {
            // Picks the "no match" message when either the search text or the kind filter narrowed
            // the query, and the "empty" message otherwise.
            boolean filtered = !search.getText().isBlank() || !filter.get().isEmpty();
            list.getChildren().add(Ui.empty(I18n.t(filtered ? "nb.noMatch" : "nb.empty")));
            return;
        }

        // Group by day, preserving the order from the server.
        Map<String, List<Transaction>> byDay = new LinkedHashMap<>();
        // LinkedHashMap keeps days in first-seen order; transactions without a date share the ""
        // key, for which dayHeader returns an empty header.
        for (Transaction t : txs) byDay.computeIfAbsent(t.occurredOn == null ? "" : t.occurredOn, k -> new ArrayList<>()).add(t);

        for (Map.Entry<String, List<Transaction>> e : byDay.entrySet()) {
            double net = 0;
            // Day net adds incomes and subtracts expenses: 200 income and 80 expense give +120,
            // and a net of exactly 0 is styled as income.
            for (Transaction t : e.getValue()) net += t.isIncome() ? main(t) : -main(t);

            HBox header = Ui.row(8,
                    Ui.label(Money.dayHeader(e.getKey()), "day-header"),
                    Ui.spacer(),
                    Ui.label(Money.signed(net), "day-net", net >= 0 ? "amount-income" : "amount-expense"));

            VBox group = new VBox();
            group.getStyleClass().addAll("card", "tx-group");
            for (Transaction t : e.getValue()) group.getChildren().add(row(t));

            list.getChildren().add(new VBox(8, header, group));
        }
    }

    /**
     * Uses the amount converted to the main currency when present, otherwise the raw amount in the
     * transaction's own currency.
     */
    private static double main(Transaction t) { return t.amountMain != null ? t.amountMain.doubleValue() : t.amount; }

    /** A single transaction row. */
    static Node row(Transaction t) {
        // Title precedence: the note, then the localized category, then a generic untitled label.
        String title = (t.note != null && !t.note.isBlank()) ? t.note
                : (t.category != null && !t.category.isBlank()) ? I18n.cat(t.category) : I18n.t("nb.untitled");

        HBox meta = Ui.row(6, Ui.label(t.category == null ? "" : I18n.cat(t.category), "row-sub"));
        if (t.isIncome() && t.sourceName != null && !t.sourceName.isBlank()) {
            meta.getChildren().addAll(Ui.label("·", "row-sub"), Ui.label(t.sourceName, "row-sub"));
        }
        // Who/what the money went to/from.
        if (t.payee != null && !t.payee.isBlank() && !t.payee.equalsIgnoreCase(title)) {
            Label p = Ui.label(t.payee, "row-sub", "row-payee");
            p.setGraphic(IconSet.view(IconSet.PAYEE, 13)); p.setGraphicTextGap(4);
            meta.getChildren().addAll(Ui.label("·", "row-sub"), p);
        }
        // Necessity badges appear only on expenses.
        if (!t.isIncome() && t.necessity != null) {
            meta.getChildren().add(Ui.badge(I18n.key("nec.", t.necessity), "tag", "tag-" + t.necessity));
        }

        // Meta labels keep their preferred width; only the payee label may shrink.
        for (Node n : meta.getChildren())
            if (n instanceof Region && !n.getStyleClass().contains("row-payee")) ((Region) n).setMinWidth(Region.USE_PREF_SIZE);

        VBox text = new VBox(3, Ui.label(title, "row-title"), meta);
        text.setMinWidth(0);
        HBox.setHgrow(text, Priority.ALWAYS);

        HBox r = Ui.row(14, Ui.avatar(t.category, t.isIncome()), text);

        // Flag amounts that look unusual for their category; minWidth keeps the full text visible.
        if (t.anomaly) {
            Label b = Ui.badge(I18n.t("nb.unusual"), "badge-warning");
            b.setMinWidth(Region.USE_PREF_SIZE);
            b.setTooltip(new Tooltip(I18n.t("nb.unusualTip", I18n.cat(t.category))));
            r.getChildren().add(b);
        }

        // Shows the amount in the transaction's own currency, negated for expenses so signed adds
        // "+" or "−".
        Label amt = Ui.label(Money.signed(t.isIncome() ? t.amount : -t.amount, t.currency),
                "row-amount", t.isIncome() ? "amount-income" : "amount-expense");
        // The amount column must never give up width to the description — minWidth keeps a HBox
        // from shrinking it below its size, no matter how long the text on the left is.
        amt.setMinWidth(Region.USE_PREF_SIZE);

        // A second "≈" line in the main currency is added only for foreign-currency rows that
        // carry a converted amount.
        if (!Money.isMain(t.currency) && t.amountMain != null) {
            VBox right = new VBox(1, amt, Ui.label("≈ " + Money.fmt(t.amountMain.doubleValue()), "amount-main"));
            right.setAlignment(Pos.CENTER_RIGHT);
            r.getChildren().add(right);
        } else {
            r.getChildren().add(amt);
        }
        r.getStyleClass().add("tx-row");
        // Clicking a row opens the quick-add sheet with this transaction.
        r.setOnMouseClicked(e -> QuickAddSheet.open(t));
        return r;
    }
}
