/*
 * Wraps a failed API call as one exception type holding its status, message and optional code; the
 * two-argument constructor simply leaves the code null.
 */
package uz.efunds.api;

/**
 * A failed API call: the HTTP status (0 when no response came back), the server's message and
 * its optional error code. Unchecked, so it can be thrown inside CompletableFuture stages.
 */
public class ApiException extends RuntimeException {
    public final int status;
    /** Machine-readable error code from the body, e.g. "email_unverified"; may be null. */
    public final String code;

    public ApiException(int status, String message) {
        this(status, message, null);
    }

    public ApiException(int status, String message, String code) {
        super(message);
        this.status = status;
        this.code = code;
    }
}
