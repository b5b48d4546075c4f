/*
 * Checked error type for API failures, built from a message, a cause, or both; because it extends
 * Throwable directly, a catch of Exception will not catch it.
 */
package org.ixritra.sdk.controller.api;

public class ApiError extends Throwable {
    public ApiError(String s) {
        super(s);
    }

    public ApiError(Throwable cause) {
        super(cause);
    }

    public ApiError(String message, Throwable cause) {
        super(message, cause);
    }
}
