/*
 * Checked exception that carries no message or cause, only its type.
 */
package org.ixritra.tvapp.exceptions;

public class ChannelNotParsedException extends Exception {
    public ChannelNotParsedException() {
        super();
    }
}
