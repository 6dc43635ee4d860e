/*
 * Suggests known payees for a text field in a context menu below it. A lookup runs 220 ms after
 * the last edit, or when the field gains focus while empty, and lists up to eight matches. A
 * response is dropped if the text has changed since, or shown only if the field still holds focus.
 * Choosing a row writes the payee name into the field, and the picking flag stops that write from
 * starting another lookup.
 */
package uz.efunds.ui;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Side;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.util.Duration;

import uz.efunds.App;
import uz.efunds.I18n;
import uz.efunds.model.Payee;

/** A payee text field with autocomplete: as the user types it suggests known
 *  payees, marking those linked to a recurring template. */
public class PayeeField extends TextField {

  private final ContextMenu menu = new ContextMenu();
  /**
   * Each keystroke restarts the pause, so a burst of typing produces one lookup, 220 ms after the
   * last change.
   */
  private final PauseTransition debounce = new PauseTransition(Duration.millis(220));

  public PayeeField() {
    setPromptText(I18n.t("payee.prompt"));
    getStyleClass().add("input");
    menu.getStyleClass().add("payee-menu");

    debounce.setOnFinished(e -> lookup());
    textProperty().addListener((o, ov, nv) -> {
      // Edits made while the field is not focused, or while a suggestion is being applied, start
      // no lookup.
      if (!picking && owner()) debounce.playFromStart();
    });
    // look up payees as soon as the field is focused and empty
    focusedProperty().addListener((o, was, is) -> {
      if (is && getText().isBlank()) debounce.playFromStart();
      if (!is) menu.hide();
    });
  }

  private boolean picking;

  private void lookup() {
    String q = getText().trim();
    // whenComplete may run off the FX thread, so every menu change is posted to it.
    App.api().payees(q).whenComplete((list, err) -> Platform.runLater(() -> {
      if (!q.equals(getText().trim())) return; // stale: the text moved on since this lookup
      menu.getItems().clear();
      if (err != null || list == null || list.isEmpty() || !owner()) {
        menu.hide();
        return;
      }
      int n = 0;
      for (Payee p : list) {
        // The exact current text (ignoring case) is skipped and not counted toward the eight.
        if (p.payee == null || p.payee.equalsIgnoreCase(q)) continue; // hide exact self
        // The post-increment lets eight rows through; the ninth candidate breaks the loop.
        if (n++ >= 8) break;
        HBox row = Ui.row(10, IconSet.tile(p.recurringId != null ? IconSet.RECURRING : IconSet.PAYEE, 26),
            Ui.label(p.payee, "payee-name"), Ui.spacer(),
            Ui.label(I18n.t("payee.countTotal", p.count, Money.short_(p.totalMain)), "muted-small"));
        // Rows are at least 260 px wide, otherwise the field width minus 24.
        row.setPrefWidth(Math.max(260, getWidth() - 24));
        CustomMenuItem it = new CustomMenuItem(row, true);
        it.setOnAction(e -> {
          picking = true;
          setText(p.payee);
          positionCaret(p.payee.length());
          picking = false;
          menu.hide();
        });
        menu.getItems().add(it);
      }
      // Filtering can leave nothing, e.g. when the only match is the typed text itself, so the
      // menu hides.
      if (menu.getItems().isEmpty()) menu.hide();
      else if (!menu.isShowing()) menu.show(this, Side.BOTTOM, 0, 4);
    }));
  }

  private boolean owner() {
    return isFocused() || (getScene() != null && getScene().getFocusOwner() == this);
  }

  /**
   * Returns the trimmed text, or null when it is blank.
   */
  public String value() {
    String s = getText() == null ? "" : getText().trim();
    return s.isEmpty() ? null : s;
  }
}
