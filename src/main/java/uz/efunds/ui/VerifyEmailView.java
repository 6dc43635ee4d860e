/*
 * Builds the screen where a newly registered user enters an emailed code, then either hands the
 * verified user to the app or lets them ask for a new code. Typing the last digit or pressing the
 * verify button both run submit, which the busy flag limits to one request in flight. The resend
 * link and a one-second Timeline share the left counter, keeping the link disabled through a
 * cooldown that ends in setResendReady. A scene listener stops that Timeline once the view leaves
 * its scene.
 */
package uz.efunds.ui;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import uz.efunds.App;
import uz.efunds.I18n;

/**
 * Email verification: a 6-digit code form for a freshly-registered account plus
 * a working resend button with a 60-second cooldown.
 */
public class VerifyEmailView extends StackPane {

    private static final int RESEND_SECONDS = 60;

    private final String email;
    private final CodeInput code = new CodeInput();
    private final Button verify = Ui.primary(I18n.t("verify.button"));
    private final Button resend = new Button();
    private final Label status = Ui.label("", "muted");

    private Timeline countdown;
    private int left;
    /**
     * True from the moment a verify request is sent until its failure handler runs; on success it
     * stays set while the app moves on.
     */
    private boolean busy;

    public VerifyEmailView(String email, boolean codeJustSent) {
        this.email = email;
        getStyleClass().addAll("onboarding", "verify");

        HBox top = Ui.row(10, Brand.logo(28), Ui.label("Efunds", "brand-title"),
                Ui.spacer(), LanguagePicker.compact());

        StackPane badge = IconSet.tile(IconSet.EMAIL, 64);
        Label title = Ui.wrapLabel(I18n.t("verify.title"), "auth-title");
        Label sub = Ui.wrapLabel(I18n.t("verify.sub", email == null ? "" : email), "auth-sub");

        code.setOnComplete(c -> submit());

        verify.getStyleClass().add("btn-lg");
        verify.setDefaultButton(true);
        verify.setMaxWidth(Double.MAX_VALUE);
        verify.setOnAction(e -> submit());

        resend.getStyleClass().add("btn-link");
        resend.setOnAction(e -> resend());

        Button other = new Button(I18n.t("verify.otherEmail"));
        other.getStyleClass().add("btn-link");
        other.setOnAction(e -> App.get().logout());

        Label hint = Ui.wrapLabel(I18n.t("verify.hint"), "muted-small");

        VBox form = new VBox(18, badge, title, sub, code, verify, status,
                Ui.row(6, Ui.label(I18n.t("verify.noCode"), "muted"), resend),
                hint, other);
        VBox.setMargin(title, new Insets(6, 0, -8, 0));
        form.getStyleClass().add("auth-form");
        form.setMaxWidth(440);
        form.setPrefWidth(440);
        form.setMaxHeight(Region.USE_PREF_SIZE);

        // Hidden and unmanaged, the status line takes no room in the form until showStatus turns
        // both flags back on.
        status.setVisible(false);
        status.setManaged(false);

        VBox center = new VBox(form);
        center.setAlignment(Pos.CENTER);
        VBox.setVgrow(center, Priority.ALWAYS);

        VBox page = new VBox(top, center);
        page.setPadding(new Insets(28, 36, 36, 36));
        getChildren().add(page);

        // When the caller has just sent a code, the cooldown starts at once; otherwise the link is
        // usable immediately.
        if (codeJustSent) startCountdown(RESEND_SECONDS);
        else setResendReady();

        code.focusFirst();

        sceneProperty().addListener((obs, o, n) -> {
            // A null new scene means the view was removed, so the running countdown is stopped
            // rather than left ticking.
            if (n == null && countdown != null) countdown.stop();
        });
    }

    private void submit() {
        String c = code.getCode();
        // The busy check guards against a second request, such as a click on verify right after
        // auto-submit from the last digit.
        if (busy) return;
        if (c.length() != CodeInput.LENGTH) {
            App.toastError(I18n.t("verify.errCode"));
            return;
        }
        busy = true;
        verify.setDisable(true);
        code.setDisableAll(true);
        // The first handler gets the verified user and passes it to the app; the second re-enables
        // the inputs and clears the boxes for another try.
        Fx.then(App.api().verifyEmail(c), u -> {
            App.toast(I18n.t("verify.done"));
            App.get().onEmailVerified(u);
        }, e -> {
            busy = false;
            verify.setDisable(false);
            code.setDisableAll(false);
            code.clear();
        });
    }

    private void resend() {
        // Disabled before the call so repeated clicks send one request; the failure handler
        // re-enables it without a cooldown.
        resend.setDisable(true);
        Fx.then(App.api().resendCode(), v -> {
            showStatus(I18n.t("verify.sent", email == null ? "" : email));
            startCountdown(RESEND_SECONDS);
            code.clear();
        }, e -> setResendReady());
    }

    private void showStatus(String s) {
        status.setText(s);
        status.setVisible(true);
        status.setManaged(true);
    }

    private void startCountdown(int seconds) {
        if (countdown != null) countdown.stop();
        left = seconds;
        resend.setDisable(true);
        resend.setText(I18n.t("verify.resendIn", left));
        countdown = new Timeline(new KeyFrame(Duration.seconds(1), e -> {
            left--;
            if (left <= 0) {
                countdown.stop();
                setResendReady();
            } else {
                resend.setText(I18n.t("verify.resendIn", left));
            }
        }));
        // The cycle count matches the start value, so with 60 the text counts down from 59 to 1
        // and the sixtieth tick brings left to 0, stops the timeline and re-enables the link.
        countdown.setCycleCount(seconds);
        countdown.play();
    }

    private void setResendReady() {
        resend.setDisable(false);
        resend.setText(I18n.t("verify.resend"));
    }

    /** Test/automation hook: drop a known code in the boxes. */
    public void devEnterCode(String c) { code.setCode(c); }
}
