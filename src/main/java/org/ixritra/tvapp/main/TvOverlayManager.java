/*
 * Lets code ask whether the TV overlay is currently visible.
 */
package org.ixritra.tvapp.main;

public interface TvOverlayManager {
    boolean isTvOverlayVisible();
}
