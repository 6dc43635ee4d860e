package uz.efunds.ui;

import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import uz.efunds.App;
import uz.efunds.Currencies;
import uz.efunds.I18n;
import uz.efunds.api.ApiClient;
import uz.efunds.model.Source;

/**
 * The shared "income source" form: name + kind + pay days + expected amount, and
 * optionally an active toggle.
 */
public class SourceEditor extends VBox {

    /**
     * These values are sent as "kind". Labels come from the "srckind." keys.
     */
    public static final List<String> KINDS = List.of("salary", "freelance", "side_project", "other");

    private final TextField name = Ui.field(I18n.t("src.namePrompt"));
    private final Ui.ChipGroup kind = new Ui.ChipGroup(KINDS, v -> I18n.key("srckind.", v));
    private final Ui.DayPicker days = new Ui.DayPicker();
    private final TextField amount = Ui.amountField("0");
    private final CheckBox active = new CheckBox(I18n.t("src.active"));
    private final CurrencyPicker currency = new CurrencyPicker(null);
    /**
     * Read once, so the amount row layout is fixed for this form.
     */
    private final boolean multi = Currencies.supported();

    /** @param showActive include the active toggle. */
    public SourceEditor(boolean showActive) {
        super(14);
        // New forms start as salary and active.
        kind.select("salary");
        active.setSelected(true);
        // The hidden toggle is also unmanaged, so it leaves no gap. It stays selected, but toBody
        // only sends it when asked.
        active.setVisible(showActive);
        active.setManaged(showActive);
        getChildren().addAll(
                Ui.formRow(I18n.t("src.name"), name),
                Ui.formRow(I18n.t("src.kind"), kind),
                Ui.formRow(I18n.t("src.payDays"), days),
                multi ? Ui.formRow(I18n.t("src.expectedMulti"), amountWithCurrency())
                      : Ui.formRow(I18n.t("src.expected", Money.symbol()), amount),
                active);
    }

    private Node amountWithCurrency() {
        // Only the amount field grows. The currency picker keeps its own width.
        HBox.setHgrow(amount, Priority.ALWAYS);
        HBox h = Ui.row(10, amount, currency);
        h.setMaxWidth(Double.MAX_VALUE);
        return h;
    }

    /** Set the selected currency. */
    public void setCurrency(String c) { currency.set(c); }

    /** Seed the form from an existing source (edit mode). */
    public void load(Source s) {
        // A null source leaves the form unchanged.
        if (s == null) return;
        name.setText(s.name);
        kind.select(s.kind);
        days.setDays(s.payDays);
        // The expected amount is in the source's own currency — show it under that code.
        if (s.currency != null) currency.set(s.currency);
        // Formatted with the source's currency, matching the code shown in the picker.
        amount.setText(Money.plain(s.expectedAmount, s.currency));
        active.setSelected(s.active);
    }

    /** Pre-fill just the name. */
    public void setName(String n) { name.setText(n); }

    /** Validate and build the request body, or null (toast shown) if invalid. */
    public Map<String, Object> toBody(boolean includeActive) {
        if (name.getText().isBlank()) { App.toastError(I18n.t("src.errName")); return null; }
        double a = Money.parse(amount.getText());
        // NaN marks unparseable input. Zero is accepted and negatives are rejected.
        if (Double.isNaN(a) || a < 0) { App.toastError(I18n.t("src.errAmount")); return null; }
        Map<String, Object> m = ApiClient.body("name", name.getText().trim(),
                "kind", kind.get() == null ? "other" : kind.get(),
                "pay_days", days.getDays(),
                "expected_amount", a,
                "currency", multi ? currency.get() : null);
        if (includeActive) m.put("active", active.isSelected());
        return m;
    }

    /** Nothing typed or picked yet. */
    public boolean isBlank() {
        // Kind and currency are ignored, and whitespace-only text counts as blank.
        return name.getText().isBlank() && amount.getText().isBlank() && days.getDays().isEmpty();
    }
}
