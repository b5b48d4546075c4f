/*
 * Holds a single object given at construction and returns it from get().
 */
package org.ixritra.sdk.utils;

public class StrongReference<T> {

    private T mReferent;

    public StrongReference(T object) {
        mReferent = object;
    }

    public T get() {
        return mReferent;
    }
}
