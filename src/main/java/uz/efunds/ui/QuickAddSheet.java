package uz.efunds.ui;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import uz.efunds.App;
import uz.efunds.Currencies;
import uz.efunds.I18n;
import uz.efunds.api.ApiClient;
import uz.efunds.model.Categories;
import uz.efunds.model.Source;
import uz.efunds.model.Transaction;

/**
 * The sheet for adding or editing an entry. On open the amount has focus,
 * typing a note suggests a category after a short pause while the category
 * is still on auto, and the primary button saves.
 */
public final class QuickAddSheet {
    /** The auto-categorize entry in the category chip strip. */
    private static final String AUTO = "";

    private QuickAddSheet() {}

    /**
     * The expense / income / (debt) switch, shared by every place that opens
     * a write form. Debt is offered only when the v12 features are on.
     */
    static Ui.Segmented modeSwitch(String selected) {
        boolean debts = App.v12();
        Ui.Segmented s = debts
                ? new Ui.Segmented(new String[] { "expense", "income", "debt" },
                new String[] { I18n.t("kind.expense"), I18n.t("kind.income"), I18n.t("kind.debt") })
                : new Ui.Segmented(new String[] { "expense", "income" },
                new String[] { I18n.t("kind.expense"), I18n.t("kind.income") });
        s.getStyleClass().add("segmented-lg");
        if (selected != null) s.select(selected);
        return s;
    }

    public static void open(Transaction existing) {
        open(existing, null, null, null);
    }

    /**
     * Opens a new entry preset to the given kind, amount text and currency.
     */
    static void openAs(String kind, String amountText, String currency) {
        open(null, kind, amountText, currency);
    }

    private static void open(Transaction existing, String startKind, String amountText, String currency) {
        boolean edit = existing != null;

        // Editing never offers debt, whatever the v12 switch says.
        Ui.Segmented kind = edit ? new Ui.Segmented(new String[] { "expense", "income" },
                new String[] { I18n.t("kind.expense"), I18n.t("kind.income") })
                : modeSwitch(startKind == null ? "expense" : startKind);
        kind.getStyleClass().add("segmented-lg");

        TextField amount = Ui.amountField("0");
        amount.getStyleClass().add("big-amount");
        if (amountText != null) amount.setText(amountText);
        boolean multi = Currencies.supported();
        CurrencyPicker cur = new CurrencyPicker(edit && existing.currency != null ? existing.currency
                : (currency != null ? currency : Currencies.lastUsed()));

        // curTouched marks a currency change, so the async last-used default
        // never overrides a pick made before it arrives.
        boolean[] curTouched = { edit };
        // Every value change counts, including ones made from code, such as the source listener
        // below.
        cur.valueProperty().addListener((v, a, b) -> curTouched[0] = true);
        // With multiple currencies the picker stands in front of the amount;
        // otherwise only the currency symbol is shown.
        Label sym = Ui.label(Money.symbol(), "big-currency");
        HBox amountRow = multi ? Ui.row(12, amount, cur) : Ui.row(10, sym, amount);
        HBox.setHgrow(amount, Priority.ALWAYS);

        Ui.ChipGroup cats = new Ui.ChipGroup();
        TextField note = Ui.field(I18n.t("qa.notePrompt"));
        // Payee field, shown only when the v12 features are on.
        PayeeField payee = new PayeeField();
        if (edit && existing.payee != null) payee.setText(existing.payee);
        Label payeeLabel = Ui.label(I18n.t("payee.label"), "form-label");
        VBox payeeRow = new VBox(6, payeeLabel, payee);
        boolean v12 = App.v12();
        payeeRow.setVisible(v12);
        payeeRow.setManaged(v12);
        Label autoHint = Ui.label("", "auto-hint");
        // An empty hint takes no layout space.
        autoHint.managedProperty().bind(autoHint.textProperty().isNotEmpty());

        Ui.Segmented necessity = new Ui.Segmented(
                new String[] { "essential", "optional", "avoidable" },
                new String[] { I18n.t("nec.essential"), I18n.t("nec.optional"), I18n.t("nec.avoidable") });
        necessity.select("optional");

        // Source: income-only.
        ComboBox<Source> source = new ComboBox<>();
        source.setPromptText(I18n.t("qa.sourcePrompt"));
        source.setMaxWidth(Double.MAX_VALUE);
        source.getStyleClass().add("input");
        DatePicker date = Ui.datePicker(LocalDate.now());
        date.getStyleClass().add("input");
        date.setMaxWidth(Double.MAX_VALUE);

        VBox necessityRow = Ui.formRow(I18n.t("qa.necessity"), necessity);
        VBox sourceRow = Ui.formRow(I18n.t("qa.source"), source);

        // Expense shows necessity; income shows source — never both.
        Runnable applyKind = () -> {
            // Debt leaves the form as it is, because the kind listener has already opened the loan
            // editor.
            if ("debt".equals(kind.get())) return; // debt is handled by the loan editor
            boolean income = "income".equals(kind.get());
            payeeLabel.setText(I18n.t(income ? "payee.labelIncome" : "payee.label"));
            Categories c = App.categories();
            List<String> items = new ArrayList<>();
            // Auto-categorize is offered only when adding; when editing, the
            // entry's own category stays pickable instead.
            if (!edit) items.add(AUTO);
            items.addAll(income ? c.income : c.expense);
            // Keeps an entry's category that is missing from the cached lists selectable, so
            // editing does not drop it.
            if (edit && existing.category != null && !items.contains(existing.category)) {
                items.add(existing.category);
            }
            cats.setItems(items, v -> v.isEmpty() ? I18n.t("qa.auto") : I18n.cat(v),
                    v -> IconSet.view(v.isEmpty() ? IconSet.AUTO : IconSet.forCategory(v), 18));
            // A default is picked only when nothing is selected yet, so switching between expense
            // and income keeps an existing choice.
            if (cats.get() == null) cats.select(edit ? existing.category : AUTO);
            necessityRow.setVisible(!income);
            necessityRow.setManaged(!income);
            sourceRow.setVisible(income);
            sourceRow.setManaged(income);
            amount.getStyleClass().removeAll("big-amount-income", "big-amount-expense");
            amount.getStyleClass().add(income ? "big-amount-income" : "big-amount-expense");
        };
        kind.valueProperty().addListener((v, a, b) -> {
            // The debt mode hands the entered amount over to the loan editor.
            if ("debt".equals(b)) {
                // The currency is passed only when several currencies are supported; otherwise the
                // loan editor gets null.
                DebtsView.openEditor(null, "lent", amount.getText(), multi ? cur.get() : null);
                return;
            }
            applyKind.run();
        });

        // Auto-categorize on note change (only while category is still AUTO and
        // the user hasn't picked one).
        PauseTransition deb = new PauseTransition(Duration.millis(450));
        // Each note or category change restarts the 450 ms pause, so only the last edit in a burst
        // triggers a lookup.
        deb.setOnFinished(e -> {
            if (AUTO.equals(cats.get()) && !note.getText().isBlank()) {
                String q = note.getText().trim();
                App.api().categorize(q, kind.get()).whenComplete((s, err) ->
                        Platform.runLater(() -> {
                            // The suggestion only fills the hint. The category stays AUTO, the
                            // empty string is sent on save, and the toast then shows the category
                            // that came back. A reply for an older note, or after a category was
                            // picked, is dropped.
                            if (err == null && s != null && s.category != null && !s.category.isBlank()
                                    && AUTO.equals(cats.get()) && q.equals(note.getText().trim())) {
                                autoHint.setText(Ui.txt(I18n.t("qa.autoHint",
                                        I18n.cat(s.category),
                                        Math.round(s.confidence * 100.0) + "%")));
                            }
                        }));
            } else {
                // The hint is cleared once a category is picked or the note is blank.
                autoHint.setText("");
            }
        });
        note.textProperty().addListener((v, a, b) -> deb.playFromStart());
        cats.valueProperty().addListener((v, a, b) -> {
            // Switching back to auto runs the suggestion again for the current note.
            if (!AUTO.equals(b)) autoHint.setText(""); else deb.playFromStart();
        });

        // This runs only when adding with several currencies and no remembered currency. One entry
        // is fetched, and errors are ignored.
        if (multi && !edit && !Currencies.lastUsedKnown()) {
            // No remembered currency yet: seed it from the most recent entry.
            Fx.then(App.api().transactions(null, null, 1), list -> {
                if (list != null && !list.isEmpty() && list.get(0).currency != null) {
                    Currencies.setLastUsed(list.get(0).currency);
                    // Setting the picker here fires the listener above and marks it touched, so
                    // the flag is cleared again. A later source pick or manual change still marks
                    // it.
                    if (!curTouched[0]) { cur.set(list.get(0).currency); curTouched[0] = false; }
                }
            }, err -> {});
        }

        // Picking a source carries its currency over to the picker.
        source.valueProperty().addListener((v, a, b) -> {
            if (multi && b != null && b.currency != null) cur.set(b.currency);
        });
        Fx.then(App.api().sources(), list -> {
            source.getItems().setAll(list);
            // Selecting the entry's source also fires the source listener, so the picker takes
            // that source's currency when it has one.
            if (edit && existing.sourceId != null) {
                for (Source s : list) {
                    if (s.id.equals(existing.sourceId)) {
                        source.getSelectionModel().select(s);
                    }
                }
            }
        });

        // No categories cached yet: load them on open and fill the chip strip.
        if (App.categories().expense.isEmpty()) {
            Fx.then(App.api().categories(), c -> {
                if (c != null) {
                    App.get().loadCategories();
                    // Unlike applyKind, this always resets the selection and does not add an
                    // entry's category that is absent from the list.
                    applyCats(c, cats, kind, edit, existing);
                }
            });
        }

        // Selecting the kind fires its listener, which runs applyKind. The explicit run below
        // still applies it when the kind was already "expense" and no change event fired.
        if (edit) {
            kind.select(existing.kind);
            amount.setText(Money.plain(existing.amount, existing.currency));
            note.setText(existing.note == null ? "" : existing.note);
            if (existing.necessity != null) necessity.select(existing.necessity);
            LocalDate d = Money.date(existing.occurredOn);
            if (d != null) date.setValue(d);
        }
        applyKind.run();
        // This runs after applyKind so that the chip strip already holds the entry's category,
        // including one added because it was not in the cached list.
        if (edit) cats.select(existing.category);

        Button save = Ui.primary(I18n.t(edit ? "qa.saveChanges" : "qa.add"));
        save.setDefaultButton(true);
        save.getStyleClass().add("btn-lg");
        Button cancel = Ui.ghost(I18n.t("common.cancel"));
        cancel.setOnAction(e -> App.closeSheet());

        HBox buttons = Ui.row(10);
        if (edit) {
            Button del = Ui.danger(I18n.t("common.delete"));
            // The armed state lives in the button's user data and lasts until the sheet closes.
            del.setOnAction(e -> {
                // First click arms the button, second deletes — no modal.
                if (!"confirm".equals(del.getUserData())) {
                    del.setUserData("confirm");
                    del.setText(I18n.t("common.confirmDelete"));
                    return;
                }
                Fx.then(App.api().deleteTransaction(existing.id),
                        v -> { App.closeSheet(); App.toast(I18n.t("qa.deleted")); App.refreshCurrent(); });
            });
            buttons.getChildren().add(del);
        }
        buttons.getChildren().addAll(Ui.spacer(), cancel, save);

        save.setOnAction(e -> {
            double v = Money.parse(amount.getText());
            // NaN from an unparsable text, zero and negative amounts are all rejected before
            // anything is sent.
            if (Double.isNaN(v) || v <= 0) { App.toastError(I18n.t("common.errAmount")); amount.requestFocus(); return; }
            boolean income = "income".equals(kind.get());
            // No selection is sent as auto.
            String cat = cats.get() == null ? AUTO : cats.get();
            Map<String, Object> body = ApiClient.body(
                    "kind", kind.get(),
                    "amount", v,
                    "currency", multi ? cur.get() : null,
                    "category", cat,
                    "note", note.getText().trim(),
                    // An emptied payee on an entry that had one is sent as ""
                    // so it gets cleared; otherwise an empty payee is null.
                    "payee", v12 ? (payee.value() == null
                            ? (edit && existing.payee != null ? "" : null)
                            : payee.value()) : null,
                    "necessity", income ? null : necessity.get(),
                    "source_id", income && source.getValue() != null ? source.getValue().id : null,
                    "occurred_on", (date.getValue() == null ? LocalDate.now() : date.getValue()).toString()
            );
            // This blocks double submits. The button is re-enabled only on failure, because
            // success closes the sheet.
            save.setDisable(true);
            Fx.then(edit ? App.api().updateTransaction(existing.id, body) : App.api().createTransaction(body), t -> {
                // The currency is remembered only after a successful save.
                if (multi) Currencies.setLastUsed(cur.get());
                App.closeSheet();
                App.toast(I18n.t(edit ? "qa.saved" : (income ? "qa.incomeAdded" : "qa.expenseAdded"))
                        + (t != null && t.category != null && cat.isEmpty() ? " · " + I18n.cat(t.category) : ""));
                App.refreshCurrent();
            }, err -> save.setDisable(false));
        });

        VBox sheet = new VBox(18,
                Ui.row(10, Ui.label(I18n.t(edit ? "qa.editTitle" : "action.newEntry"), "sheet-title"), Ui.spacer(),
                        NotificationCenter.closeButton()),
                kind,
                amountRow,
                Ui.formRow(I18n.t("qa.category"), cats),
                autoHint,
                Ui.formRow(I18n.t("qa.note"), note),
                payeeRow,
                necessityRow,
                sourceRow,
                Ui.formRow(I18n.t("qa.date"), date),
                buttons);
        sheet.setAlignment(Pos.TOP_LEFT);
        App.showSheet(sheet);
        // Deferred so focus is requested after the sheet is shown.
        Platform.runLater(amount::requestFocus);
    }

    /**
     * Refills the chip strip for the current kind once the categories arrive, preceded by auto
     * when adding. It selects the entry's category when editing, or auto otherwise.
     */
    private static void applyCats(Categories c, Ui.ChipGroup cats, Ui.Segmented kind, boolean edit, Transaction existing) {
        boolean income = "income".equals(kind.get());
        List<String> items = new ArrayList<>();
        if (!edit) items.add(AUTO); // never offer auto on an edit
        items.addAll(income ? c.income : c.expense);
        cats.setItems(items, v -> v.isEmpty() ? I18n.t("qa.auto") : I18n.cat(v),
                v -> IconSet.view(v.isEmpty() ? IconSet.AUTO : IconSet.forCategory(v), 18));
        cats.select(edit ? existing.category : AUTO);
    }
}
