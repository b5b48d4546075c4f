/*
 * Schedule states stored as plain int constants, numbered 0 to 3.
 */
package org.ixritra.tvapp.dvr.constants;

public class DvrScheduleState {
    public final static int SCH = 0;
    public final static int TUNED = 1;
    public final static int STARTED = 2;
    public final static int ENDED = 3;
}
