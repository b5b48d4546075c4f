/*
 * Checked exception with an optional message; ChannelDataManager catches it when building channels
 * from playlist items.
 */
package org.ixritra.tvapp.exceptions;

public class ValidationException extends Exception {
    public ValidationException() { super(); }
    public ValidationException(String message) { super(message); }
}
