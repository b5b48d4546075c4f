/*
 * Holds the URL of a program-guide source, its format code and whether it may be edited, with an
 * id taken from a counter shared by all instances.
 */
package org.ixritra.tvapp.model;

import java.util.concurrent.atomic.AtomicInteger;

public class EpgSource {
    public static final int FORMAT_XMLTV = 1;

    /**
     * The atomic counter gives distinct ids even when sources are built on several threads,
     * starting at "0".
     */
    private static final AtomicInteger sIdGenerator = new AtomicInteger();

    private String mId;
    private String mUrl;
    /**
     * Stays 0 until setFormat runs, which is not FORMAT_XMLTV (1).
     */
    private int mFormat;
    private boolean mEditable;

    public EpgSource(String url, boolean editable) {
        mId = String.valueOf(sIdGenerator.getAndIncrement());
        mUrl = url;
        mEditable = editable;
    }

    public boolean isEditable() {
        return mEditable;
    }

    public int getFormat() {
        return mFormat;
    }

    public void setFormat(int format) {
        mFormat = format;
    }

    public String getId() {
        return mId;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }
}
