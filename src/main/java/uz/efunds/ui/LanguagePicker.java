package uz.efunds.ui;

import javafx.scene.layout.Region;

import uz.efunds.App;
import uz.efunds.I18n;

/**
 * The language selector — a {@link Ui.Segmented} pill built from {@link I18n#LANGS}.
 *
 * <ul>
 *   <li>{@link #compact()} — each language's short code.</li>
 *   <li>{@link #full()} — each language's own name.</li>
 * </ul>
 *
 * Both selections drive {@link App#changeLanguage}.
 */
public final class LanguagePicker {

    private LanguagePicker() {}

    /**
     * The order of I18n.LANGS fixes the segment order. The same codes are the values passed to
     * changeLanguage.
     */
    private static final String[] CODES = I18n.LANGS.toArray(new String[0]);

    /** Compact pill using each language's short code — sized to its content. */
    public static Ui.Segmented compact() {
        String[] labels = new String[CODES.length];
        for (int i = 0; i < CODES.length; i++) labels[i] = I18n.t("lang.short." + CODES[i]);
        Ui.Segmented s = build(labels);
        s.getStyleClass().add("lang-compact");
        // A minimum of the preferred size stops the short codes from being truncated.
        s.setMinWidth(Region.USE_PREF_SIZE);
        return s;
    }

    /** Full pill using each language's own name. */
    public static Ui.Segmented full() {
        String[] labels = new String[CODES.length];
        for (int i = 0; i < CODES.length; i++) labels[i] = I18n.t("lang.name." + CODES[i]);
        return build(labels);
    }

    private static Ui.Segmented build(String[] labels) {
        Ui.Segmented s = new Ui.Segmented(CODES, labels);
        s.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        // Selection is set before the listener is attached, so the initial value does not trigger
        // changeLanguage.
        s.select(I18n.lang());
        s.valueProperty().addListener((o, ov, v) -> App.get().changeLanguage(v));
        return s;
    }
}
