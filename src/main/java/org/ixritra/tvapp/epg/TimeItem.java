/*
 * Declares an empty public class TimeItem with no fields or methods.
 */
package org.ixritra.tvapp.epg;

public class TimeItem {
}
