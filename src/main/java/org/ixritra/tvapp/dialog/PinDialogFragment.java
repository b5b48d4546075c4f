/*
 * Builds an AlertDialog with a masked numeric field. create stores the reason in the arguments so
 * it survives recreation, and the reason goes back to the listener together with the fragment's
 * tag. The mode is fixed when the dialog is built: in new-PIN mode an entry of four characters is
 * saved through TvPreferences, otherwise the entry is compared with the PIN read at that moment.
 */
package org.ixritra.tvapp.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import org.ixritra.tvapp.R;
import org.ixritra.tvapp.preferences.TvPreferences;

/**
 * Asks for the parental-control PIN and checks it against the saved one. With no PIN saved yet,
 * or for reason 3 (change PIN), the number entered becomes the new PIN. The activity hears the
 * result through OnPinCheckedListener.
 */
public class PinDialogFragment extends SafeDismissDialogFragment {
    public static final int REASON_CHANGE_PIN = 3;
    private static final String ARG_REASON = "reason";

    public interface OnPinCheckedListener {
        void onPinChecked(boolean checked, int reason, String tag);
    }

    public static PinDialogFragment create(int reason) {
        PinDialogFragment fragment = new PinDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_REASON, reason);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int reason = requireArguments().getInt(ARG_REASON);
        // Read once when the dialog is built, so a PIN changed while it is open is not seen.
        final String savedPin = TvPreferences.getPin(requireContext());
        // A null or empty saved PIN both count as no PIN.
        final boolean newPin = reason == REASON_CHANGE_PIN || TextUtils.isEmpty(savedPin);
        final EditText input = new EditText(requireContext());
        // The number class with the password variation gives a numeric keyboard and masks what is
        // typed.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        return new AlertDialog.Builder(requireContext())
                .setTitle(newPin ? R.string.pin_dialog_title_new : R.string.pin_dialog_title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String pin = input.getText().toString();
                    boolean checked;
                    if(newPin) {
                        // Only the length is checked: "1234" is saved, while "123" or "12345"
                        // reports false and stores nothing.
                        checked = pin.length() == 4;
                        if(checked) {
                            TvPreferences.setPin(requireContext(), pin, true);
                        }
                    }
                    else {
                        // Exact string comparison, so "0123" does not match a saved "123".
                        checked = pin.equals(savedPin);
                    }
                    // Cancel reports nothing; OK reports only when the host activity implements
                    // the listener.
                    if(getActivity() instanceof OnPinCheckedListener) {
                        ((OnPinCheckedListener) getActivity()).onPinChecked(checked, reason, getTag());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
