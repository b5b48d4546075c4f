/*
 * Builds a full-screen, title-less Dialog around a layout resource that newInstance puts in the
 * arguments Bundle, so the layout id survives fragment recreation. As a SafeDismissDialogFragment,
 * its destruction is reported to MainActivity when that is the host.
 */
package org.ixritra.tvapp.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

/**
 * Shows a layout over the whole screen; any key or click closes it.
 */
public class FullscreenDialogFragment extends SafeDismissDialogFragment {
    public static final String DIALOG_TAG = "FullscreenDialogFragment";
    private static final String ARG_LAYOUT = "layout";

    public static FullscreenDialogFragment newInstance(@LayoutRes int layoutResId) {
        FullscreenDialogFragment fragment = new FullscreenDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT, layoutResId);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // setContentView places the layout under the window's android.R.id.content frame, which
        // the next line makes clickable.
        dialog.setContentView(requireArguments().getInt(ARG_LAYOUT));
        dialog.findViewById(android.R.id.content).setOnClickListener(v -> dismiss());
        // Returning true consumes the key, so Back or any other key only closes this dialog.
        dialog.setOnKeyListener((d, keyCode, event) -> {
            dismiss();
            return true;
        });
        return dialog;
    }
}
