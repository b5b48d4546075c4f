/*
 * Five enum constants listing the kinds of DVR card.
 */
package org.ixritra.tvapp.dvr.constants;

public enum DvrCardType {
    SCHEDULE,
    RECENT,
    SERIES,
    NONE,
    CATEGORY
}
