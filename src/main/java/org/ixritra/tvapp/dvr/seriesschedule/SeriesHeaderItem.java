/*
 * Holds the title shown in the series header and returns an empty string instead of null.
 */
package org.ixritra.tvapp.dvr.seriesschedule;

public class SeriesHeaderItem {
    private String title;

    public String getTitle() {
        return title != null ? title : "";
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
