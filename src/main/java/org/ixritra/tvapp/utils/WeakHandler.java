package org.ixritra.tvapp.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

/**
 * A main-thread Handler that holds its referent weakly: messages for a referent that is gone
 * are dropped.
 */
public abstract class WeakHandler<T> extends Handler {
    private final WeakReference<T> mRef;

    public WeakHandler(T referent) {
        super(Looper.getMainLooper());
        mRef = new WeakReference<>(referent);
    }

    @Override
    public final void handleMessage(@NonNull Message msg) {
        T referent = mRef.get();
        if(referent != null) {
            handleMessage(msg, referent);
        }
    }

    protected abstract void handleMessage(Message msg, @NonNull T referent);
}
