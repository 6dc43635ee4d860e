/*
 * Provides a six-digit code entry made of six one-character text fields that behave like one
 * input. Each box's TextFormatter rejects non-digit input and replaces its content with a typed
 * digit. A multi-digit paste is deferred to fillFrom, which writes one digit per box. A text
 * listener moves focus forward and calls checkComplete, which passes the joined code to onComplete
 * whenever all six boxes hold a digit. The shared filling flag makes the formatter and listener
 * step aside while fillFrom or clear set several boxes in a row.
 */
package uz.efunds.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;

/** Six separate digit boxes for 6-digit codes. Handles pasting a whole code into any box,
 *  back/arrow navigation, and calls the completion handler once six digits are in. */
public class CodeInput extends HBox {

    public static final int LENGTH = 6;

    private final List<TextField> boxes = new ArrayList<>();
    private Consumer<String> onComplete = c -> {};
    /**
     * True only while fillFrom or clear are writing boxes; it stops the per-box focus jumps and
     * completion checks from firing for each box they set.
     */
    private boolean filling;

    public CodeInput() {
        super(10);
        setAlignment(Pos.CENTER_LEFT);
        getStyleClass().add("code-input");
        for (int i = 0; i < LENGTH; i++) {
            final int idx = i;
            TextField f = new TextField();
            f.getStyleClass().addAll("input", "code-box");
            f.setPrefColumnCount(1);
            f.setAlignment(Pos.CENTER);
            // Only one digit can ever be in a box; a pasted run overflows into the following boxes instead.
            f.setTextFormatter(new TextFormatter<>(c -> {
                if (filling) {
                    return c;
                }
                // Deletions carry empty text and pass through unchanged, which is how backspace
                // and clearing work.
                String added = c.getText() == null ? "" : c.getText().replaceAll("\\D", "");
                if (c.getText() != null && !c.getText().isEmpty() && added.isEmpty()) {
                    return null; // ignore non-digits
                }
                if (added.length() > 1) {
                    // Paste into this box: spread across the boxes from here.
                    Platform.runLater(() -> fillFrom(idx, added));
                    return null;
                }
                if (added.length() == 1) {
                    // Typed over the selected digit.
                    c.setRange(0, c.getControlText().length());
                    c.setText(added);
                    c.setCaretPosition(1);
                    c.setAnchor(1);
                }
                return c;
            }));
            f.textProperty().addListener((obs, o, n) -> {
                if (filling) {
                    return;
                }
                if (n != null && n.length() == 1) {
                    // The last box keeps focus; completion is still checked.
                    if (idx < LENGTH - 1) {
                        boxes.get(idx + 1).requestFocus();
                    }
                    checkComplete();
                }
            });
            f.setOnKeyPressed(e -> {
                // Backspace in an empty box clears the previous box and moves there, so repeated
                // backspaces walk back through the code.
                if (e.getCode() == KeyCode.BACK_SPACE && f.getText().isEmpty() && idx > 0) {
                    TextField prev = boxes.get(idx - 1);
                    prev.clear();
                    prev.requestFocus();
                    e.consume();
                } else if (e.getCode() == KeyCode.LEFT && idx > 0) {
                    boxes.get(idx - 1).requestFocus();
                } else if (e.getCode() == KeyCode.RIGHT && idx < LENGTH - 1) {
                    boxes.get(idx + 1).requestFocus();
                }
            });
            f.focusedProperty().addListener((obs, was, is) -> {
                if (is) {
                    Platform.runLater(f::selectAll);
                }
            });
            boxes.add(f);
            getChildren().add(f);
        }
    }

    private void fillFrom(int start, String digits) {
        filling = true;
        // A full-length paste always fills from the first box; a shorter one starts at the box it
        // was pasted into, and digits past the sixth box are dropped.
        int at = digits.length() >= LENGTH ? 0 : start;
        for (int k = 0; k < digits.length() && at < LENGTH; k++, at++) {
            boxes.get(at).setText(digits.substring(k, k + 1));
        }
        filling = false;
        // Focus goes to the box after the last one filled, clamped to the last box; pasting "1234"
        // into box 3 fills boxes 3 to 5 and focuses box 5.
        boxes.get(Math.min(at, LENGTH - 1)).requestFocus();
        checkComplete();
    }

    private void checkComplete() {
        String c = getCode();
        if (c.length() == LENGTH) {
            onComplete.accept(c);
        }
    }

    public String getCode() {
        StringBuilder sb = new StringBuilder();
        for (TextField f : boxes) {
            sb.append(f.getText() == null ? "" : f.getText());
        }
        return sb.toString();
    }

    public void setCode(String code) {
        // Non-digits are stripped first; null or an all-non-digit code writes nothing and focuses
        // the first box.
        fillFrom(0, code == null ? "" : code.replaceAll("\\D", ""));
    }

    public void clear() {
        filling = true;
        for (TextField f : boxes) {
            f.clear();
        }
        filling = false;
        focusFirst();
    }

    public void focusFirst() {
        Platform.runLater(() -> boxes.get(0).requestFocus());
    }

    public void setOnComplete(Consumer<String> c) {
        this.onComplete = c == null ? s -> {} : c;
    }

    public void setDisableAll(boolean d) {
        for (TextField f : boxes) {
            f.setDisable(d);
        }
    }
}
