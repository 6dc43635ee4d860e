/*
 * Builds the authentication screen and runs three flows inside one form VBox: sign in or register,
 * request a reset code, and enter that code with a new password. setRegister switches the same
 * widgets between sign-in and register text. showForgot and showReset replace the form's children,
 * and backToSignIn puts back the saved signInChildren. Requests go through App.api() and Fx.then.
 * Success hands the AuthResponse to App.get().onAuthenticated, and failure re-enables the button
 * that was disabled before the call. A 60-second Timeline locks the resend button on the reset
 * step.
 */
package uz.efunds.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import uz.efunds.App;
import uz.efunds.I18n;
import uz.efunds.model.AuthResponse;

/** Two-column auth screen: brand + value prop on the left, form on the right. */
public class AuthView extends HBox {

    /**
     * False means sign-in and true means register. submit reads it to pick the API call and the
     * name check, and only setRegister keeps it in step with the labels.
     */
    private boolean register;
    private final Label heading = Ui.label(I18n.t("auth.welcome"), "auth-title");
    private final Label sub = Ui.label(I18n.t("auth.welcomeSub"), "auth-sub");
    private final TextField name = Ui.field(I18n.t("auth.namePrompt"));
    /**
     * Shown only in register mode. Its visible and managed properties also drive the
     * forgot-password link through bindings.
     */
    private final VBox nameRow = Ui.formRow(I18n.t("auth.name"), name);
    private final TextField email = Ui.field(I18n.t("auth.emailPrompt"));
    private final PasswordField password = new PasswordField();
    private final Button submit = Ui.primary(I18n.t("auth.signIn"));
    private final Label switchText = Ui.label(I18n.t("auth.newHere"), "muted");
    private final Button switchBtn = new Button(I18n.t("auth.createAccount"));
    private final Button forgotBtn = new Button(I18n.t("auth.forgot"));

    private final VBox passwordRow;
    private final VBox form = new VBox(16);
    /** The sign-in children, detached when the forgot-password flow swaps them out. */
    private final List<Node> signInChildren = new ArrayList<>();

    public AuthView() {
        getStyleClass().add("auth");
        passwordRow = Ui.formRow(I18n.t("auth.password"), password);

        // ----- LEFT: brand pitch -----
        VBox hero = new VBox(22);
        hero.getStyleClass().add("auth-hero");
        HBox brand = Ui.row(10, Brand.logo(34), Ui.label("Efunds", "brand-title-lg"));
        Label big = Ui.wrapLabel(I18n.t("auth.heroHeadline"), "hero-headline");
        Label lead = Ui.wrapLabel(I18n.t("auth.heroLead"), "hero-lead");
        VBox feats = new VBox(12,
                feature("M3 13h2v-2H3v2zm0 4h2v-2H3v2zm0-8h2V7H3v2zm4 4h14v-2H7v2zm0 4h14v-2H7v2zM7 7v2h14V7H7z",
                        I18n.t("auth.feat1"), I18n.t("auth.feat1Sub")),
                feature("M3.5 18.49l6-6.01 4 4L22 6.92l-1.41-1.41-7.09 7.97-4-4L2 16.99z",
                        I18n.t("auth.feat2"), I18n.t("auth.feat2Sub")),
                feature("M14.4 6L14 4H5v17h2v-7h5.6l.4 2h7V6z",
                        I18n.t("auth.feat3"), I18n.t("auth.feat3Sub")));
        hero.getChildren().addAll(brand, Ui.spacer(), big, lead, feats, Ui.spacer());
        // Grows with the HBox and, with its max width unbounded, shares spare width with formWrap,
        // which also grows.
        HBox.setHgrow(hero, Priority.ALWAYS);
        hero.setMaxWidth(Double.MAX_VALUE);

        // ----- RIGHT: the form -----
        password.setPromptText(I18n.t("auth.passwordPrompt"));
        password.getStyleClass().add("input");
        submit.setMaxWidth(Double.MAX_VALUE);
        // As the default button, pressing Enter in any sign-in field triggers submit.
        submit.setDefaultButton(true);
        submit.getStyleClass().add("btn-lg");
        submit.setOnAction(e -> submit());

        switchBtn.getStyleClass().add("btn-link");
        // Flips between sign-in and register without clearing the email or password already typed.
        switchBtn.setOnAction(e -> setRegister(!register));

        forgotBtn.getStyleClass().addAll("btn-link", "btn-link-small");
        forgotBtn.setOnAction(e -> showForgot());
        HBox forgotRow = Ui.row(0, Ui.spacer(), forgotBtn);
        // Bound to the inverse of nameRow, so the forgot link appears only in sign-in mode and
        // gives up its space when hidden. setRegister never touches it directly.
        forgotRow.visibleProperty().bind(nameRow.visibleProperty().not());   // sign-in only
        forgotRow.managedProperty().bind(nameRow.managedProperty().not());

        VBox pwBlock = new VBox(4, passwordRow, forgotRow);

        HBox switchRow = Ui.row(6, switchText, switchBtn);
        // The list is saved once so backToSignIn can restore the very same nodes, which keeps
        // typed text and the forgot-link bindings intact.
        signInChildren.addAll(List.of(heading, sub, nameRow,
                Ui.formRow(I18n.t("auth.email"), email), pwBlock, submit, switchRow,
                Ui.label(I18n.t("common.server", App.api().baseUrl()), "muted-small")));
        form.getChildren().setAll(signInChildren);
        form.getStyleClass().add("auth-form");
        form.setMaxWidth(400);
        form.setPrefWidth(400);
        // Capping height at the preferred size lets the StackPane centre a compact form instead of
        // stretching it to full height.
        form.setMaxHeight(Region.USE_PREF_SIZE);
        // A negative bottom margin pulls the subtitle up. With 16 spacing minus 8, the gap under
        // the heading is 8.
        VBox.setMargin(heading, new Insets(0, 0, -8, 0));

        Ui.Segmented langs = LanguagePicker.compact();
        StackPane.setAlignment(langs, Pos.TOP_RIGHT);
        StackPane.setMargin(langs, new Insets(24, 24, 0, 0));
        // The language picker is stacked above the centred form and pinned top-right by the
        // alignment and 24-unit margins set just before.
        StackPane formWrap = new StackPane(form, langs);
        formWrap.getStyleClass().add("auth-form-wrap");
        // A minimum of 440 leaves 40 beyond the form's 400 preferred width, even when the window
        // shrinks.
        formWrap.setMinWidth(440);
        HBox.setHgrow(formWrap, Priority.ALWAYS);

        getChildren().addAll(hero, formWrap);

        // Narrow windows: drop the marketing panel, keep the form.
        widthProperty().addListener((obs, oldW, newW) -> {
            // Below 900 wide the hero is both hidden and unmanaged, so formWrap takes the full
            // width. At 900 or more the hero returns. The check runs only when the width changes.
            boolean narrow = newW.doubleValue() < 900;
            hero.setVisible(!narrow);
            hero.setManaged(!narrow);
        });
        // Puts the view into sign-in mode, which sets every label's text and hides nameRow before
        // the first display.
        setRegister(false);
    }

    /**
     * Builds one pitch line: the given icon string, drawn by Ui.icon at size 16 inside a fixed
     * 34x34 tile, next to a title and muted text.
     */
    private HBox feature(String icon, String title, String text) {
        StackPane ic = new StackPane(Ui.icon(icon, 16, "icon-accent"));
        ic.getStyleClass().add("feature-icon");
        ic.setMinSize(34, 34);
        ic.setMaxSize(34, 34);
        return Ui.row(12, ic, new VBox(2, Ui.label(title, "feature-title"), Ui.label(text, "muted")));
    }

    /**
     * Changes only the text and the name row's visibility. Field contents and the submit button's
     * disabled state are left as they are.
     */
    private void setRegister(boolean r) {
        register = r;
        nameRow.setVisible(r);
        nameRow.setManaged(r);
        heading.setText(I18n.t(r ? "auth.register" : "auth.welcome"));
        sub.setText(I18n.t(r ? "auth.registerSub" : "auth.welcomeSub"));
        submit.setText(I18n.t(r ? "auth.createAccountBtn" : "auth.signIn"));
        switchText.setText(I18n.t(r ? "auth.haveAccount" : "auth.newHere"));
        switchBtn.setText(I18n.t(r ? "auth.signIn" : "auth.createAccount"));
    }

    private void submit() {
        // The email is trimmed but the password is not, so leading or trailing spaces count toward
        // the 6-character minimum.
        String em = email.getText().trim();
        String pw = password.getText();
        // Checks run in the order email, password, name. The first failure shows one toast and
        // returns before any request. For example, "a@b" passes the email check, but a 5-character
        // password stops at the second check.
        if (em.isEmpty() || !em.contains("@")) { App.toastError(I18n.t("auth.errEmail")); return; }
        if (pw.length() < 6) { App.toastError(I18n.t("auth.errPassword")); return; }
        if (register && name.getText().isBlank()) { App.toastError(I18n.t("auth.errName")); return; }
        // Disabled before the request so repeated presses cannot send a second one. Only the
        // failure callback re-enables it, because on success the app moves on.
        submit.setDisable(true);
        CompletableFuture<AuthResponse> f = register
                ? App.api().register(em, pw, name.getText().trim())
                : App.api().login(em, pw);
        // Captures the mode now, because the callback runs later and switchBtn stays enabled, so
        // register could flip while the request is in flight.
        boolean reg = register;
        Fx.then(f, r -> App.get().onAuthenticated(r, em, reg), e -> submit.setDisable(false));
    }

    // ===================================================================================
    // Password reset — shown in place of the sign-in form.
    //   1. forgot   — enter the email the code is sent to
    //   2. showReset — enter the emailed code + a new password
    // ===================================================================================

    private final CodeInput resetCode = new CodeInput();
    private final PasswordField newPassword = new PasswordField();
    private final Button resetResend = new Button();
    /**
     * The single live countdown shared by showReset and the resend button. It is stopped before
     * being replaced, on going back, and after a successful reset.
     */
    private Timeline resetTimer;
    /**
     * The address the code was sent to. It is fixed by showReset, and both save and resend use it
     * rather than the editable email field.
     */
    private String resetEmail;

    /**
     * Stops the countdown first so a running Timeline no longer edits the detached resend button.
     * Then it restores the sign-in nodes and their text.
     */
    private void backToSignIn() {
        if (resetTimer != null) resetTimer.stop();
        form.getChildren().setAll(signInChildren);
        setRegister(false);          // restores title, button and switch-link copy
        // Re-enables submit, which could still be disabled if a sign-in request was pending when
        // the user switched to the reset flow.
        submit.setDisable(false);
    }

    private void showForgot() {
        // A separate field, so edits here leave the sign-in email alone until a code is actually
        // sent.
        TextField em = Ui.field(I18n.t("auth.emailPrompt"));
        em.setText(email.getText().trim());      // carry over what the user already typed
        Button send = Ui.primary(I18n.t("forgot.send"));
        send.getStyleClass().add("btn-lg");
        send.setMaxWidth(Double.MAX_VALUE);
        send.setDefaultButton(true);
        send.setOnAction(e -> {
            String v = em.getText().trim();
            if (v.isEmpty() || !v.contains("@")) { App.toastError(I18n.t("auth.errEmail")); return; }
            send.setDisable(true);
            // On success the address is copied into the sign-in email and the code step opens. On
            // failure only send is re-enabled for another try.
            Fx.then(App.api().forgotPassword(v), x -> {
                email.setText(v);
                showReset(v);
            }, x -> send.setDisable(false));
        });
        Button back = new Button(I18n.t("forgot.back"));
        back.getStyleClass().add("btn-link");
        back.setOnAction(e -> backToSignIn());

        form.getChildren().setAll(
                IconSet.tile(IconSet.LOCK, 56),
                Ui.wrapLabel(I18n.t("forgot.title"), "auth-title"),
                Ui.wrapLabel(I18n.t("forgot.sub"), "auth-sub"),
                Ui.formRow(I18n.t("auth.email"), em),
                send,
                back);
        // Deferred with runLater so focus is requested after the freshly set children have joined
        // the scene.
        Platform.runLater(em::requestFocus);
    }

    private void showReset(String em) {
        // Fields are reset on every entry so a code or password from an earlier attempt is not
        // carried over.
        resetEmail = em;
        resetCode.clear();
        newPassword.clear();
        newPassword.setPromptText(I18n.t("forgot.newPasswordPrompt"));
        // The guard stops the style class from piling up, since the same newPassword field is
        // reused on every visit.
        if (!newPassword.getStyleClass().contains("input")) newPassword.getStyleClass().add("input");

        // save is a new button on each visit. resetCode, newPassword and resetResend are shared
        // fields whose handlers are simply replaced here.
        Button save = Ui.primary(I18n.t("forgot.save"));
        save.getStyleClass().add("btn-lg");
        save.setMaxWidth(Double.MAX_VALUE);
        save.setDefaultButton(true);
        save.setOnAction(e -> {
            String c = resetCode.getCode();
            String pw = newPassword.getText();
            // Requires exactly CodeInput.LENGTH characters in the code and the same 6-character
            // password minimum as sign-in.
            if (c.length() != CodeInput.LENGTH) { App.toastError(I18n.t("verify.errCode")); return; }
            if (pw.length() < 6) { App.toastError(I18n.t("auth.errPassword")); return; }
            save.setDisable(true);
            // On success it stops the countdown, shows a toast and signs in with the returned
            // AuthResponse. Unlike submit, this onAuthenticated call passes no registration flag.
            Fx.then(App.api().resetPassword(resetEmail, c, pw), r -> {
                if (resetTimer != null) resetTimer.stop();
                App.toast(I18n.t("forgot.done"));
                App.get().onAuthenticated(r, resetEmail);   // signs in → main app
            }, x -> {
                save.setDisable(false);
                // After a failed reset only the code is cleared for re-entry. The new password
                // stays.
                resetCode.clear();   // wrong / expired — retype the code
            });
        });
        // Code is complete → hop straight to the new-password field.
        resetCode.setOnComplete(c -> newPassword.requestFocus());

        // Uses setAll rather than add, because this shared button is restyled on every visit and
        // add would duplicate classes.
        resetResend.getStyleClass().setAll("button", "btn-link");
        resetResend.setOnAction(e -> {
            // Disabled during the request. On success a new 60-second countdown takes over, and on
            // failure the button is enabled again at once.
            resetResend.setDisable(true);
            Fx.then(App.api().forgotPassword(resetEmail), x -> {
                App.toast(I18n.t("verify.sent", resetEmail));
                startResetTimer();
            }, x -> resetResend.setDisable(false));
        });

        Button back = new Button(I18n.t("forgot.back"));
        back.getStyleClass().add("btn-link");
        back.setOnAction(e -> backToSignIn());

        // Replaces the whole form, so the sign-in nodes live only in signInChildren until
        // backToSignIn restores them.
        form.getChildren().setAll(
                IconSet.tile(IconSet.EMAIL, 56),
                Ui.wrapLabel(I18n.t("forgot.codeTitle"), "auth-title"),
                Ui.wrapLabel(I18n.t("forgot.codeSub", em), "auth-sub"),
                Ui.formRow(I18n.t("forgot.code"), resetCode),
                Ui.formRow(I18n.t("forgot.newPassword"), newPassword),
                save,
                Ui.row(6, Ui.label(I18n.t("verify.noCode"), "muted"), resetResend),
                back);
        // Starts the countdown as soon as this step opens, so resend is locked for the first 60
        // seconds.
        startResetTimer();
        resetCode.focusFirst();
    }

    private void startResetTimer() {
        // Stops any earlier countdown so two Timelines never count down the same label at once.
        if (resetTimer != null) resetTimer.stop();
        // A one-element array, because the KeyFrame lambda must change the counter and captured
        // locals have to be effectively final.
        int[] left = { 60 };
        resetResend.setDisable(true);
        resetResend.setText(I18n.t("verify.resendIn", left[0]));
        resetTimer = new Timeline(new KeyFrame(Duration.seconds(1), e -> {
            left[0]--;
            if (left[0] <= 0) {
                resetResend.setDisable(false);
                resetResend.setText(I18n.t("verify.resend"));
            } else {
                resetResend.setText(I18n.t("verify.resendIn", left[0]));
            }
        }));
        // Runs 60 one-second ticks. After tick 59 the label shows 1, and tick 60 brings left to 0,
        // enabling the button with the plain resend text.
        resetTimer.setCycleCount(60);
        resetTimer.play();
    }

    /** Test hooks: put the form in a known state without driving the UI. */
    public void devShowReset(String em) { showReset(em); }
    public void devEnterCode(String c) { resetCode.setCode(c); }
}
