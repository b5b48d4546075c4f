/*
 * Mutable holder for an int position, -1 until a caller sets it.
 */
package org.ixritra.tvapp;

public class NewRowPositionHolder {
    public int position = -1;
}
