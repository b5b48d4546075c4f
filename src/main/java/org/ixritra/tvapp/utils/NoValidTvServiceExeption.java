package org.ixritra.tvapp.utils;

/**
 * Exception class that represents a failure to validate a Tv Input Service object for use with
 * normal use of the App.
 */
public class NoValidTvServiceExeption extends NullPointerException {
    public NoValidTvServiceExeption() {
        super("TvInputService is NULL. " );
        printStackTrace();
    }
}
