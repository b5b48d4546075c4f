/*
 * Base class for async result callbacks. Producers call notifySuccess or notifyError. These
 * forward to onSuccess or onError only when no ContextAware was given, or when the ContextAware
 * reports its context still attached. Otherwise the result is silently dropped.
 */
package org.ixritra.sdk.controller;

public abstract class Callback<T> {
    private ContextAware mContextAwareCaller;

    public Callback() {
        this(null);
    }

    public Callback(ContextAware contextAwareCaller) {
        mContextAwareCaller = contextAwareCaller;
    }

    public abstract void onSuccess(T result);

    public abstract void onError(String err);

    public void notifySuccess(T result) {
        if(mContextAwareCaller == null || mContextAwareCaller.isContextAttached()) {
            onSuccess(result);
        }
    }

    public void notifyError(String err) {
        if(mContextAwareCaller == null || mContextAwareCaller.isContextAttached()) {
            onError(err);
        }
    }

    public interface ContextAware {
        boolean isContextAttached();
    }
}
