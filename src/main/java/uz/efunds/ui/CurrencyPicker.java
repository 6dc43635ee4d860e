/*
 * Shows a button that displays the selected currency code, its symbol and an icon, and opens a
 * popup for picking a different one. Clicking toggles a Popup that is built fresh on each opening.
 * The popup shows either the favourite currencies with a "more" button or a search field above a
 * scrollable list, and allMode decides which comes first. Clicking a row sets value, which fires
 * the listener that redraws the button, and then hides the popup. Outside code can read and watch
 * the choice through get and valueProperty.
 */
package uz.efunds.ui;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;

import uz.efunds.App;
import uz.efunds.Currencies;
import uz.efunds.I18n;

/** Compact currency selector. Shows favourites first, with a searchable full list. */
public class CurrencyPicker extends Button {

    private final ObjectProperty<String> value = new SimpleObjectProperty<>();
    private Popup popup;
    private boolean allMode;

    public CurrencyPicker(String initial) {
        getStyleClass().add("currency-picker");
        setFocusTraversable(false);
        setMinWidth(Region.USE_PREF_SIZE);
        // Registered before the first set so the button text follows every later change of the
        // value, including those made by row clicks.
        value.addListener((obs, o, n) -> refresh());
        // Codes are uppercased with Locale.ROOT so the default locale's casing rules cannot alter
        // them.
        value.set(initial == null ? Currencies.main() : initial.toUpperCase(Locale.ROOT));
        refresh();
        setOnAction(e -> toggle());
    }

    public String get() {
        return value.get();
    }

    public void set(String code) {
        // Null or blank codes are ignored and the current value stays.
        if (code != null && !code.isBlank()) {
            value.set(code.toUpperCase(Locale.ROOT));
        }
    }

    public ObjectProperty<String> valueProperty() {
        return value;
    }

    /** Open straight into the full searchable currency list instead of the favourites. */
    public CurrencyPicker showAllFirst() {
        allMode = true;
        return this;
    }

    private void refresh() {
        String c = value.get();
        if (c == null) {
            return;
        }
        String sym = Money.symbol(c);
        // The symbol is shown after two spaces unless it equals the code ignoring case, so a code
        // with no separate symbol is not shown twice.
        setText(sym.equalsIgnoreCase(c) ? c : c + "  " + sym);
        setGraphic(IconSet.view(IconSet.forCurrency(c), 18));
        setGraphicTextGap(7);
    }

    private void toggle() {
        // A click while the popup is open only closes it.
        if (popup != null && popup.isShowing()) {
            popup.hide();
            return;
        }
        popup = new Popup();
        popup.setAutoHide(true);
        popup.setHideOnEscape(true);
        VBox box = new VBox(2);
        box.getStyleClass().add("currency-popup");
        // The popup shows in its own window outside the button's scene, so the app stylesheet is
        // attached to its content directly.
        box.getStylesheets().add(App.stylesheet());
        box.setPrefWidth(300);
        if (allMode) {
            fillAll(box, "");
        } else {
            fillFavourites(box);
        }
        popup.getContent().setAll(box);
        Bounds b = localToScreen(getBoundsInLocal());
        // Placed in screen coordinates, left-aligned under the button with a 6 px gap.
        popup.show(this, b.getMinX(), b.getMaxY() + 6);
    }

    private void fillFavourites(VBox box) {
        box.getChildren().clear();
        for (String c : Currencies.favourites()) {
            box.getChildren().add(row(c));
        }
        Button more = new Button(I18n.t("cur.more"));
        more.getStyleClass().add("currency-more");
        more.setMaxWidth(Double.MAX_VALUE);
        more.setAlignment(Pos.CENTER_LEFT);
        // Replaces the favourites in the same box with the searchable full list without closing
        // the popup.
        more.setOnAction(e -> fillAll(box, ""));
        box.getChildren().add(more);
    }

    private void fillAll(VBox box, String q) {
        box.getChildren().clear();
        TextField search = new TextField(q);
        search.setPromptText(I18n.t("cur.search"));
        search.getStyleClass().add("currency-search");
        VBox list = new VBox(2);
        ScrollPane sp = new ScrollPane(list);
        sp.setFitToWidth(true);
        sp.setPrefViewportHeight(300);
        sp.getStyleClass().add("sheet-scroll");
        Consumer<String> filter = s -> {
            list.getChildren().clear();
            // The query is trimmed and lowercased once; matches compares it against lowercased
            // code and name.
            String n = s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
            List<String> favs = Currencies.favourites();
            for (String c : favs) {
                if (matches(c, n)) {
                    list.getChildren().add(row(c));
                }
            }
            for (String c : Currencies.all()) {
                // Favourites were already listed at the top, so they are skipped here to avoid
                // showing them twice.
                if (!favs.contains(c) && matches(c, n)) {
                    list.getChildren().add(row(c));
                }
            }
            if (list.getChildren().isEmpty()) {
                list.getChildren().add(Ui.label(I18n.t("cur.none"), "muted"));
            }
        };
        search.textProperty().addListener((obs, o, n) -> filter.accept(n));
        // Applied once up front so the list is filled before any typing.
        filter.accept(q);
        box.getChildren().addAll(search, sp);
        // Deferred so the field is asked for focus once the popup content is showing.
        Platform.runLater(search::requestFocus);
    }

    private static boolean matches(String code, String q) {
        if (q.isEmpty()) {
            return true;
        }
        // A substring match on either the code or its name, so "dol" and "usd" can both find the
        // same entry.
        return code.toLowerCase(Locale.ROOT).contains(q)
                || Currencies.name(code).toLowerCase(Locale.ROOT).contains(q);
    }

    private Node row(String code) {
        Label codeL = Ui.label(code, "currency-code");
        Label name = Ui.label(Currencies.name(code), "currency-name");
        name.setMaxWidth(170);
        Label sym = Ui.label(Money.symbol(code), "currency-sym");
        HBox h = new HBox(10, IconSet.view(IconSet.forCurrency(code), 20), codeL, name, Ui.spacer(), sym);
        h.setAlignment(Pos.CENTER_LEFT);
        h.getStyleClass().add("currency-row");
        // The current value's row is marked so the present choice stands out in the list.
        if (code.equals(value.get())) {
            h.getStyleClass().add("currency-row-selected");
        }
        h.setOnMouseClicked(e -> {
            value.set(code);
            if (popup != null) {
                popup.hide();
            }
        });
        HBox.setHgrow(name, Priority.SOMETIMES);
        return h;
    }
}
