/*
 * Bottom dialog offering two choices, one and all, for scheduling a series, each shown with a
 * subtitle the caller supplies. getInstance puts both subtitles in the arguments Bundle and sets
 * the listener. unpackArgs reads the subtitles back, and onViewCreated writes them into the two
 * TextViews. onViewCreated also wires both choices to onClick, which dismisses and then calls
 * oneClicked or allClicked.
 */
package org.ixritra.tvapp.dvr.dialogs;

import static org.ixritra.tvapp.dvr.constants.Const.ARGS_SCHEDULE_SERIES_S_ALL;
import static org.ixritra.tvapp.dvr.constants.Const.ARGS_SCHEDULE_SERIES_S_ONE;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.ixritra.tvapp.R;

public class ScheduleSeriesDialog extends BottomAbstractFragmentDialog implements View.OnClickListener {
    private ScheduleRecordingClickListener listener;
    private TextView allSubtitileTv, oneSubtitileTv;
    private String oneSubtitle;
    private String allSubtitle;

    public static ScheduleSeriesDialog getInstance(ScheduleRecordingClickListener stopRecordDialog,
                                                   String oneSubtitle,
                                                   String allSubtitle) {
        ScheduleSeriesDialog scheduleSeriesDialog = new ScheduleSeriesDialog();
        Bundle bundle = new Bundle();
        bundle.putString(ARGS_SCHEDULE_SERIES_S_ONE, oneSubtitle);
        bundle.putString(ARGS_SCHEDULE_SERIES_S_ALL, allSubtitle);
        scheduleSeriesDialog.setArguments(bundle);
        scheduleSeriesDialog.setListener(stopRecordDialog);
        return scheduleSeriesDialog;
    }

    @Override
    protected void unpackArgs(Bundle args) {
        // getString with a default returns "" both for a missing key and for a stored null, so a
        // null subtitle shows as empty text.
        oneSubtitle = args.getString(ARGS_SCHEDULE_SERIES_S_ONE, "");
        allSubtitle = args.getString(ARGS_SCHEDULE_SERIES_S_ALL, "");
    }

    @Override
    protected int onCreateDialogView() {
        return R.layout.dialog_schedule_series;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.one).setOnClickListener(this);
        view.findViewById(R.id.all).setOnClickListener(this);
        oneSubtitileTv = view.findViewById(R.id.one_subtitle);
        allSubtitileTv = view.findViewById(R.id.all_subtitle);
        oneSubtitileTv.setText(oneSubtitle);
        allSubtitileTv.setText(allSubtitle);
    }

    public void setListener(ScheduleRecordingClickListener stopRecordDialog) {
        this.listener = stopRecordDialog;
    }

    @Override
    public void onClick(View view) {
        // Without a listener, as happens after the framework re-creates the dialog, the click is
        // ignored and the dialog stays open.
        if (listener == null) return;
        // Unlike the delete and stop dialogs, this one dismisses before the callback, so the
        // listener runs after dismissal has already been requested.
        dismiss();
        int id = view.getId();
        if (id == R.id.one) {
            listener.oneClicked();
        } else if (id == R.id.all) {
            listener.allClicked();
        }
    }

    public interface ScheduleRecordingClickListener {
        void oneClicked();

        void allClicked();
    }

}
