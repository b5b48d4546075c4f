/*
 * Stand-in for the consent SDK (com.google.android.ump): why a consent step failed.
 */
package com.google.android.ump;

public class FormError {
    private final String mMessage;

    public FormError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
