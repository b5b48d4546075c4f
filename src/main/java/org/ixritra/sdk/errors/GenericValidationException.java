package org.ixritra.sdk.errors;

/**
 * Input that fails a check, with the message that says why.
 */
public class GenericValidationException extends Exception {
    public GenericValidationException(String message) {
        super(message);
    }
}
