/*
 * Checked exception signalling a playback failure, with an optional message and wrapped cause.
 */
package org.ixritra.sdk.errors;

public class PlaybackException extends Exception {
    public PlaybackException() {
    }

    public PlaybackException(String message) {
        super(message);
    }

    public PlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
