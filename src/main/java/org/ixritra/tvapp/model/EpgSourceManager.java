package org.ixritra.tvapp.model;

public class EpgSourceManager {
    public static class UnsupportedFormatException extends Exception {}

    /**
     * The source is never inspected and nothing is thrown, yet callers must still catch.
     */
    public static int detectSourceFormat(EpgSource source) throws UnsupportedFormatException {
        // Only XML-TV format is supported now.
        return EpgSource.FORMAT_XMLTV;
    }
}
