/*
 * Checked exception for transport-file parsing failures that can also carry the path of a missing
 * file.
 */
package org.ixritra.sdk.errors;

public class TransportFileParsingException extends Exception {
    /**
     * Stays null unless setMissingFilePath is called, because no constructor sets it.
     */
    private String mMissingFilePath = null;
    public TransportFileParsingException() {}

    public TransportFileParsingException(String message) {
        super(message);
    }

    public TransportFileParsingException(Throwable cause) {
        super(cause);
    }

    public TransportFileParsingException(String message, Throwable cause) {
        super(message, cause);
    }

    public void setMissingFilePath(String filePath) {
        mMissingFilePath = filePath;
    }

    public String getMissingFilePath() {
        return mMissingFilePath;
    }
}
