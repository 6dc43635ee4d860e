/*
 * Builds the signed-in frame: a top bar with brand, notification bell and new-entry button, a
 * wrapping row of one toggle chip per Page, and a content stack showing one page view. navigate is
 * the single path for switching: it records the page, selects its chip, swaps the cached view in
 * and refreshes it. Views are created lazily by view() and reused, so their state survives page
 * changes.
 */
package uz.efunds.ui;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import uz.efunds.I18n;

/**
 * The signed-in main screen: brand, page navigation, the notification bell with its badge and the
 * new-entry button on top; the current page below. Pages are built once and cached.
 */
public class Shell extends BorderPane {

    /** One constant per page view; the nav label is {@code nav.<name lower-case>}. */
    public enum Page { HOME, NOTEBOOK, INCOME, PLANS, FORECAST, ANALYTICS, DEBTS, SUBSCRIPTIONS, SETTINGS }

    /**
     * Both maps are keyed by the enum; tabs is filled for every Page in the constructor, so
     * navigate's lookup never misses.
     */
    private final Map<Page, View> views = new EnumMap<>(Page.class);
    private final Map<Page, ToggleButton> tabs = new EnumMap<>(Page.class);
    private final ToggleGroup group = new ToggleGroup();
    private final StackPane content = new StackPane();
    private final Label badge = Ui.badge("", "badge-bad");
    private Page current;

    public Shell() { this(Page.HOME); }

    /** Opens on {@code page}, e.g. the page that was showing before a language change. */
    public Shell(Page page) {
        FlowPane nav = new FlowPane(6, 6);
        for (Page p : Page.values()) {
            // Chip labels come from keys such as nav.home and nav.subscriptions, laid out in enum
            // order.
            ToggleButton b = new ToggleButton(I18n.t("nav." + p.name().toLowerCase(Locale.ROOT)));
            b.getStyleClass().add("chip");
            b.setToggleGroup(group);
            b.setFocusTraversable(false);
            // In a ToggleGroup, clicking the selected chip would deselect it. navigate selects it
            // again, so one chip always stays on.
            b.setOnAction(e -> navigate(p));
            tabs.put(p, b);
            nav.getChildren().add(b);
        }
        nav.setPrefWrapLength(640);

        Button bell = Ui.iconButton("M12 22c1.1 0 2-.9 2-2h-4c0 1.1.9 2 2 2zm6-6v-5c0-3.07-1.64-5.64-4.5-6.32V4"
                + "c0-.83-.67-1.5-1.5-1.5s-1.5.67-1.5 1.5v.68C7.63 5.36 6 7.92 6 11v5l-2 2v1h16v-1l-2-2z",
                I18n.t("notif.title"));
        bell.setOnAction(e -> NotificationCenter.showList());
        HBox bellBox = Ui.row(2, bell, badge);
        // The badge starts hidden until a count arrives.
        setBadge(0);

        Button add = Ui.primary(I18n.t("action.newEntry"));
        add.setOnAction(e -> quickAdd());

        HBox bar = Ui.row(10, Brand.logo(28), Ui.label("Efunds", "brand-title"), Ui.spacer(), bellBox, add);
        VBox top = new VBox(10, bar, nav);
        top.setPadding(new Insets(14, 20, 6, 20));
        setTop(top);
        setCenter(content);
        navigate(page == null ? Page.HOME : page);
    }

    public Page currentPage() { return current; }

    /** The page's view, created on first use and kept for later visits. */
    public View view(Page p) {
        // The switch covers every constant, so each page maps to exactly one view class, built
        // once per Shell.
        return views.computeIfAbsent(p, k -> switch (k) {
            case HOME -> new HomeView();
            case NOTEBOOK -> new NotebookView();
            case INCOME -> new IncomeView();
            case PLANS -> new PlansView();
            case FORECAST -> new ForecastView();
            case ANALYTICS -> new AnalyticsView();
            case DEBTS -> new DebtsView();
            case SUBSCRIPTIONS -> new SubscriptionsView();
            case SETTINGS -> new SettingsView();
        });
    }

    /** Shows the page and reloads its data, on every visit. */
    public void navigate(Page p) {
        current = p;
        tabs.get(p).setSelected(true);
        View v = view(p);
        // setAll replaces the previous page, so only one view is attached at a time.
        content.getChildren().setAll(v.root());
        v.refresh();
    }

    public void refreshCurrent() {
        if (current != null) view(current).refresh();
    }

    public void quickAdd() { QuickAddSheet.open(null); }

    /** Open-notification count on the bell; hidden at zero. */
    public void setBadge(int n) {
        badge.setText(String.valueOf(n));
        // Making the badge unmanaged as well lets the row close the gap a hidden badge would
        // leave.
        badge.setVisible(n > 0);
        badge.setManaged(n > 0);
    }

    /** Opens a page by its lower-case name (start screen, dev control); unknown ids are logged. */
    public void openDevScreen(String id) {
        for (Page p : Page.values()) {
            // Only exact lower-case names match after trimming: " notebook " opens NOTEBOOK, while
            // "Notebook" and null match nothing.
            if (p.name().toLowerCase(Locale.ROOT).equals(id == null ? null : id.trim())) { navigate(p); return; }
        }
        System.err.println("[shell] unknown screen: " + id);
    }
}
