/*
 * Callback that receives the position of an item gaining focus.
 */
package org.ixritra.tvapp.epg;

public interface ItemReceiveFocusCallback {
    void receiveFocus(int position);
}
