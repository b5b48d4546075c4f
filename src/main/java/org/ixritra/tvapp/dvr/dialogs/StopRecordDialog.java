/*
 * Bottom dialog that asks the user to confirm stopping a recording, using the
 * dialog_stop_recording layout. getInstance stores the caller's listener. onViewCreated wires the
 * stop and cancel buttons to onClick, which calls stopClicked or cancelClicked and then dismisses.
 */
package org.ixritra.tvapp.dvr.dialogs;

import android.os.Bundle;
import android.view.View;

import org.ixritra.tvapp.R;

public class StopRecordDialog extends BottomAbstractFragmentDialog implements View.OnClickListener {
    private StopRecordingClickListener listener;

    public static StopRecordDialog getInstance(StopRecordingClickListener stopRecordDialog) {
        StopRecordDialog stopRecordDialog1 = new StopRecordDialog();
        stopRecordDialog1.setListener(stopRecordDialog);
        return stopRecordDialog1;
    }

    @Override
    protected int onCreateDialogView() {
        return R.layout.dialog_stop_recording;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.stop).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);
    }

    public void setListener(StopRecordingClickListener stopRecordDialog) {
        this.listener = stopRecordDialog;
    }

    @Override
    public void onClick(View view) {
        // With no listener, as after the framework re-creates the dialog, the click returns before
        // dismiss and the dialog stays open.
        if (listener == null) return;
        int id = view.getId();
        // The callback runs before dismiss, while the dialog is still showing.
        if (id == R.id.stop) {
            listener.stopClicked();
        } else if (id == R.id.cancel) {
            listener.cancelClicked();
        }
        dismiss();
    }

    public interface StopRecordingClickListener {
        void stopClicked();

        void cancelClicked();
    }

}
