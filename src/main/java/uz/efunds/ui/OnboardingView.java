/*
 * Runs a three-step first-run wizard as a full-window pane. The steps are choosing a main
 * currency, entering a starting balance (one amount, or several currency rows when multi-currency
 * support is on) and defining money sources. go() swaps each step's node into stepHost with a
 * slide-and-fade, then refreshes the back/next buttons, step label and progress dots. onNext()
 * checks the current step before it advances or calls finish(). finish() builds one payload, posts
 * it, and on success installs the returned user and opens the main shell.
 */
package uz.efunds.ui;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.ParallelTransition;
import javafx.animation.TranslateTransition;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import uz.efunds.App;
import uz.efunds.Currencies;
import uz.efunds.I18n;
import uz.efunds.model.User;

/** Three-step first-run setup: main currency, starting balance, money sources. */
public class OnboardingView extends StackPane {

  /**
   * Bounds go(), decides when Next becomes Finish (index STEPS - 1, i.e. 2) and sets how many
   * progress dots are drawn.
   */
  private static final int STEPS = 3;

  /**
   * Zero-based index of the visible step; only go() assigns it, and go() ignores targets outside
   * 0..STEPS-1.
   */
  private int step = 0;
  private final StackPane stepHost = new StackPane();
  private final Label stepLabel = Ui.label("", "muted-small");
  private final HBox dots = new HBox(6);
  private final Button back = Ui.ghost(I18n.t("common.back"));
  private final Button next = Ui.primary(I18n.t("common.continue"));

  // step 1 — currency
  private final Ui.ChipGroup currency = new Ui.ChipGroup();
  /** Whether starting balances can be entered in several currencies. */
  private final boolean multi = Currencies.supported();
  /** Multi-currency mode: which balances the user holds (currency picker + amount each). */
  private final VBox balancesBox = new VBox(10);
  /**
   * Positional arrays read by index in startingBalances() and the add-currency handler, so element
   * order must stay amount, picker, row; the remove handler deletes its own array by identity.
   */
  private final List<Object[]> balanceRows = new ArrayList<>(); // [TextField amount, CurrencyPicker, HBox row]
  /**
   * A non-blank value here takes priority over the chip selection in selectedCurrency().
   */
  private final TextField otherCurrency = Ui.field(
      I18n.t("onb.otherCurrency"));
  // step 2 — balance (single-currency mode)
  private final TextField balance = Ui.amountField("0");
  private final Label balanceSymbol = Ui.label("", "big-currency");
  // step 3 — sources
  private final VBox sourcesBox = new VBox(14);
  /**
   * Kept in step with sourcesBox: addEditor appends to both and each remove handler drops from
   * both.
   */
  private final List<SourceEditor> editors = new ArrayList<>();

  public OnboardingView() {
    getStyleClass().add("onboarding");

    User u = App.user();
    // Greets by the first space-separated word only, e.g. "Ali Karimov" gives "Ali"; a missing or
    // blank name uses the generic greeting.
    String hello = u != null && u.name != null && !u.name.isBlank()
        ? I18n.t("onb.hiName", u.name.split(" ")[0])
        : I18n.t("onb.hi");

    List<String> popular = new ArrayList<>(Currencies.all());
    // Only the first eight currencies become chips; any other three-letter code can be typed into
    // otherCurrency.
    if (popular.size() > 8) popular = popular.subList(0, 8);
    currency.setItems(popular, c -> c + "  " + Money.symbol(c),
        c -> IconSet.view(IconSet.forCurrency(c), 18));
    currency.select(u != null && u.currency != null ? u.currency : popular.get(0));
    otherCurrency.setMaxWidth(260);
    otherCurrency.textProperty().addListener((o, ov, nv) -> {
      // Typing an unlisted code deselects the chips; clearing the text again does not restore a
      // chip selection.
      if (!nv.isBlank()) currency.select(null); // typing an unlisted code overrides chips
    });

    balance.getStyleClass().add("big-amount");
    balance.setAlignment(javafx.geometry.Pos.CENTER_LEFT);

    back.setOnAction(e -> go(step - 1));
    next.setOnAction(e -> onNext());
    next.setDefaultButton(true);
    next.getStyleClass().add("btn-lg");
    back.getStyleClass().add("btn-lg");

    // Child index 1 must stay the brand title label, because the bindings below read it by position.
    HBox top = Ui.row(10, Brand.logo(28), Ui.label("Efunds", "brand-title"), Ui.spacer(),
        dots, stepLabel, LanguagePicker.compact());
    // The step label takes layout space only when the top row is wider than 520 px; visibility
    // follows, so a hidden label leaves no gap.
    stepLabel.managedProperty().bind(top.widthProperty().greaterThan(520));
    stepLabel.visibleProperty().bind(stepLabel.managedProperty());
    // hide the brand title when the top row is narrow
    top.getChildren().get(1).managedProperty()
        .bind(top.widthProperty().greaterThan(400));
    top.getChildren().get(1).visibleProperty()
        .bind(top.getChildren().get(1).managedProperty());

    Label helloL = Ui.label(hello, "onb-hello");
    helloL.setGraphic(IconSet.view(IconSet.WAVE, 40));
    helloL.setContentDisplay(ContentDisplay.RIGHT);
    helloL.setGraphicTextGap(12);

    HBox nav = Ui.row(10, back, Ui.spacer(), next);
    VBox panel = new VBox(26, top, helloL, stepHost, nav);
    panel.getStyleClass().add("onb-panel");
    panel.setMaxWidth(720);
    // stepHost absorbs the spare height, which keeps the nav row at the bottom of the panel.
    VBox.setVgrow(stepHost, Priority.ALWAYS);
    stepHost.setAlignment(javafx.geometry.Pos.TOP_LEFT);

    // the panel sits in a scroller so it stays reachable when the window is short
    CenteredScrollPane sp = new CenteredScrollPane(panel);
    getChildren().add(sp);

    // step is already 0, so go(0) counts as forward and the first step slides in from the right.
    go(0);
  }

  /**
   * Builds a new wrapper on every call but reuses the long-lived controls, so values entered
   * earlier survive moving back and forth between steps.
   */
  private Node stepNode(int i) {
    switch (i) {
      case 0 -> {
        return new VBox(18, Ui.wrapLabel(I18n.t("onb.q1"), "onb-question"),
            Ui.wrapLabel(I18n.t("onb.q1Hint"), "onb-hint"), currency, otherCurrency);
      }
      case 1 -> {
        if (multi) {
          // Only the first visit seeds a row in the main currency; later visits keep whatever rows
          // already exist.
          if (balanceRows.isEmpty()) addBalanceRow(selectedCurrency());
          Button addCur = Ui.ghost(I18n.t("onb.addCurrency"));
          addCur.setGraphic(Ui.icon("M19 13h-6v6h-2v-6H5v-2h6V5h2v6h6v2z", 14));
          addCur.setOnAction(e -> {
            List<String> used = new ArrayList<>();
            for (Object[] r : balanceRows) used.add(((CurrencyPicker) r[1]).get());
            // Picks the first favourite not yet used by a row; if every favourite is taken,
            // nextCur stays null and addBalanceRow falls back to the main currency.
            String nextCur = null;
            for (String c : Currencies.favourites()) {
              if (!used.contains(c)) { nextCur = c; break; }
            }
            addBalanceRow(nextCur);
          });
          return new VBox(18, Ui.wrapLabel(I18n.t("onb.q2Multi"),
              "onb-question"),
              Ui.wrapLabel(I18n.t("onb.q2MultiHint"), "onb-hint"),
              balancesBox, addCur);
        }
        // Money.symbol() reads the formatter currency that go() set just before this step was
        // built.
        balanceSymbol.setText(Money.symbol());
        HBox amountRow = Ui.row(12, balanceSymbol, balance);
        HBox.setHgrow(balance, Priority.ALWAYS);
        return new VBox(18, Ui.wrapLabel(I18n.t("onb.q2"), "onb-question"),
            Ui.wrapLabel(I18n.t("onb.q2Hint"), "onb-hint"), amountRow);
      }
      // Covers step index 2, the sources step; go() never passes a larger index.
      default -> {
        // The first visit seeds one source with a default name; later visits keep the existing
        // editors.
        if (editors.isEmpty()) addEditor(I18n.t("onb.defaultSource"));
        Button add = Ui.ghost(I18n.t("onb.addSource"));
        add.setOnAction(e -> addEditor(""));
        return new VBox(18, Ui.wrapLabel(I18n.t("onb.q3"), "onb-question"),
            Ui.wrapLabel(I18n.t("onb.q3Hint"), "onb-hint"),
            sourcesBox, add);
      }
    }
  }

  private void addBalanceRow(String cur) {
    TextField amt = Ui.amountField("0");
    amt.getStyleClass().add("big-amount");
    amt.setStyle("-fx-font-size: 26px;");
    // A null code falls back to the main currency chosen in step 0.
    CurrencyPicker pick = new CurrencyPicker(cur == null ? selectedCurrency() : cur);
    Button remove = Ui.iconButton("M19 6.41L17.59 5 12 10.59 6.41 5 5 6.41 10.59 12 5 17.59 6.41 19 12 13.59 17.41 19 19 17.59 13.41 12z",
        I18n.t("common.remove"));
    HBox row = Ui.row(12, amt, pick, remove);
    row.getStyleClass().add("balance-row");
    HBox.setHgrow(amt, Priority.ALWAYS);
    Object[] r = new Object[]{amt, pick, row};
    remove.setOnAction(e -> {
      // At least one row always stays so the balance step is never empty; removing the last one
      // only blanks its amount.
      if (balanceRows.size() <= 1) { amt.setText(""); return; } // last row just clears
      balanceRows.remove(r);
      balancesBox.getChildren().remove(row);
    });
    balanceRows.add(r);
    balancesBox.getChildren().add(row);
    // Focus is deferred until the new row has been laid out in the scene.
    javafx.application.Platform.runLater(amt::requestFocus);
  }

  /** Parses the multi-currency balance rows into backend {@code starting_balances} entries;
   *  blank rows are skipped. Returns null when a row has an unreadable amount. */
  private List<java.util.Map<String, Object>> startingBalances() {
    List<java.util.Map<String, Object>> out = new ArrayList<>();
    for (Object[] r : balanceRows) {
      String text = ((TextField) r[0]).getText();
      // Skipping blanks means all-blank rows yield an empty list, which is not null and so passes
      // validation.
      if (text == null || text.isBlank()) continue;
      double v = Money.parse(text);
      // One unreadable amount rejects the whole set, e.g. "abc" parses to NaN, null comes back and
      // onNext shows the balance error.
      if (Double.isNaN(v)) return null;
      out.add(uz.efunds.api.ApiClient.body("currency", ((CurrencyPicker) r[1]).get(),
          "amount", v));
    }
    return out;
  }

  private void addEditor(String name) {
    SourceEditor ed = new SourceEditor(false);
    ed.setName(name);
    String main = selectedCurrency();
    // New editors start in the main currency; editors already created are not changed if the
    // currency is changed later.
    if (main != null) ed.setCurrency(main);
    VBox card = Ui.card();
    Button remove = Ui.iconButton("M19 6.41L17.59 5 12 10.59 6.41 5 5 6.41 10.59 12 5 17.59 6.41 19 12 13.59 17.41 19 19 17.59 13.41 12z",
        I18n.t("common.remove"));
    // Unlike balance rows, every source card can be removed, and finish then sends an empty
    // sources list.
    remove.setOnAction(e -> {
      editors.remove(ed);
      sourcesBox.getChildren().remove(card);
    });
    card.getChildren().addAll(Ui.row(8, Ui.label(I18n.t("onb.sourceCard"), "card-title"),
        Ui.spacer(), remove), ed);
    editors.add(ed);
    sourcesBox.getChildren().add(card);
  }

  private void go(int i) {
    if (i < 0 || i >= STEPS) return;
    // Moving to the same or a higher index is forward, e.g. 1→2 enters from +40 px while 2→1
    // enters from −40 px.
    boolean forward = i >= step;
    step = i;
    // switch the formatter to the chosen currency before showing the balance step
    if (i == 1) {
      String c = selectedCurrency();
      // Sets the formatter currency before stepNode(1) runs so the balance symbol matches the
      // chosen currency.
      if (c != null) Money.setCurrency(c);
    }
    Node n = stepNode(i);
    // The old step is replaced at once; only the incoming node animates.
    stepHost.getChildren().setAll(n);
    n.setOpacity(0);
    n.setTranslateX(forward ? 40 : -40);
    FadeTransition f = new FadeTransition(Duration.millis(240), n);
    f.setToValue(1);
    TranslateTransition t = new TranslateTransition(Duration.millis(300), n);
    t.setToX(0);
    t.setInterpolator(Interpolator.EASE_OUT);
    new ParallelTransition(f, t).play();

    back.setVisible(i > 0);
    next.setText(I18n.t(i == STEPS - 1 ? "onb.finish" : "common.continue"));
    stepLabel.setText(I18n.t("onb.step", i + 1, STEPS));
    dots.getChildren().clear();
    for (int k = 0; k < STEPS; k++) {
      Region d = new Region();
      // Dots up to and including the current step are lit: at step 1, dots 0 and 1 are on and dot
      // 2 is off.
      d.getStyleClass().add(k <= i ? "dot-on" : "dot");
      dots.getChildren().add(d);
    }
    dots.setAlignment(javafx.geometry.Pos.CENTER);
    // Focus waits until the freshly built balance step is in the scene.
    if (i == 1 && !multi) javafx.application.Platform.runLater(balance::requestFocus);
  }

  private String selectedCurrency() {
    String other = otherCurrency.getText().trim().toUpperCase(java.util.Locale.ROOT);
    // A typed code wins even when invalid: "usd" becomes "USD", but "US" returns null, which
    // blocks step 0 instead of falling back to the chips.
    if (!other.isEmpty()) return other.length() == 3 ? other : null;
    return currency.get();
  }

  private void onNext() {
    if (step == 0 && selectedCurrency() == null) {
      App.toastError(I18n.t("onb.errCurrency"));
      return;
    }
    // Multi mode checks every row through startingBalances(); single mode treats a NaN parse of
    // the one field as unreadable.
    if (step == 1 && (multi ? startingBalances() == null : Double.isNaN(Money.parse(balance.getText())))) {
      App.toastError(I18n.t("onb.errBalance"));
      return;
    }
    if (step < STEPS - 1) {
      go(step + 1);
      return;
    }
    finish();
  }

  private void finish() {
    List<java.util.Map<String, Object>> sources = new ArrayList<>();
    for (SourceEditor ed : editors) {
      if (ed.isBlank()) continue;
      var b = ed.toBody(false);
      // If any non-blank editor yields no body, finish stops without sending and Next stays
      // enabled.
      if (b == null) return;
      sources.add(b);
    }
    int tz = java.time.ZonedDateTime.now(java.time.ZoneId.systemDefault())
        .getOffset().getTotalSeconds() / 60;
    var payload = uz.efunds.api.ApiClient.body(
        "currency", selectedCurrency(),
        "starting_balance", multi ? null : Money.parse(balance.getText()),
        "starting_balances", multi ? startingBalances() : null,
        "tz_offset_minutes", tz,
        "sources", sources);
    // Blocks repeat submissions while the request is pending; only the failure callback enables
    // Next again.
    next.setDisable(true);
    Fx.then(App.api().onboarding(payload), u -> {
      App.get().setUser(u);
      App.toast(I18n.t("onb.done"));
      App.get().showShell();
    }, e -> next.setDisable(false));
  }

  /** ScrollPane that wraps the panel in a centering container, fitted to the
   *  viewport and without a horizontal scrollbar. */
  private static class CenteredScrollPane extends ScrollPane {
    /**
     * Fitting to the viewport lets the StackPane fill it so the panel stays centred, while taller
     * content scrolls vertically.
     */
    CenteredScrollPane(Region panel) {
      var center = new StackPane(panel);
      center.getStyleClass().add("onb-center");
      setContent(center);
      setFitToWidth(true);
      setFitToHeight(true);
      setHbarPolicy(ScrollBarPolicy.NEVER);
      getStyleClass().add("page-scroll");
    }
  }
}
