/*
 * Throwable for API failures, built from a message, a cause, or both; it extends Throwable
 * directly, so catch (Exception) does not catch it.
 */
package org.ixritra.tvprovider.datasource;

public class ApiError extends Throwable {
    public ApiError(String error) {
        super(error);
    }

    public ApiError(Throwable e) {
        super(e);
    }

    public ApiError(String error, Throwable e) {
        super(error, e);
    }
}
