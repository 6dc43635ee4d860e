/*
 * Builds the settings page as a scroll of cards for the profile, notifications, developer API keys
 * and account, plus a favourite-currencies card when `Currencies.supported()` is true. The
 * constructor lays out every card once. `refresh` then reloads the user and the key list, and
 * updates the connection label. Profile, favourite and key actions each send a request and redraw
 * the affected part from the server's reply, storing a returned user through `App.get().setUser`.
 * `renderFavourites` reads `Money.currency()` to mark the main currency, so it runs after each
 * user update.
 */
package uz.efunds.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import uz.efunds.App;
import uz.efunds.Currencies;
import uz.efunds.I18n;
import uz.efunds.api.ApiClient;
import uz.efunds.model.ApiKey;
import uz.efunds.model.User;

/** Profile, currencies, notifications, developer API keys and sign out. */
public class SettingsView implements View {

    private final TextField name = Ui.field(I18n.t("auth.namePrompt"));
    /**
     * Shown only when `multi` is false; the multi-currency layout uses `mainPicker` instead.
     */
    private final ComboBox<String> currency = new ComboBox<>();
    private final VBox keysList = new VBox(8);
    private final VBox newKeyBox = new VBox(10);
    private final TextField keyName = Ui.field(I18n.t("set.keyNamePrompt"));
    private final Label connection = Ui.label("", "muted-small");
    /**
     * Assigned as the constructor's last step and returned by `root`.
     */
    private final ScrollPane scroll;

    /**
     * Read once per view and chooses both the currency control in the profile card and whether the
     * favourites card is built.
     */
    private final boolean multi = Currencies.supported();
    private final CurrencyPicker mainPicker = new CurrencyPicker(null);
    /**
     * Its managed flag is bound to non-empty text, so clearing the text also removes the label
     * from layout.
     */
    private final Label mainWarn = Ui.wrapLabel("", "warn-note");
    /**
     * Cleared and refilled by each `renderFavourites` call.
     */
    private final FlowPane favBox = new FlowPane(8, 8);

    public SettingsView() {
        currency.getItems().addAll(Arrays.asList(Money.COMMON));
        // Editable so a code outside `Money.COMMON` can be typed; `saveProfile` prefers the editor
        // text over the selected value.
        currency.setEditable(true);
        currency.getStyleClass().add("input");
        currency.setMaxWidth(Double.MAX_VALUE);

        Button saveProfile = Ui.primary(I18n.t("set.saveProfile"));
        saveProfile.setOnAction(e -> saveProfile());

        // With no signed-in user the email label is left empty.
        User u = App.user();
        VBox profile = Ui.card(I18n.t("set.profile"),
                Ui.cols(12,
                        Ui.formRow(I18n.t("auth.name"), name),
                        multi ? Ui.formRow(I18n.t("set.mainCurrency"), new VBox(6, mainPicker, mainWarn))
                              : Ui.formRow(I18n.t("set.currency"), currency)).breakpoint(300),
                Ui.formRow(I18n.t("set.language"), LanguagePicker.full()),
                Ui.row(8, Ui.label(u != null ? u.email : "", "muted"), Ui.spacer(), saveProfile));

        // --- developer API keys --------------------------------------------------------
        Button create = Ui.primary(I18n.t("set.createKey"));
        create.setOnAction(e -> createKey());
        HBox.setHgrow(keyName, Priority.ALWAYS);
        // Hidden and unmanaged, so it takes no space until `createKey` fills and shows it.
        newKeyBox.setVisible(false);
        newKeyBox.setManaged(false);
        newKeyBox.getStyleClass().add("new-key-box");

        VBox keys = Ui.card(
                Ui.row(10, Ui.icon("M12.65 10C11.83 7.67 9.61 6 7 6c-3.31 0-6 2.69-6 6s2.69 6 6 6c2.61 0 4.83-1.67 5.65-4H17v4h4v-4h2v-4H12.65zM7 14c-1.1 0-2-.9-2-2s.9-2 2-2 2 .9 2 2-.9 2-2 2z", 18, "icon-accent"),
                        Ui.label(I18n.t("set.apiKeys"), "card-title")),
                Ui.wrapLabel(I18n.t("set.apiKeysHelp"), "muted"),
                Ui.row(10, keyName, create),
                newKeyBox,
                keysList);

        // --- notifications ------------------------------------------------------------------
        Ui.Segmented kind = new Ui.Segmented(
                new String[]{"income_prompt", "expense_reminder", "goal", "insight"},
                new String[]{I18n.t("notifkind.income_prompt"), I18n.t("notifkind.expense_reminder"),
                        I18n.t("notifkind.goal"), I18n.t("notifkind.insight")});
        Button test = Ui.ghost(I18n.t("set.sendTest"));
        test.setGraphic(Ui.icon("M12 22c1.1 0 2-.9 2-2h-4c0 1.1.89 2 2 2zm6-6v-5c0-3.07-1.64-5.64-4.5-6.32V4c0-.83-.67-1.5-1.5-1.5s-1.5.67-1.5 1.5v.68C7.63 5.36 6 7.92 6 11v5l-2 2v1h16v-1l-2-2z", 14));
        // Sends the selected segment's key, such as "goal", not its translated label.
        test.setOnAction(e -> Fx.then(App.api().testNotification(kind.get()),
                n -> App.toast(I18n.t("set.testSent"))));
        FlowPane testRow = new FlowPane(10, 10, kind, test);
        VBox notif = Ui.card(I18n.t("notif.title"),
                Ui.wrapLabel(I18n.t("set.notifHelp"), "muted"), testRow, connection);

        // --- sign out ---------------------------------------------------------------------
        Button logout = Ui.danger(I18n.t("set.logout"));
        logout.setGraphic(Ui.icon("M10.09 15.59L11.5 17l5-5-5-5-1.41 1.41L12.67 11H3v2h9.67l-2.58 2.59zM19 3H5c-1.11 0-2 .9-2 2v4h2V5h14v14H5v-4H3v4c0 1.1.89 2 2 2h14c1.1 0 2-.9 2-2V5c0-1.1-.9-2-2-2z", 14, "icon-danger"));
        logout.setOnAction(e -> App.get().logout());
        VBox account = Ui.card(I18n.t("set.account"),
                Ui.row(10, Ui.label(I18n.t("common.server", App.api().baseUrl()), "muted"),
                        Ui.spacer(), logout));

        // Warn when the picked main currency differs from the saved one.
        mainWarn.managedProperty().bind(mainWarn.textProperty().isNotEmpty());
        // Compares case-insensitively with the saved currency: saved "USD" and picked "usd" gives
        // no warning, while picked "EUR" shows one.
        mainPicker.valueProperty().addListener((o, a, code) -> {
            User cu = App.user();
            mainWarn.setText(cu != null && code != null && !code.equalsIgnoreCase(cu.currency)
                    ? I18n.t("set.mainWarn", code) : "");
        });

        // Profile and notifications side by side on wide screens; the other cards below.
        VBox page = multi
                ? Ui.page(Ui.cols(20, profile, notif).breakpoint(900), currenciesCard(), keys, account)
                : Ui.page(Ui.cols(20, profile, notif).breakpoint(900), keys, account);
        scroll = Ui.scroll(page);
    }

    @Override public Node root() { return scroll; }

    /**
     * Both currency controls are set whichever one is on screen, so switching layouts never shows
     * a stale value.
     */
    @Override public void refresh() {
        Fx.then(App.api().me(), u -> {
            App.get().setUser(u);
            name.setText(u.name);
            currency.setValue(u.currency);
            mainPicker.set(u.currency);
            // Cleared after `mainPicker.set`, because setting the picker can fire the warning
            // listener.
            mainWarn.setText("");
            renderFavourites();
        });
        NotificationCenter nc = App.get().notifications();
        // A missing notification center is treated as offline.
        connection.setText(nc != null && nc.isConnected()
                ? "● " + I18n.t("set.live") : "○ " + I18n.t("set.offline"));
        // Both style classes are removed before one is added, so repeated refreshes do not pile up
        // classes.
        connection.getStyleClass().removeAll("amount-income", "muted-small");
        connection.getStyleClass().add(nc != null && nc.isConnected() ? "amount-income" : "muted-small");
        loadKeys();
    }

    private void saveProfile() {
        // In single-currency mode typed text wins: " eur " becomes "EUR". Only blank text falls
        // back to the combo value.
        String cur = multi ? mainPicker.get()
                : (currency.getEditor().getText() != null && !currency.getEditor().getText().isBlank()
                        ? currency.getEditor().getText().trim().toUpperCase() : currency.getValue());
        // Any code that is not exactly three characters, such as "EURO" or null, shows an error
        // toast and sends no request.
        if (cur == null || cur.length() != 3) { App.toastError(I18n.t("set.errCurrency")); return; }
        // Favourites are redrawn after saving because a new main currency changes which chip has
        // no remove button.
        Fx.then(App.api().updateMe(ApiClient.body("name", name.getText().trim(), "currency", cur)), u -> {
            App.get().setUser(u);
            App.toast(I18n.t("set.profileSaved"));
            mainWarn.setText("");
            renderFavourites();
        });
    }

    // --- the multi-currency "favourites" set ---------------------------------------------

    /** Card listing the favourite currencies, with a picker to add one. */
    private VBox currenciesCard() {
        // Starts with no value and a label in place of a code, so it works as an "add" button.
        CurrencyPicker add = new CurrencyPicker(null).showAllFirst();
        add.valueProperty().set(null);
        add.setText(I18n.t("set.addCurrency"));
        add.setGraphic(Ui.icon("M19 13h-6v6h-2v-6H5v-2h6V5h2v6h6v2z", 12));
        add.valueProperty().addListener((o, a, code) -> {
            // Null arrives when the reset below clears the value, so the reset does not save
            // again.
            if (code == null) return;
            List<String> favs = new ArrayList<>(Currencies.favourites());
            // A code that is already a favourite causes no request.
            if (!favs.contains(code)) { favs.add(code); saveFavourites(favs); }
            // Reset the picker after the current change event has finished.
            Platform.runLater(() -> {
                add.valueProperty().set(null);
                add.setText(I18n.t("set.addCurrency"));
                add.setGraphic(Ui.icon("M19 13h-6v6h-2v-6H5v-2h6V5h2v6h6v2z", 12));
            });
        });
        // Filled once here so the chips appear before the first `refresh` returns.
        renderFavourites();
        return Ui.card(
                Ui.row(10, IconSet.tile(IconSet.forCurrency(Money.currency()), 30),
                        Ui.label(I18n.t("set.currencies"), "card-title")),
                Ui.wrapLabel(I18n.t("set.currenciesHelp"), "muted"),
                favBox, add);
    }

    /**
     * Example: favourites [UZS, USD] with main UZS give a UZS chip marked as main with no remove
     * button, and a USD chip with one. The main currency therefore cannot be removed here.
     */
    private void renderFavourites() {
        favBox.getChildren().clear();
        String main = Money.currency();
        for (String c : Currencies.favourites()) {
            Label chip = Ui.label(c + " · " + Currencies.name(c), "chip");
            chip.setGraphic(IconSet.view(IconSet.forCurrency(c), 18));
            chip.setGraphicTextGap(7);
            HBox box = Ui.row(4, chip);
            if (c.equals(main)) {
                chip.setText(c + " · " + Currencies.name(c) + " · " + I18n.t("set.main"));
            } else {
                Button x = Ui.iconButton("M19 6.41L17.59 5 12 10.59 6.41 5 5 6.41 10.59 12 5 17.59 6.41 19 12 13.59 17.41 19 19 17.59 13.41 12z", I18n.t("common.remove"));
                x.getStyleClass().add("btn-icon-sm");
                x.setOnAction(e -> {
                    // Edits a copy of the current list. The chips change only after the server's
                    // reply triggers `saveFavourites`' redraw.
                    List<String> favs = new ArrayList<>(Currencies.favourites());
                    favs.remove(c);
                    saveFavourites(favs);
                });
                box.getChildren().add(x);
            }
            favBox.getChildren().add(box);
        }
    }

    private void saveFavourites(List<String> favs) {
        // Sends the whole list under "currencies", not a single added or removed code.
        Fx.then(App.api().updateMe(ApiClient.body("currencies", favs)), u -> {
            App.get().setUser(u);
            renderFavourites();
            App.toast(I18n.t("set.currenciesSaved"));
        });
    }

    private void loadKeys() { Fx.then(App.api().keys(), this::renderKeys); }

    /**
     * A null list is handled like an empty one and shows the no-keys placeholder.
     */
    private void renderKeys(List<ApiKey> keys) {
        keysList.getChildren().clear();
        if (keys == null || keys.isEmpty()) {
            keysList.getChildren().add(Ui.label(I18n.t("set.noKeys"), "muted"));
            return;
        }
        for (ApiKey k : keys) {
            Button del = Ui.iconButton("M6 19c0 1.1.9 2 2 2h8c1.1 0 2-.9 2-2V7H6v12zM19 4h-3.5l-1-1h-5l-1 1H5v2h14V4z",
                    I18n.t("set.deleteKey"));
            del.getStyleClass().add("btn-icon-sm");
            // After a delete the list is reloaded from the server instead of removing the row
            // locally.
            del.setOnAction(e -> Fx.then(App.api().deleteKey(k.id), v -> {
                App.toast(I18n.t("set.keyDeleted"));
                loadKeys();
            }));
            // The prefix gets a trailing ellipsis unless it already ends with one: "abc" becomes
            // "abc…". A missing creation date leaves an empty label.
            HBox row = Ui.row(12, Ui.label(k.name, "row-title"),
                    Ui.label(k.prefix == null ? "" : (k.prefix.endsWith("…") ? k.prefix : k.prefix + "…"), "mono"),
                    Ui.spacer(),
                    Ui.label(k.createdAt == null ? "" : I18n.t("set.created", Money.day(k.createdAt)), "muted-small"),
                    del);
            row.getStyleClass().add("key-row");
            keysList.getChildren().add(row);
        }
    }

    /** Create a key and show its value with a copy button. */
    private void createKey() {
        // A blank name falls back to the default key name; otherwise the name is trimmed.
        String n = keyName.getText().isBlank() ? I18n.t("set.defaultKeyName") : keyName.getText().trim();
        Fx.then(App.api().createKey(n), k -> {
            keyName.clear();
            // The full key appears only in this box; rows drawn by `renderKeys` show just the
            // prefix.
            TextField value = new TextField(k.key);
            value.setEditable(false);
            value.getStyleClass().addAll("input", "mono");
            HBox.setHgrow(value, Priority.ALWAYS);
            Button copy = Ui.primary(I18n.t("set.copy"));
            copy.setGraphic(Ui.icon("M16 1H4c-1.1 0-2 .9-2 2v14h2V3h12V1zm3 4H8c-1.1 0-2 .9-2 2v14c0 1.1.9 2 2 2h11c1.1 0 2-.9 2-2V7c0-1.1-.9-2-2-2zm0 16H8V7h11v14z", 14, "icon-dark"));
            // Copies the key to the system clipboard and changes the button label to confirm the
            // copy.
            copy.setOnAction(e -> {
                ClipboardContent c = new ClipboardContent();
                c.putString(k.key);
                Clipboard.getSystemClipboard().setContent(c);
                copy.setText(I18n.t("set.copied"));
            });
            Button done = Ui.ghost(I18n.t("set.done"));
            // Only hides the box; its contents stay until the next `createKey` replaces them with
            // `setAll`.
            done.setOnAction(e -> { newKeyBox.setVisible(false); newKeyBox.setManaged(false); });
            newKeyBox.getChildren().setAll(
                    Ui.wrapLabel(I18n.t("set.newKey", k.name), "form-label"),
                    Ui.row(8, value, copy, done));
            newKeyBox.setVisible(true);
            newKeyBox.setManaged(true);
            // Reloads the list so the new key's row appears under the box.
            loadKeys();
        });
    }
}
