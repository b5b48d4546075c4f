/*
 * Interface with two callbacks, each taking a flag to lock or unlock focus.
 */
package org.ixritra.tvapp.epg.epgGrid;

public interface FocusLocker {
    void lockChannelItemRootLayout(boolean lock);
    void lockChannelList(boolean lock);
}
