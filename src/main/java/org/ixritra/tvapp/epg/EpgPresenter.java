/*
 * Holds a lazily created process-wide instance that keeps the attached EpgFragment and a shown
 * flag. EpgFragment attaches and sets the flag in onViewCreated and clears both in onDestroyView.
 * Other code uses it to forward keys, hide the guide, or show dialogs in the fragment's child
 * fragment manager.
 */
package org.ixritra.tvapp.epg;

import android.app.Activity;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;

import org.ixritra.tvapp.main.MainActivity;

/**
 * Singleton through which the shown EPG is controlled.
 */

public class EpgPresenter {

    private EpgPresenter() {
    }

    public static EpgPresenter getInstance() {
        // The instance is created on first use; the second null check inside the lock stops two
        // threads from each creating one.
        if (epgPresenter == null) {
            synchronized (EpgPresenter.class) {
                if (epgPresenter == null) {
                    epgPresenter = new EpgPresenter();
                }
            }
        }

        return epgPresenter;
    }

    private static EpgPresenter epgPresenter;

    private EpgFragment fragment;
    private boolean isEpgShown;

    public boolean isEpgShown() {
        return isEpgShown;
    }

    public void setEpgShown(boolean epgShown) {
        isEpgShown = epgShown;
    }

    public void moveUp() {
    }

    public void moveDown() {

    }

    public void moveLeft() {

    }

    public void moveRight() {

    }

    public void passthroughKeyEvent(KeyEvent event) {
        // Call only between attach and detach, since the fragment is used here without a null
        // check.
        fragment.onKeyEvent(event);
    }

    public void attach(EpgFragment epgFragment) {
        this.fragment = epgFragment;
    }

    public void detach() {
        this.fragment = null;
    }

    public void hideEpg() {
        // Does nothing when the guide is not shown or no fragment is attached, because getActivity
        // then returns null.
        if (!isEpgShown) return;

        Activity activity = getActivity();
        if (activity != null) {
            if (activity instanceof MainActivity) {
                ((MainActivity)activity).hideEpgFragment(false);
            }
        }
    }

    public Activity getActivity() {
        return fragment == null ? null : fragment.getActivity();
    }

    public void showFragmentDialog(DialogFragment dialog) {
        if (fragment != null) {
            dialog.show(fragment.getChildFragmentManager(), "");
        }
    }

}
