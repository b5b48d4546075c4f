package org.ixritra.tvapp.dialog;

import androidx.fragment.app.DialogFragment;

import org.ixritra.tvapp.main.MainActivity;

/**
 * A dialog of the main screen: when it goes, the screen hears so.
 */
public class SafeDismissDialogFragment extends DialogFragment {
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).onDialogDestroyed();
        }
    }
}
