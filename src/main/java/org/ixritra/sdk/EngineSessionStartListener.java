/*
 * Receives the outcome of starting an engine session: either the session or an error text.
 */
package org.ixritra.sdk;

public interface EngineSessionStartListener {
    void onSuccess(EngineSession session);
    void onError(String error);
}
