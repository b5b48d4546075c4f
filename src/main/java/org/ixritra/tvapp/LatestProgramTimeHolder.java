/*
 * Mutable holder for a single long time value, shared by reference.
 */
package org.ixritra.tvapp;

public class LatestProgramTimeHolder {
    public long time;
}
