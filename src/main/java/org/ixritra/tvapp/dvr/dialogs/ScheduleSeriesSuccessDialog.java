/*
 * Bottom confirmation dialog with a description text, an ok button and an optional button that
 * leads to the schedule. getInstance stores the description and the button flag in the arguments
 * Bundle and sets the listener. unpackArgs reads the description and flag back, and onViewCreated
 * applies them. onClick then reports which button was pressed.
 */
package org.ixritra.tvapp.dvr.dialogs;

import static org.ixritra.tvapp.dvr.constants.Const.ARGS_DESCRIPTION;
import static org.ixritra.tvapp.dvr.constants.Const.ARGS_WITH_SCHEDULE_BUTTON;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.ixritra.tvapp.R;

public class ScheduleSeriesSuccessDialog extends BottomAbstractFragmentDialog implements View.OnClickListener {
    private ScheduleSuccessClickListener listener;
    private View scheduleButton;
    private TextView descriptionTv;
    private String description;
    private boolean withScheduleButton;

    public static ScheduleSeriesSuccessDialog getInstance(String description, boolean withScheduleButton,
                                                          ScheduleSuccessClickListener stopRecordDialog) {
        ScheduleSeriesSuccessDialog scheduleSuccessDialog = new ScheduleSeriesSuccessDialog();
        Bundle bundle = new Bundle();
        bundle.putString(ARGS_DESCRIPTION, description);
        bundle.putBoolean(ARGS_WITH_SCHEDULE_BUTTON, withScheduleButton);
        scheduleSuccessDialog.setArguments(bundle);
        scheduleSuccessDialog.setListener(stopRecordDialog);
        return scheduleSuccessDialog;
    }

    @Override
    protected void unpackArgs(Bundle args) {
        description = args.getString(ARGS_DESCRIPTION, "");
        // A missing flag reads as false, which hides the schedule button.
        withScheduleButton = args.getBoolean(ARGS_WITH_SCHEDULE_BUTTON, false);
    }

    @Override
    protected int onCreateDialogView() {
        return R.layout.dialog_schedule_series_success;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.ok).setOnClickListener(this);
        scheduleButton = view.findViewById(R.id.to_schedule);
        descriptionTv = view.findViewById(R.id.dialog_desc);
        if (withScheduleButton) {
            scheduleButton.setOnClickListener(this);
        } else {
            // The hidden button never gets a click listener, so watchSchedule can fire only when
            // withScheduleButton is true.
            this.scheduleButton.setVisibility(View.GONE);
        }
        descriptionTv.setText(description);
    }

    public void setListener(ScheduleSuccessClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // Dismiss runs before the null check, so each click on ok or the schedule button closes
        // the dialog even when no listener is set.
        dismiss();
        if (listener == null) return;
        int id = view.getId();
        if (id == R.id.ok) {
            listener.ok();
        } else if (id == R.id.to_schedule) {
            listener.watchSchedule();
        }
    }

    public interface ScheduleSuccessClickListener {
        void ok();

        void watchSchedule();
    }

}
