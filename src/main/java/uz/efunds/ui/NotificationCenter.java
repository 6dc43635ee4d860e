package uz.efunds.ui;

import java.util.HashSet;
import java.util.Set;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import uz.efunds.App;
import uz.efunds.I18n;
import uz.efunds.api.ApiClient;
import uz.efunds.api.PushClient;
import uz.efunds.model.Notification;

/**
 * Central hub for the push layer: owns the realtime channel, the
 * "Notification Pop-up", the notification list, the badge, and
 * logging replies.
 */
public class NotificationCenter {
  private final ApiClient api;
  private PushClient push;
  private final NotificationPopup popup = new NotificationPopup(this);
  /** Local guard against double-handling the same notification across pop-up + list. */
  private final Set<String> handled = new HashSet<>();
  private volatile boolean connected;

  public NotificationCenter(ApiClient api) { this.api = api; }

  /** Connect the realtime channel and pick up anything still open. */
  public void start() {
    // Push callbacks are passed through Platform.runLater so notifications and badge updates touch
    // UI state only on the FX thread; `connected` is volatile because it is written inside the
    // callback and read by isConnected.
    push = new PushClient(api.http(), api.baseUrl(), api.token(),
        n -> Platform.runLater(() -> onNotification(n)),
        c -> { connected = c; if (c) Platform.runLater(this::refreshBadge); });
    push.start();
    // Counts whatever is still open right after connecting.
    refreshBadge();
  }

  public void stop() { if (push != null) push.stop(); Platform.runLater(popup::hideAll); }

  public boolean isConnected() { return connected; }

  /** A notification has arrived over the realtime channel. */
  private void onNotification(Notification n) {
    // Ids already in `handled` were answered, dismissed or acked here, so a repeat arrival shows
    // no card.
    if (n == null || n.id == null || handled.contains(n.id)) return;
    if ("answered".equals(n.status) || "dismissed".equals(n.status)) return;
    popup.show(n);
    refreshBadge();
  }

  /** Refresh the notification badge with the number of open notifications. */
  public void refreshBadge() {
    // Without a token no request is made and the badge keeps its last value.
    if (api.token() == null) return;
    api.openNotifications().whenComplete((list, err) -> Platform.runLater(() -> {
      Shell s = App.get().shell();
      // On a failed request `list` is null and the badge is left unchanged.
      if (s != null && list != null) s.setBadge(list.size());
    }));
  }

  /** Confirm + support/answer a notification with an optional concrete amount. */
  public void reply(Notification n, double amount, String note, Runnable done, Runnable failed) {
    // Marked before sending so a repeat push during the round-trip shows no second card; the REST
    // failure path removes it again so it can reappear.
    handled.add(n.id);
    // Prefer the realtime channel; fall back to the REST API if the reply
    // could not be sent over it.
    if (push != null && push.reply(n.id, amount, note)) {
      // A true return means the reply went over the realtime channel; the screen refresh then
      // waits 700 ms.
      App.toast(I18n.t(savedKey(n))); done.run(); afterChange(700); return;
    }
    // On REST failure only the error toast shows, with no done callback or refresh; the id is
    // unmarked and failed runs.
    Fx.then(api.replyNotification(n.id, amount, note), t -> {
      App.toast(I18n.t(n.input != null && "log_debt_payment".equals(n.input.action)
          ? "debt.paymentSaved" : "notif.savedToNotebook"));
      done.run(); afterChange(0);
    }, e -> { handled.remove(n.id); failed.run(); });
  }

  /** Toast text for a successful reply — distinguishes debts, recurring, expenses and income. */
  private static String savedKey(Notification n) {
    // Order matters: a debt payment wins over a recurring id, and any other action, including
    // none, falls back to income.
    String a = n.input == null ? null : n.input.action;
    if ("log_debt_payment".equals(a)) return "debt.paymentSaved";
    if (n.input != null && n.input.recurringId != null) return "rec.loggedToast";
    return "log_expense".equals(a) ? "notif.expenseSaved" : "notif.incomeSaved";
  }

  /** Dismiss a notification. */
  public void dismiss(Notification n, Runnable done) {
    handled.add(n.id);
    Fx.then(api.dismissNotification(n.id), v -> { done.run(); afterChange(0); },
        e -> handled.remove(n.id));
  }

  /** Acknowledge a notification over the realtime channel. */
  public void ack(Notification n) {
    handled.add(n.id);
    // When offline the ack is only logged; the id stays handled and the card is still dropped.
    if (push != null && !push.ack(n.id))
      System.err.println("[push] ack not sent (offline) for " + n.id);
    afterChange(400);
  }

  /** Book-keep after a successful interaction: drop the card(s), refresh the screen and badge. */
  private void afterChange(int delayMs) {
    // Drops every handled id, not only the current one; ids with no card are ignored by remove.
    for (String id : handled) popup.remove(id);
    // Delay is clamped to at least 1 ms, so callers passing 0 get 1 ms.
    PauseTransition p = new PauseTransition(Duration.millis(Math.max(1, delayMs)));
    p.setOnFinished(e -> { App.refreshCurrent(); refreshBadge(); });
    p.play();
  }

  // ── Notification list sheet ───────────────────────────────────────────────

  /** Open the "Open notifications" sheet. */
  public static void showList() {
    NotificationCenter nc = App.get().notifications();
    if (nc == null) return;
    VBox list = new VBox(10);
    VBox sheet = new VBox(16,
        Ui.row(8, Ui.label(I18n.t("notif.title"), "sheet-title"), Ui.spacer(), closeButton()),
        list);
    list.getChildren().add(Ui.empty(I18n.t("common.loading")));
    App.showSheet(sheet);

    Fx.then(nc.api.openNotifications(), items -> {
      list.getChildren().clear();
      if (items == null || items.isEmpty()) {
        list.getChildren().add(Ui.empty(I18n.t("notif.caughtUp"))); return;
      }
      for (Notification n : items) {
        // One-element array lets the removal callback refer to the card that build is still
        // creating.
        final VBox[] holder = new VBox[1];
        holder[0] = NotificationCard.build(n, nc, () -> {
          list.getChildren().remove(holder[0]);
          // Removing the last card brings back the "caught up" placeholder.
          if (list.getChildren().isEmpty()) list.getChildren().add(Ui.empty(I18n.t("notif.caughtUp")));
        }, false);
        list.getChildren().add(holder[0]);
      }
    });
  }

  /** A themed close (✕) button for sheet headers. */
  static javafx.scene.control.Button closeButton() {
    javafx.scene.control.Button x = Ui.iconButton(
        "M19 6.41L17.59 5 12 10.59 6.41 5 5 6.41 10.59 12 5 17.59 6.41 19 12 13.59 17.41 19 19 17.59 13.41 12z",
        I18n.t("common.close"));
    x.setOnAction(e -> App.closeSheet());
    return x;
  }
}
