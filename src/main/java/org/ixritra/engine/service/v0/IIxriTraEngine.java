package org.ixritra.engine.service.v0;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * The engine's service, as a client binds it: start and stop the engine and hear its states.
 * The service runs in this app's process, so the binder is the service's own object.
 */
public interface IIxriTraEngine extends IInterface {
    String DESCRIPTOR = "org.ixritra.engine.service.v0.IIxriTraEngine";

    void registerCallback(IIxriTraEngineCallback callback);

    void unregisterCallback(IIxriTraEngineCallback callback);

    void startEngine();

    void stopEngine();

    abstract class Stub extends Binder implements IIxriTraEngine {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IIxriTraEngine asInterface(IBinder binder) {
            return binder == null ? null : (IIxriTraEngine) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
