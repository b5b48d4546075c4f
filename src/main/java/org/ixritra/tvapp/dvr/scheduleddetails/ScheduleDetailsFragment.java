/*
 * Shows the details of one scheduled or currently recording program (title, time interval, poster)
 * above a horizontally scrolling row of action buttons. unpackArguments fills scheduledProgram and
 * fromSchedule, and initView expects them set by the time the view exists; with no program it
 * simply goes back. Which buttons show depends on isRecordingNow: schedule and cancel when not
 * recording, stop only while recording. Between onStart and onStop a global focus listener keeps
 * focus inside the button row and scrolls the row to follow it. Clicks go back, open another DVR
 * screen, drop the program from the schedule, or open a stop dialog whose confirm action stops the
 * recording, refreshes presenter data and goes back.
 */
package org.ixritra.tvapp.dvr.scheduleddetails;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.ixritra.tvapp.R;
import org.ixritra.tvapp.dvr.BaseDvrFragment;
import org.ixritra.tvapp.dvr.DvrPresenter;
import org.ixritra.tvapp.dvr.DvrRecorder;
import org.ixritra.tvapp.dvr.dialogs.StopRecordDialog;
import org.ixritra.tvapp.dvr.items.ScheduleRecordItem;
import org.ixritra.tvapp.epg.Utils;

public class ScheduleDetailsFragment extends BaseDvrFragment implements View.OnClickListener {
    private static final String FRAGMENT_NAME = "ScheduleDetailsFragment";
    private DvrPresenter dvrPresenter;
    private View view;
    private TextView title;
    private TextView time;
    private ViewGroup buttonsContainer;
    private HorizontalScrollView scrollView;
    private ImageView imageView;
    private ScheduleRecordItem scheduledProgram;
    private boolean fromSchedule;
    /**
     * Stop-confirmation dialog currently shown, if any; showStopDialog checks it so only one can
     * be added at a time.
     */
    private DialogFragment df;

    private View scheduleLayout;
    private View cancelLayout;
    private View stopLayout;

    /**
     * Focus may only land on direct children of buttonsContainer; any other target is overridden
     * so D-pad movement cannot leave the row.
     */
    private ViewTreeObserver.OnGlobalFocusChangeListener focusChangeListener =
            new ViewTreeObserver.OnGlobalFocusChangeListener() {
                @Override
                public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                    if (checkNewFocus(newFocus)) {
                        addScroll(newFocus, oldFocus);
                    } else {
                        // Focus left the row: send it back to the button it came from, or to the
                        // scroll view if the old focus was not a button either.
                        if (checkNewFocus(oldFocus)) {
                            oldFocus.requestFocus();
                        } else {
                            scrollView.requestFocus();
                        }
                    }
                }
            };

    /**
     * Scrolls the row after focus moves. The first button scrolls to the start and the last to the
     * end, since smoothScrollTo clamps a target past the end. Any other move scrolls by twice
     * margin_24 towards the new button: if that dimension resolves to 20 px, moving from index 1
     * to 2 scrolls 40 px right and moving back scrolls 40 px left.
     */
    private void addScroll(View newFocus, View oldFocus) {
        int currentFocusIndex = buttonsContainer.indexOfChild(newFocus);
        if (currentFocusIndex == 0 && newFocus.getLeft() > 0) {
            scrollView.smoothScrollTo(0, 0);
        } else if (currentFocusIndex + 1 == buttonsContainer.getChildCount() && newFocus.getRight() > 0) {
            scrollView.smoothScrollTo(buttonsContainer.getWidth(), 0 );
        } else {
            int oldFocusIndex = buttonsContainer.indexOfChild(oldFocus);
            Context context = getContext();
            // An old focus outside the row, or a detached fragment with no context, gives no
            // direction or step size, so nothing scrolls.
            if (oldFocusIndex >= 0 && context != null) {
                boolean isNextFocus = currentFocusIndex - oldFocusIndex > 0;
                int addedScrollX = (int) context.getResources().getDimension(R.dimen.margin_24) * 2;
                scrollView.smoothScrollBy(isNextFocus ? addedScrollX : -addedScrollX, 0);
            }
        }
    }

    private boolean checkNewFocus(View v) {
        // indexOfChild returns -1 for a view that is not a direct child, which includes null.
        return buttonsContainer.indexOfChild(v) >= 0;
    }

    public static ScheduleDetailsFragment getInstance() {
        return new ScheduleDetailsFragment();
    }

    @Override
    protected void unpackArguments(Bundle arguments) {
        scheduledProgram = arguments.getParcelable("arg_recorder_program_restart");
        fromSchedule = arguments.getBoolean("args_from_schedule");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dvrPresenter = DvrPresenter.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_schedule_details_layout, container, false);
        title = view.findViewById(R.id.title);
        time = view.findViewById(R.id.time);
        buttonsContainer = view.findViewById(R.id.buttons_container);
        scrollView = view.findViewById(R.id.scroll_view);
        imageView = view.findViewById(R.id.record_image);
        scheduleLayout = view.findViewById(R.id.schedule_layout);
        cancelLayout = view.findViewById(R.id.cancel_layout);
        stopLayout = view.findViewById(R.id.stop_layout);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    private void initView() {
        // A missing program leaves nothing to show, so the screen is closed before any view is
        // filled.
        if (scheduledProgram == null) {
            backPressed();
            return;
        }
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setHorizontalScrollBarEnabled(false);
        title.setText(scheduledProgram.getSpannableTitle(getContext()));
        time.setText(scheduledProgram.getTimeInterval());
        Utils.loadImage(getContext(), imageView, scheduledProgram.getPhoto(), R.drawable.dvr_default_poster);
        // Focus is requested only once the first layout is done, and the listener removes itself
        // so later layouts do not pull focus back to the row.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                buttonsContainer.requestFocus();
            }
        });
        // Every child gets the same listener, hidden ones too; onClick tells them apart by view
        // id.
        for (int i = 0; i < buttonsContainer.getChildCount(); i++) {
            buttonsContainer.getChildAt(i).setOnClickListener(this);
        }
        updateButtonsState();
    }

    private void updateButtonsState() {
        boolean isRecordingNow = scheduledProgram.isRecordingNow();
        scheduleLayout.setVisibility(isRecordingNow ? View.GONE : View.VISIBLE);
        cancelLayout.setVisibility(isRecordingNow ? View.GONE : View.VISIBLE);
        stopLayout.setVisibility(isRecordingNow ? View.VISIBLE : View.GONE);
    }

    /**
     * Registered here and removed in onStop, so the focus listener only acts while the fragment is
     * started.
     */
    @Override
    public void onStart() {
        super.onStart();
        view.getViewTreeObserver().addOnGlobalFocusChangeListener(focusChangeListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        view.getViewTreeObserver().removeOnGlobalFocusChangeListener(focusChangeListener);
    }

    @Override
    public void onClick(View v) {
        // The schedule and cancel actions read the program's uri and title, so clicks do nothing
        // without a program.
        if (scheduledProgram == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.schedule_layout) {
            // When opened from the schedule screen, going back returns there; otherwise the
            // presenter switches to the schedule screen.
            if (fromSchedule) {
                backPressed();
            } else {
                DvrPresenter.getInstance().showScreen(DvrPresenter.Screen.MORE_SCHEDULE_FROM_DETAILS);
            }
        } else if (id == R.id.cancel_layout) {
            // The schedule entry is removed first, then the presenter is notified so lists reload
            // before this screen closes.
            DvrRecorder.getInstance().deleteProgramFromSchedule(
                    scheduledProgram.getUri(),
                    scheduledProgram.getTitle());
            dvrPresenter.notifyDataChanged();
            backPressed();
        } else if (id == R.id.stop_layout) {
            showStopDialog();
        }
    }

    private void showStopDialog() {
        // Repeated clicks while the dialog is still added would stack a second dialog.
        if (df != null && df.isAdded()) {
            return;
        }
        df = StopRecordDialog.getInstance(new StopRecordDialog.StopRecordingClickListener() {
            @Override
            public void stopClicked() {
                // Stops the recording, refreshes presenter data, dismisses the dialog and then
                // leaves this screen, in that order.
                DvrRecorder.getInstance().stopRecording(scheduledProgram.getUri());
                dvrPresenter.notifyDataChanged();
                df.dismiss();
                backPressed();
            }

            @Override
            public void cancelClicked() {
                df.dismiss();
            }
        });
        df.show(getChildFragmentManager(), null);
    }

    @Override
    public String getScreenName() {
        return FRAGMENT_NAME;
    }

    /**
     * Static access to the same name getScreenName returns, usable without an instance.
     */
    public static String getFragmentNameS() {
        return FRAGMENT_NAME;
    }
}
