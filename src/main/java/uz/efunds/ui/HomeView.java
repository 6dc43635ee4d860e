/*
 * Builds the home dashboard page: refresh asks the API for a Dashboard and render swaps the page's
 * children for rows of cards, each built from one part of that Dashboard. render sets Money's
 * currency before any card is built, so every Money.fmt call without an explicit currency uses the
 * dashboard's currency. The subscriptions card makes its own recurring request and fills its list
 * after it has been returned and placed on the page. Clicks on debt figures and "see all" links go
 * through open, which asks the App's Shell to switch section.
 */
package uz.efunds.ui;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import uz.efunds.App;
import uz.efunds.Currencies;
import uz.efunds.I18n;
import uz.efunds.model.Dashboard;
import uz.efunds.model.Debt;
import uz.efunds.model.DebtSummary;
import uz.efunds.model.Recurring;

public class HomeView implements View {

    /**
     * page holds the cards that render replaces; scroll wraps it and is what root returns, so the
     * node in the scene stays the same across refreshes.
     */
    private final VBox page = Ui.page();
    private final ScrollPane scroll = Ui.scroll(page);

    /**
     * The loading placeholder stays until the first render; the constructor does not call refresh
     * itself.
     */
    public HomeView() { page.getChildren().add(Ui.empty(I18n.t("home.loading"))); }

    @Override public Node root() { return scroll; }

    @Override
    public void refresh() {
        // render runs with the dashboard once Fx.then delivers it, so the page is rebuilt from
        // scratch on every refresh.
        Fx.then(App.api().dashboard(), this::render);
    }

    private void render(Dashboard d) {
        // A null dashboard leaves the current children in place, whether the loading placeholder
        // or the previous render.
        if (d == null) return;
        // This must come before any card is built, or amounts formatted with the default currency
        // would use the previous currency.
        if (d.currency != null) Money.setCurrency(d.currency);
        // setAll drops the previous render's rows, so repeated refreshes do not stack cards.
        page.getChildren().setAll(Ui.cols(20, hero(d), month(d)));
        // Wallets strip + currency converter share a row.
        if (Currencies.supported()) page.getChildren().add(
                Ui.cols(20, WalletsCard.wallets(), WalletsCard.converter()));
        // debts(d) reads d.debts without its own null check, so this guard is what keeps it safe;
        // the subscriptions card is hidden along with it.
        if (d.debts != null) page.getChildren().add(
                Ui.cols(20, debts(d), subscriptions()));
        // spending, categories, upcoming and insights iterate d.daily, d.byCategory, d.upcoming
        // and d.insights directly, so those lists must be non-null.
        page.getChildren().addAll(
                Ui.cols(20, spending(d), categories(d)),
                Ui.cols(20, necessity(d), upcoming(d)),
                insights(d));
    }

    // ---------- hero ----------

    private Node hero(Dashboard d) {
        Label big = Ui.label(Money.fmt(d.balance), "hero-amount");
        HBox head = Ui.row(8, Ui.label(I18n.t("home.totalBalance"), "hero-label"), Ui.spacer());
        // The streak badge appears only for a positive streak; zero or negative adds nothing to
        // the header.
        if (d.streakDays > 0) {
            Label streak = Ui.badge(Money.plural("home.streak", d.streakDays), "badge-accent");
            streak.setGraphic(IconSet.view(IconSet.STREAK, 16));
            streak.setGraphicTextGap(5);
            head.getChildren().add(streak);
        }
        FlowPane stats = new FlowPane(28, 12);
        stats.getChildren().addAll(
                stat(I18n.t("home.free"),     Money.fmt(d.freeBalance), "stat-accent"),
                stat(I18n.t("home.reserved"), Money.fmt(d.reserved), null),
                stat(I18n.t("home.runway"),
                        d.runwayMonths == null ? "—"
                                : I18n.t("home.runwayValue", Money.dec1(d.runwayMonths)),
                        null));
        // net worth — shown only when the user actually has debt data on record
        if (d.netWorth != null && d.debts != null
                && (Math.abs(d.debts.owedToMe) > 0.004 || Math.abs(d.debts.iOwe) > 0.004)) {
            stats.getChildren().add(stat(I18n.t("home.netWorth"),
                    Money.fmt(d.netWorth), "stat-plain"));
        }
        VBox c = Ui.card(head, big, stats);
        c.getStyleClass().add("hero-card");
        c.setSpacing(14);
        // Letting the hero grow takes the spare width in the row it shares with the month card.
        HBox.setHgrow(c, Priority.ALWAYS);
        return c;
    }

    /**
     * cls adds a second style class to the value label; null keeps only "stat-value".
     */
    private VBox stat(String label, String value, String cls) {
        Label v = Ui.label(value, "stat-value");
        if (cls != null) v.getStyleClass().add(cls);
        return new VBox(3, Ui.label(label, "stat-label"), v);
    }

    // ---------- month ----------

    private Node month(Dashboard d) {
        // Missing months become fresh Month objects, so the fields below can be read without null
        // checks.
        Dashboard.Month m = d.month != null ? d.month : new Dashboard.Month();
        Dashboard.Month p = d.prevMonth != null ? d.prevMonth : new Dashboard.Month();
        String name = Money.monthName(LocalDate.now());

        GridPane g = new GridPane();
        g.setHgap(24);
        g.setVgap(14);
        // The grid is two by two: income and expenses on top, net and savings rate below; upIsGood
        // is false only for expenses, where growth is bad.
        g.add(monthStat(I18n.t("home.income"), Money.fmt(m.income), "amount-income",
                delta(m.income, p.income, true)), 0, 0);
        g.add(monthStat(I18n.t("home.expenses"), Money.fmt(m.expense), "amount-expense",
                delta(m.expense, p.expense, false)), 1, 0);
        g.add(monthStat(I18n.t("home.net"), Money.signed(m.net),
                m.net >= 0 ? "amount-income" : "amount-expense",
                delta(m.net, p.net, true)), 0, 1);
        g.add(monthStat(I18n.t("home.savingsRate"), Money.pct(m.savingsRate), "stat-plain",
                deltaPts(m.savingsRate, p.savingsRate)), 1, 1);

        // The same constraints object is added twice, giving both columns half the grid's width.
        ColumnConstraints cc = new ColumnConstraints();
        cc.setPercentWidth(50);
        g.getColumnConstraints().addAll(cc, cc);

        VBox c = Ui.card(
                Ui.row(8, Ui.label(name, "card-title"), Ui.spacer(),
                        Ui.label(I18n.t("home.vsLastMonth"), "muted-small")),
                g);
        c.setMinWidth(300);
        return c;
    }

    private VBox monthStat(String label, String value, String cls, Node delta) {
        Label v = Ui.label(value, "month-value", cls);
        return new VBox(2, Ui.label(label, "stat-label"), v, delta);
    }

    private Label delta(double now, double prev, boolean upIsGood) {
        // A previous value within a cent of zero gives no percentage, which avoids dividing by it:
        // a dash if now is exactly zero, otherwise the "new this month" text.
        if (Math.abs(prev) < 0.01) {
            return Ui.label(now == 0 ? "—" : I18n.t("home.newThisMonth"), "delta", "delta-flat");
        }
        // Dividing by the absolute previous value keeps the sign meaningful for negative bases:
        // net moving from -100 to -50 gives +50%, an improvement; income from 100 to 120 gives
        // +20%, "▲ 20%", styled good.
        double pct = (now - prev) / Math.abs(prev) * 100.0;
        boolean good = upIsGood ? pct >= 0 : pct <= 0;
        // Changes under half a percent get no arrow and the flat style, e.g. 0.4% shows as "0%".
        String arrow = pct > 0.5 ? "▲ " : pct < -0.5 ? "▼ " : "";
        return Ui.label(arrow + Math.round(Math.abs(pct)) + "%", "delta",
                Math.abs(pct) < 0.5 ? "delta-flat" : good ? "delta-good" : "delta-bad");
    }

    private Label deltaPts(double now, double prev) {
        // Savings rates are fractions, so the difference times 100 is percentage points: 0.25
        // against 0.20 gives 5, shown "▲" and good; any rise counts as good here.
        double pts = (now - prev) * 100.0;
        String arrow = pts > 0.5 ? "▲ " : pts < -0.5 ? "▼ " : "";
        return Ui.label(arrow + I18n.t("home.pts", Math.round(Math.abs(pts))), "delta",
                Math.abs(pts) < 0.5 ? "delta-flat" : pts > 0 ? "delta-good" : "delta-bad");
    }

    // ---------- debts ----------
    // Shared helper: route to a section and optionally a specific debt direction.
    private static void open(Shell.Page p, String tab) {
        // Without a shell there is nowhere to navigate, so the click does nothing.
        Shell sh = App.get().shell();
        if (sh == null) return;
        // The tab is set on the debts view before navigating to it; the cast relies on
        // sh.view(DEBTS) returning a DebtsView.
        if (tab != null && p == Shell.Page.DEBTS)
            ((DebtsView) sh.view(p)).showTab(tab);
        sh.navigate(p);
    }

    private Node debts(Dashboard d) {
        DebtSummary s = d.debts;
        Button all = new Button(I18n.t("home.seeAll"));
        all.getStyleClass().add("btn-link");
        all.setOnAction(e -> open(Shell.Page.DEBTS, null));
        HBox head = Ui.row(10, IconSet.tile(IconSet.DEBTS, 30),
                Ui.label(I18n.t("nav.debts"), "card-title"), Ui.spacer(), all);

        VBox c = Ui.card(head);
        c.setSpacing(16);
        HBox.setHgrow(c, Priority.ALWAYS);
        c.setMinWidth(300);

        // "None" needs both totals under half a cent and no next due debt; then the card shows an
        // empty-state text and a button that opens the editor for a new lent debt.
        boolean none = Math.abs(s.owedToMe) < 0.005 && Math.abs(s.iOwe) < 0.005
                && s.nextDue == null;
        if (none) {
            // Nothing on record yet — a calm nudge instead of two zeros.
            Button add = Ui.ghost(I18n.t("debt.new"));
            add.setOnAction(e -> DebtsView.openEditor(null, "lent", null, null));
            c.getChildren().addAll(
                    Ui.wrapLabel(I18n.t("home.debtsEmpty"), "muted"), add);
            return c;
        }

        // Each figure opens its tab: "owed to me" is lent, "I owe" is borrowed.
        VBox owed = new VBox(3, Ui.label(I18n.t("debt.owedToMe"), "stat-label"),
                Ui.label(Money.fmt(s.owedToMe, s.currency), "month-value", "amount-income"));
        VBox mine = new VBox(3, Ui.label(I18n.t("debt.iOwe"), "stat-label"),
                Ui.label(Money.fmt(s.iOwe, s.currency), "month-value", "amount-expense"));
        owed.setOnMouseClicked(e -> open(Shell.Page.DEBTS, "lent"));
        mine.setOnMouseClicked(e -> open(Shell.Page.DEBTS, "borrowed"));
        owed.getStyleClass().add("clickable");
        mine.getStyleClass().add("clickable");
        GridPane g = new GridPane();
        g.setHgap(24);
        g.add(owed, 0, 0);
        g.add(mine, 1, 0);
        ColumnConstraints cc = new ColumnConstraints();
        cc.setPercentWidth(50);
        g.getColumnConstraints().addAll(cc, cc);
        c.getChildren().add(g);

        // Unlike the hero, this row needs only a net worth value, since the empty case has already
        // returned above.
        if (d.netWorth != null) {
            c.getChildren().add(Ui.row(8,
                    Ui.label(I18n.t("home.netWorth"), "muted"), Ui.spacer(),
                    Ui.label(Money.fmt(d.netWorth), "fact-value")));
        }
        if (s.nextDue != null) {
            Debt n = s.nextDue;
            VBox who = new VBox(2, Ui.label(n.counterparty, "row-title"),
                    Ui.label(I18n.t(n.isLent() ? "debt.owesYou" : "debt.youOwe"), "row-sub"));
            VBox right = new VBox(3, Ui.label(Money.fmt(n.remaining, n.currency), "upcoming-amount"),
                    DebtsView.dueChip(n));
            right.setAlignment(Pos.CENTER_RIGHT);
            HBox row = Ui.row(12, Ui.personAvatar(n.counterparty, 38), who, Ui.spacer(), right);
            row.getStyleClass().addAll("upcoming-row", "clickable");
            // The next-due row opens the tab named by that debt's direction.
            row.setOnMouseClicked(e -> open(Shell.Page.DEBTS, n.direction));
            c.getChildren().addAll(Ui.label(I18n.t("home.nextDue"), "stat-label"), row);
        }
        // The overdue badge appears only for a positive count.
        if (s.overdueCount > 0) {
            Label warn = Ui.label(Money.plural("debt.overdueCount", s.overdueCount),
                    "badge", "badge-bad");
            c.getChildren().add(warn);
        }
        return c;
    }

    // ---------- subscriptions ----------

    private Node subscriptions() {
        Button all = new Button(I18n.t("home.seeAll"));
        all.getStyleClass().add("btn-link");
        all.setOnAction(e -> open(Shell.Page.SUBSCRIPTIONS, null));
        // The total starts blank and is filled when the recurring list arrives; the card is
        // returned before that request finishes.
        Label total = Ui.label("", "card-figure", "stat-plain");
        VBox list = new VBox(10, Ui.empty(I18n.t("common.loading")));
        VBox c = Ui.card(Ui.row(10, IconSet.tile(IconSet.RECURRING, 30),
                        Ui.label(I18n.t("nav.subscriptions"), "card-title"),
                        Ui.spacer(), total, all),
                list);
        c.setSpacing(16);
        HBox.setHgrow(c, Priority.ALWAYS);
        c.setMinWidth(300);

        Fx.then(App.api().recurring(), rs -> {
            // Clearing first removes the loading placeholder before rows or the empty state are
            // added.
            list.getChildren().clear();
            List<Recurring> active = new ArrayList<>();
            double month = 0;
            // Inactive entries are skipped; only entries with a main-currency monthly cost add to
            // the monthly total, but all active ones are listed.
            if (rs != null) for (Recurring r : rs) {
                if (!r.active) continue;
                active.add(r);
                if (r.monthlyCostMain != null) month += r.monthlyCostMain;
            }
            // Dates compare as strings, so undated entries, mapped to "9999", sort after
            // year-first dates, putting the soonest charges first.
            active.sort(Comparator.comparing(r -> r.nextDate == null ? "9999" : r.nextDate));
            total.setText(active.isEmpty() ? "" : I18n.t("rec.perMonth", Money.fmt(month)));
            if (active.isEmpty()) {
                Button add = Ui.ghost(I18n.t("rec.new"));
                add.setOnAction(e -> SubscriptionsView.openEditor(null, null));
                list.getChildren().addAll(
                        Ui.wrapLabel(I18n.t("home.subsEmpty"), "muted"), add);
                return;
            }
            // At most the three nearest active entries are shown; the rest stay behind the "see
            // all" link.
            for (int i = 0; i < Math.min(3, active.size()); i++) {
                Recurring r = active.get(i);
                VBox left = new VBox(2, Ui.label(r.displayName(), "row-title"),
                        Ui.label(r.nextDate == null ? "" : Money.day(r.nextDate) + " · "
                                + Money.relative(r.nextDate), "row-sub"));
                HBox row = Ui.row(12, IconSet.tile(SubscriptionsView.icon(r), 38),
                        left, Ui.spacer(), Ui.label(Money.fmt(r.amount, r.currency), "row-amount"));
                row.getStyleClass().add("upcoming-row");
                list.getChildren().add(row);
            }
        }, e -> list.getChildren().setAll(Ui.empty(I18n.t("home.subsEmpty"))));
        return c;
    }

    // ---------- spending ----------

    private Node spending(Dashboard d) {
        // The total sums every daily expense in the list and is formatted in the currency set by
        // render, which the header label names.
        double total = d.daily.stream().mapToDouble(x -> x.expense).sum();
        Node chart = d.daily.isEmpty() ? Ui.empty(I18n.t("home.noSpending"))
                : Charts.spending(d.daily);
        VBox c = Ui.card(
                // Label the currency the total is shown in.
                Ui.row(8, Ui.label(I18n.t("home.spending30"), "card-title"),
                        Ui.label(I18n.t("common.inCurrency", Money.currency()), "in-currency"),
                        Ui.spacer(), Ui.label(Money.fmt(total), "card-figure")),
                chart);
        HBox.setHgrow(c, Priority.ALWAYS);
        return c;
    }

    // ---------- categories ----------

    private Node categories(Dashboard d) {
        VBox list = new VBox(14);
        int shown = 0;
        for (Dashboard.CategoryShare cs : d.byCategory) {
            // The counter is compared before it increments, so entries 0 to 5 are shown and the
            // seventh breaks the loop; order is whatever the dashboard supplies.
            if (shown++ >= 6) break;
            HBox top = Ui.row(10, IconSet.category(cs.category, 30),
                    Ui.label(I18n.cat(cs.category), "cat-name"), Ui.spacer(),
                    Ui.label(Money.fmt(cs.amount), "cat-amount"),
                    Ui.label(Money.pct(cs.share), "cat-share"));
            list.getChildren().add(new VBox(6, top, Ui.bar(cs.share, "fill-accent")));
        }
        if (list.getChildren().isEmpty()) list.getChildren().add(Ui.empty(I18n.t("home.noCategories")));
        VBox c = Ui.card(I18n.t("home.whereItGoes"), list);
        c.setMinWidth(300);
        return c;
    }

    // ---------- necessity ----------

    private Node necessity(Dashboard d) {
        // A missing necessity block becomes a fresh object so the three amounts can be summed
        // without null checks.
        Dashboard.Necessity n = d.necessity != null ? d.necessity : new Dashboard.Necessity();
        double total = n.essential + n.optional + n.avoidable;

        HBox stacked = new HBox(3);
        stacked.getStyleClass().add("stacked-bar");
        stacked.setMinHeight(14);
        stacked.setPrefHeight(14);

        String[][] parts = {
                {I18n.t("nec.essential"), "seg-essential"},
                {I18n.t("nec.optional"),  "seg-optional"},
                {I18n.t("nec.avoidable"), "seg-avoidable"}
        };
        double[] vals = {n.essential, n.optional, n.avoidable};

        VBox legend = new VBox(10);
        for (int i = 0; i < 3; i++) {
            // Shares are zero when the total is not positive, avoiding division by zero; e.g. 60,
            // 30 and 10 give 0.6, 0.3 and 0.1.
            double share = total > 0 ? vals[i] / total : 0;
            if (share > 0) {
                Region seg = new Region();
                seg.getStyleClass().addAll("seg-part", parts[i][1]);
                // Each segment's width follows its share of the bar's width, and the 4-pixel
                // minimum keeps a tiny share visible.
                seg.prefWidthProperty().bind(stacked.widthProperty().multiply(share));
                seg.setMinWidth(4);
                stacked.getChildren().add(seg);
            }
            // Every category gets a legend row, even with a zero amount, so the legend always has
            // three rows.
            Region dot = new Region();
            dot.getStyleClass().addAll("legend-dot", parts[i][1]);
            legend.getChildren().add(Ui.row(10, dot, Ui.label(parts[i][0], "cat-name"), Ui.spacer(),
                    Ui.label(Money.fmt(vals[i]), "cat-amount"),
                    Ui.label(Money.pct(share), "cat-share")));
        }
        // With nothing spent, a single grey track fills the bar instead of empty space.
        if (total <= 0) {
            Region seg = new Region();
            seg.getStyleClass().add("bar-track");
            HBox.setHgrow(seg, Priority.ALWAYS);
            stacked.getChildren().add(seg);
        }

        // The avoidable hint replaces the generic one when avoidable spending exceeds 15%: 20 of
        // 100 shows it with 20%, 10 of 100 does not.
        String hint = total > 0 && n.avoidable / total > 0.15
                ? I18n.t("home.avoidableHint", Money.pct(n.avoidable / total))
                : I18n.t("home.necHint");
        VBox c = Ui.card(I18n.t("home.necTitle"), stacked, legend,
                Ui.wrapLabel(hint, "muted"));
        c.setMinWidth(300);
        return c;
    }

    // ---------- upcoming ----------

    private Node upcoming(Dashboard d) {
        VBox list = new VBox(10);
        for (Dashboard.Upcoming u : d.upcoming) {
            VBox left = new VBox(2, Ui.label(u.name, "row-title"),
                    Ui.label(Money.day(u.date) + " · " + Money.relative(u.date), "row-sub"));
            // Falls back to the main currency when the item has none.
            String cur = u.currency == null ? Money.currency() : u.currency;
            VBox right = new VBox(2, Ui.label("≈ " + Money.fmt(u.amount, cur), "upcoming-amount"));
            // A second line in the main currency appears only for foreign-currency items that
            // carry a converted amount.
            if (!Money.isMain(cur) && u.amountMain != null)
                right.getChildren().add(Ui.label("≈ " + Money.fmt(u.amountMain), "amount-main"));
            // The low to high range is shown in the item's own currency under the estimate.
            right.getChildren().add(Ui.label(
                    Money.short_(u.low, cur) + " – " + Money.short_(u.high, cur), "row-sub"));
            right.setAlignment(Pos.CENTER_RIGHT);
            HBox row = Ui.row(12, Ui.avatarWith(IconSet.forCategory(u.name), u.name, true), left, Ui.spacer(), right);
            row.getStyleClass().add("upcoming-row");
            list.getChildren().add(row);
        }
        if (list.getChildren().isEmpty()) list.getChildren().add(Ui.empty(I18n.t("home.noUpcoming")));
        VBox c = Ui.card(
                Ui.row(8, Ui.label(I18n.t("home.upcoming"), "card-title"), Ui.spacer(),
                        Ui.badge(I18n.t("home.mlForecast"), "badge-muted")),
                list);
        HBox.setHgrow(c, Priority.ALWAYS);
        return c;
    }

    // ---------- insights ----------

    private Node insights(Dashboard d) {
        FlowPane flow = Ui.fitFlow(new FlowPane(16, 16));
        flow.getStyleClass().add("insights");
        for (Dashboard.Insight in : d.insights) {
            // A missing kind falls back to "tip", which then picks the icon, the label key and the
            // "insight-" style classes.
            String kind = in.kind == null ? "tip" : in.kind;
            StackPane ic = Ui.iconTile(IconSet.forInsight(kind), 34, 24,
                    "insight-icon", "insight-" + kind);
            VBox card = new VBox(10,
                    Ui.row(10, ic, Ui.label(I18n.key("insight.", kind), "insight-kind", "insight-" + kind)),
                    Ui.wrapLabel(in.title, "insight-title"),
                    Ui.wrapLabel(in.body, "insight-body"));
            card.getStyleClass().addAll("card", "insight-card", "insight-card-" + kind);
            // Subtracting 32, the two 16-pixel gaps, and dividing by three fits three cards per
            // row, e.g. 1000 pixels gives 322 each; the 240 minimum drops to fewer per row on
            // narrow windows.
            card.prefWidthProperty().bind(flow.widthProperty().subtract(32).divide(3).subtract(1));
            card.setMinWidth(240);
            flow.getChildren().add(card);
        }
        // With no insights an empty box is returned, so no section heading is shown.
        if (flow.getChildren().isEmpty()) return new VBox();
        return new VBox(12, Ui.label(I18n.t("home.insights"), "section-title"), flow);
    }
}
