/*
 * Base fragment for DVR screens that fills in default BaseDvrInterface behaviour and sends
 * navigation through the DvrPresenter singleton. onCreate passes a non-null arguments bundle to
 * unpackArguments for subclasses to read. A back-key release is forwarded to the presenter, while
 * handleBackPressed by default consumes nothing and getScreenName gives null.
 */
package org.ixritra.tvapp.dvr;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class BaseDvrFragment extends Fragment implements BaseDvrInterface {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            unpackArguments(args);
        }
    }

    /**
     * Hook for subclasses; it is called only when the fragment has an arguments bundle.
     */
    protected void unpackArguments(Bundle extras) { }

    @Override
    public boolean handleBackPressed() {
        return false;
    }

    @Override
    public void onKeyEvent(KeyEvent keyEvent) {
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = keyEvent.getKeyCode();
        } else if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            // Back is acted on when the key is released, not when it is pressed.
            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                DvrPresenter.getInstance().backPressed();
            }
        }
    }

    public void changeScreen(DvrPresenter.Screen screen, Bundle bundle) {
        DvrPresenter.getInstance().showScreen(screen, bundle);
    }

    protected void backPressed() {
        DvrPresenter.getInstance().backPressed();
    }

    @Override
    public String getScreenName() {
        return null;
    }
}
