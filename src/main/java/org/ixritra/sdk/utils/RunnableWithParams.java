package org.ixritra.sdk.utils;

/**
 * Provides a convenient callback interface with a single parameter
 * @param <T> Callback parameter type
 */
public interface RunnableWithParams<T> {
    /**
     * Method called when callback is triggered.
     *
     * @param params Callback parameter
     */
    void run(T params);
}
