/*
 * Base for dialog fragments anchored to the bottom of the screen. A subclass supplies a layout
 * resource and may override unpackArgs to read its arguments. The layout is inflated as the
 * fragment's view, and the dialog's window is moved to the bottom edge.
 */
package org.ixritra.tvapp.dvr.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * A dialog that sits at the bottom of the screen and shows the subclass's layout; the
 * subclass reads its arguments in unpackArgs.
 */
public abstract class BottomAbstractFragmentDialog extends DialogFragment {
    @LayoutRes
    protected abstract int onCreateDialogView();

    protected void unpackArgs(Bundle args) {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read in onCreate, before onCreateView inflates the layout, so a subclass
        // can use them when it sets up its views. With no arguments the call is skipped, so
        // unpackArgs never receives null.
        if(getArguments() != null) {
            unpackArgs(getArguments());
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment adds the returned view itself; attaching it
        // here as well would add it twice.
        return inflater.inflate(onCreateDialogView(), container, false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        // The dialog may have no window; the gravity is then left as it is, and the dialog is
        // still returned.
        if(window != null) {
            window.setGravity(Gravity.BOTTOM);
        }
        return dialog;
    }
}
