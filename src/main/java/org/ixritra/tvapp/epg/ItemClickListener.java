/*
 * Callback that receives the position of a clicked item.
 */
package org.ixritra.tvapp.epg;

public interface ItemClickListener {
    void clicked(int position);
}
