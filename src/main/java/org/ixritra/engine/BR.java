/*
 * Integer IDs for bindable properties, one per property name, with zero used for "_all".
 */
package org.ixritra.engine;

public class BR {
    public static final int _all = 0;
    public static final int currentProgramTitle = 1;
    public static final int currentTime = 2;
    public static final int engineInfo = 3;
    public static final int length = 4;
    public static final int player = 5;
    public static final int progress = 6;
    public static final int title = 7;
}
