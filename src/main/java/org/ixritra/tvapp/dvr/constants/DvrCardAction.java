/*
 * Six enum constants listing the actions a DVR card can carry.
 */
package org.ixritra.tvapp.dvr.constants;

public enum DvrCardAction {
    WATCH_RECORD,
    MORE_RECENT,
    SCHEDULE_CALENDAR,
    SCHEDULE_DETAILS,
    NO_ACTION,
    SERIES,
}
