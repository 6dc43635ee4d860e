package uz.efunds.ui;

import java.util.HashMap;
import java.util.Map;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.ParallelTransition;
import javafx.animation.PauseTransition;
import javafx.animation.TranslateTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import uz.efunds.App;
import uz.efunds.Config;
import uz.efunds.I18n;
import uz.efunds.model.Notification;

/**
 * The "Notification Pop-up". On mobile it is an in-window overlay at the top of
 * the window; on desktop it is a borderless always-on-top {@link Stage} anchored
 * to the top-right of the primary screen (independent of the main window).
 * Cards stack and slide in.
 */
public class NotificationPopup {
  private static final double WIDTH = 380;

  private final NotificationCenter center;
  private Stage stage;            // desktop: borderless always-on-top window
  private final VBox stack = new VBox(12);
  private final Map<String, VBox> cards = new HashMap<>();
  /**
   * Fixed at construction; every later branch between overlay and Stage follows this flag.
   */
  private final boolean inWindow = Config.isMobile(); // mobile → in-window pop-up, no Stage

  NotificationPopup(NotificationCenter center) {
    this.center = center;
  }

  private void ensureStage() {
    if (inWindow) { ensureOverlay(); return; }
    if (stage != null) return;
    // Transparent stage style plus transparent scene fill leaves only the cards visible, with no
    // window frame or background.
    stage = new Stage(StageStyle.TRANSPARENT);
    stage.setAlwaysOnTop(true);
    stage.setTitle(I18n.t("notif.windowTitle"));
    stack.setPadding(new Insets(14));
    stack.getStyleClass().add("notif-stack");
    stack.setPrefWidth(WIDTH);
    stack.setMinWidth(WIDTH);
    stack.setMaxWidth(WIDTH);
    Scene scene = new Scene(stack, Color.TRANSPARENT);
    scene.setFill(Color.TRANSPARENT);
    scene.getStylesheets().add(App.stylesheet());
    stage.setScene(scene);
    // Re-anchor whenever the stack resizes (cards added/removed) so it stays
    // top-right and follows the stack's current height.
    stack.heightProperty().addListener((o, a, b) -> reposition());
  }

  /** Mobile: render the notifications overlaid at the top of the window. */
  private void ensureOverlay() {
    // A stack that already has a parent is already in the overlay layer, so it is not added twice.
    if (stack.getParent() != null) return;
    StackPane layer = App.bannerLayer();
    stack.setPadding(new Insets(8));
    stack.getStyleClass().add("notif-stack");
    stack.setMaxWidth(WIDTH);
    stack.setMaxHeight(Region.USE_PREF_SIZE);      // only as tall as its cards
    stack.setPickOnBounds(false);                   // click-through where no card
    StackPane.setAlignment(stack, Pos.TOP_CENTER);
    layer.getChildren().add(stack);
  }

  private void reposition() {
    if (inWindow || stage == null) return;
    // Inset 12 px from the right edge: a visual bound maxX of 1920 gives x = 1920 − 380 − 12 =
    // 1528.
    stage.sizeToScene();   // recompute to the stack's current content height
    Rectangle2D vb = Screen.getPrimary().getVisualBounds();
    stage.setX(vb.getMaxX() - WIDTH - 12);
    stage.setY(vb.getMinY() + 8);
  }

  /** Show (deduped by id) and remove when the user answers / it is resolved. */
  public void show(Notification n) {
    if (cards.containsKey(n.id)) return;
    ensureStage();

    VBox card = NotificationCard.build(n, center, () -> remove(n.id), true);
    cards.put(n.id, card);

    // Index 0 puts the newest card on top.
    stack.getChildren().add(0, card);
    // Starts 420 px right, wider than the 380 px stack, fully transparent, then slides and fades
    // in.
    card.setTranslateX(420);
    card.setOpacity(0);
    if (inWindow) stack.setVisible(true);   // overlay shows without stealing focus
    else {
      if (!stage.isShowing()) stage.show();
      reposition();
      stage.toFront();
    }

    TranslateTransition t = new TranslateTransition(Duration.millis(420), card);
    t.setToX(0);
    t.setInterpolator(Interpolator.SPLINE(0.2, 0.9, 0.3, 1));
    FadeTransition f = new FadeTransition(Duration.millis(300), card);
    f.setToValue(1);
    new ParallelTransition(t, f).play();

    // Notifications that take no input auto-ack after 12s.
    if (n.input == null) {
      PauseTransition auto = new PauseTransition(Duration.seconds(12));
      // Only acks if the card is still showing; a card answered or removed earlier is no longer in
      // `cards`.
      auto.setOnFinished(e -> { if (cards.containsKey(n.id)) { center.ack(n); remove(n.id); } });
      auto.play();
    }
  }

  /** Animate out and drop a card by id. */
  void remove(String id) {
    // Taking the card out of the map first makes a second remove for the same id return early.
    VBox card = cards.remove(id);
    if (card == null) return;
    TranslateTransition t = new TranslateTransition(Duration.millis(260), card);
    t.setToX(420);
    t.setInterpolator(Interpolator.EASE_IN);
    FadeTransition f = new FadeTransition(Duration.millis(260), card);
    f.setToValue(0);
    ParallelTransition p = new ParallelTransition(t, f);
    p.setOnFinished(e -> {
      stack.getChildren().remove(card);
      if (stack.getChildren().isEmpty()) hide(); else reposition();
    });
    p.play();
  }

  public void hideAll() {
    // Clears without animation; pending auto-ack timers then find no card and do nothing.
    cards.clear();
    stack.getChildren().clear();
    hide();
  }

  private void hide() {
    // Hiding the stack leaves no transparent overlay catching clicks.
    if (inWindow) stack.setVisible(false);   // leaves no transparent click-eating overlay
    else if (stage != null) stage.hide();
  }
}
