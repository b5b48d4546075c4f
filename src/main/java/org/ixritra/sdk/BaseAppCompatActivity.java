package org.ixritra.sdk;

import androidx.appcompat.app.AppCompatActivity;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * The app's AppCompat activities: subscriptions handed to disposeOnStop end when it stops.
 */
public class BaseAppCompatActivity extends AppCompatActivity {
    private final CompositeDisposable mStopDisposables = new CompositeDisposable();

    protected void disposeOnStop(Disposable disposable) {
        mStopDisposables.add(disposable);
    }

    @Override
    protected void onStop() {
        mStopDisposables.clear();
        super.onStop();
    }
}
