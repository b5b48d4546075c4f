/*
 * Single callback asking the implementer to restart its player.
 */
package org.ixritra.sdk.interfaces;

public interface EngineCallbackListener {
    void onRestartPlayer();
}
