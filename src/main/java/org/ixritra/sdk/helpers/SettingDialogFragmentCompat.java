package org.ixritra.sdk.helpers;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Asks for a file or folder setting (arguments "name", "type" file/folder and "title") as a path,
 * and reports it to the activity through SettingDialogListener.
 */
public class SettingDialogFragmentCompat extends DialogFragment {
    public interface SettingDialogListener {
        /**
         * @param preferenceFile the preferences file the setting belongs to; null for the default one
         */
        void onSaveSetting(String preferenceFile, String key, Object value);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = requireArguments();
        final EditText input = new EditText(requireContext());
        input.setHint("folder".equals(args.getString("type")) ? "/path/to/folder" : "/path/to/file");
        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getString("title"))
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if(getActivity() instanceof SettingDialogListener) {
                        ((SettingDialogListener) getActivity()).onSaveSetting(null, args.getString("name"), input.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
