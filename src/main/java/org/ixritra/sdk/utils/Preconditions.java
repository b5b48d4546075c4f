/*
 * Provides static guards that throw NullPointerException for null references or
 * IllegalStateException for false conditions. The null checks return the reference so they can be
 * used inline.
 */
package org.ixritra.sdk.utils;

public class Preconditions {
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        } else {
            return reference;
        }
    }

    public static <T> T checkNotNull(T reference, Object errorMessage) {
        if (reference == null) {
            // String.valueOf turns a null message into the text "null" instead of failing.
            throw new NullPointerException(String.valueOf(errorMessage));
        } else {
            return reference;
        }
    }

    public static void checkState(boolean expression, String error) {
        if (!expression) {
            throw new IllegalStateException(error);
        }
    }

    public static void checkState(boolean expression) {
        checkState(expression, null);
    }
}
