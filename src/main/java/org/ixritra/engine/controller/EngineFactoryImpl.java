/*
 * A factory that builds a new EngineImpl bound to its stored context on every getInstance call,
 * with nothing cached.
 */
package org.ixritra.engine.controller;

import android.content.Context;

import org.ixritra.sdk.controller.Engine;

public class EngineFactoryImpl implements Engine.Factory {
    private final Context mContext;

    public EngineFactoryImpl(Context context) {
        mContext = context;
    }

    @Override
    public Engine getInstance() {
        return new EngineImpl(mContext);
    }
}
