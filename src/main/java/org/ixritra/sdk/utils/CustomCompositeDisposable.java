/*
 * Wraps an RxJava CompositeDisposable, passing add, remove and dispose straight to it. In RxJava,
 * remove also disposes the item it takes out. After dispose, any Disposable added later is
 * disposed immediately instead of being kept.
 */
package org.ixritra.sdk.utils;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

public class CustomCompositeDisposable {
    private static final String TAG = "AS/RX/CCD";
    private final String name;
    private final CompositeDisposable delegate;

    public CustomCompositeDisposable(String name) {
        this.name = name;
        delegate = new CompositeDisposable();
    }

    public void add(Disposable disposable) {
        delegate.add(disposable);
    }

    public void remove(Disposable disposable) {
        delegate.remove(disposable);
    }

    public void dispose() {
        delegate.dispose();
    }
}
