/*
 * Builds one notification card for both the notification centre and the popup. The head row holds
 * an icon tile chosen by kind, the title and the body, plus a hide button in popups. A
 * notification with an input gets an amount field labelled with its currency symbol, an optional
 * note and Dismiss/Save buttons whose reply goes to NotificationCenter.reply; other notifications
 * get a "Got it" button that acknowledges them. Closing actions always go through nc (ack, dismiss
 * or reply), with onDone either run directly after ack or handed to nc. Outside popups the
 * creation day is inserted just below the head.
 */
package uz.efunds.ui;

import java.util.Objects;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import uz.efunds.App;
import uz.efunds.I18n;
import uz.efunds.model.Notification;

/**
 * One notification rendered as a card — shared by the notification centre and the popup.
 * Notifications with an input get an amount (+note) reply form; others get a "Got it" button.
 */
public final class NotificationCard {
    private NotificationCard() {}

    public static VBox build(Notification n, NotificationCenter nc, Runnable onDone, boolean popup) {
        // A missing kind falls back to "insight", which picks both the icon and the "notif-" style
        // class.
        String kind = n.kind == null ? "insight" : n.kind;
        StackPane ic = Ui.iconTile(IconSet.forNotification(kind), 38, 26, "notif-icon", "notif-" + kind);
        Label title = Ui.wrapLabel(n.title == null ? "Efunds" : n.title, "notif-title");
        Label body = Ui.wrapLabel(n.body == null ? "" : n.body, "notif-body");

        VBox text = new VBox(3, title, body);
        HBox.setHgrow(text, Priority.ALWAYS);
        HBox head = new HBox(12, ic, text);
        head.setAlignment(Pos.TOP_LEFT);

        VBox card = new VBox(14, head);
        card.getStyleClass().add(popup ? "notif-popup-card" : "notif-card");

        // Popup-only "hide" button: acknowledges the notification and closes.
        if (popup) {
            Button x = Ui.iconButton("M19 6.41L17.59 5 12 10.59 6.41 5 5 6.41 10.59 12 5 17.59 6.41 19 12 13.59 17.41 19 19 17.59 13.41 12z", I18n.t("notif.hide"));
            x.getStyleClass().add("btn-icon-sm");
            // Acknowledges first, then runs onDone directly to close the popup.
            x.setOnAction(e -> { nc.ack(n); onDone.run(); });
            head.getChildren().add(x);
        }

        if (n.input != null) {
            TextField amount = Ui.amountField("0");
            amount.getStyleClass().add("notif-amount");
            // Prefills the suggested amount via Money.plain in the input's currency, so 12500.0
            // shows as "12500".
            if (n.input.suggestedAmount != null) amount.setText(Money.plain(n.input.suggestedAmount.doubleValue(), n.input.currency));
            TextField note = Ui.field(I18n.t("notif.notePrompt"));
            // Prompt precedence: an explicit placeholder; for debt payments a label chosen by
            // whether the direction is "borrowed"; then the spent label for expenses; otherwise
            // the received label.
            String ph = n.input.placeholder != null ? n.input.placeholder
                    : "log_debt_payment".equals(n.input.action)
                    ? I18n.t(Objects.equals(n.input.direction, "borrowed") ? "notif.howMuchRepaidMine" : "notif.howMuchRepaid")
                    : "log_expense".equals(n.input.action) ? I18n.t("notif.howMuchSpent")
                    : I18n.t("notif.howMuchReceived");

            Label cur = Ui.label(Money.symbol(n.input.currency), "notif-currency");
            HBox amountRow = Ui.row(8, cur, amount);
            HBox.setHgrow(amount, Priority.ALWAYS);

            Button save = Ui.primary(I18n.t(Objects.equals(n.input.action, "log_debt_payment") ? "debt.savePayment" : "common.save"));
            // No note field for debt payments and recurring items.
            if ("log_debt_payment".equals(n.input.action) || n.input.recurringId != null) note.setVisible(false);
            // Binding managed to visible makes a hidden note take no space in the card layout.
            note.managedProperty().bind(note.visibleProperty());
            Button dismiss = Ui.ghost(I18n.t("notif.dismiss"));
            // Enter saves only in the popup.
            save.setDefaultButton(popup);
            save.setOnAction(e -> {
                double v = Money.parse(amount.getText());
                // NaN, zero and negative amounts are rejected with a toast before any request is
                // sent.
                if (Double.isNaN(v) || v <= 0) { App.toastError(I18n.t("common.errAmount")); return; }
                // Off until the reply fails, so a second click can't send it again while it's pending.
                save.setDisable(true);
                // The last callback re-enables Save so the user can retry after a failed reply;
                // onDone is left to nc.
                nc.reply(n, v, note.getText().trim(), onDone, () -> save.setDisable(false));
            });
            dismiss.setOnAction(e -> nc.dismiss(n, onDone));

            HBox buttons = Ui.row(8, Ui.spacer(), dismiss, save);
            card.getChildren().addAll(new VBox(6, Ui.label(ph, "form-label"), amountRow), note, buttons);
        } else {
            Button ok = Ui.primary(I18n.t("notif.gotIt"));
            ok.setOnAction(e -> { nc.ack(n); onDone.run(); });
            // Popups offer only "Got it"; Dismiss is added only in the notification centre.
            if (!popup) {
                Button dismiss = Ui.ghost(I18n.t("notif.dismiss"));
                dismiss.setOnAction(e -> nc.dismiss(n, onDone));
                card.getChildren().add(Ui.row(8, Ui.spacer(), dismiss, ok));
            } else {
                card.getChildren().add(Ui.row(8, Ui.spacer(), ok));
            }
        }

        // Index 1 places the date directly under the head, above the form or buttons.
        if (n.createdAt != null && !popup) card.getChildren().add(1, Ui.label(Money.day(n.createdAt), "muted-small"));
        return card;
    }
}
