/*
 * Runs the outcome of a CompletableFuture on the JavaFX application thread. A result goes to a
 * success consumer; a failure is unwrapped, passed to an optional failure consumer and shown as an
 * error toast.
 */
package uz.efunds.ui;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javafx.application.Platform;

import uz.efunds.App;
import uz.efunds.I18n;
import uz.efunds.api.ApiException;

/** Tiny helpers to bridge CompletableFuture API calls onto the JavaFX thread. */
public final class Fx {
    private Fx() {}

    public static <T> void then(CompletableFuture<T> f, Consumer<T> ok) {
        then(f, ok, null);
    }

    public static <T> void then(CompletableFuture<T> f, Consumer<T> ok, Consumer<Throwable> fail) {
        // Hopping through runLater lets both consumers touch UI nodes, whichever thread completes
        // the future.
        f.whenComplete((v, e) -> Platform.runLater(() -> {
            if (e != null) {
                Throwable c = unwrap(e);
                // The failure consumer does not replace the toast: both run, unless the error is
                // email_unverified.
                if (fail != null) fail.accept(c);
                // Unverified e-mail errors are handled elsewhere — don't show an error toast.
                if (c instanceof ApiException && "email_unverified".equals(((ApiException) c).code)) return;
                App.toastError(c.getMessage() != null ? c.getMessage() : c.toString());
            } else {
                // Exceptions from the success consumer are caught here, printed and shown as a
                // UI-error toast.
                try { ok.accept(v); } catch (Exception ex) { ex.printStackTrace(); App.toastError(I18n.t("err.ui", ex.toString())); }
            }
        }));
    }

    public static Throwable unwrap(Throwable e) {
        // Peels any depth of CompletionException or ExecutionException wrappers, stopping at one
        // without a cause so the wrapper itself is returned.
        while ((e instanceof CompletionException || e instanceof ExecutionException) && e.getCause() != null) {
            e = e.getCause();
        }
        return e;
    }
}
