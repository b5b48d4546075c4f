/*
 * Shows one recorded program, taken from the fragment arguments: title, time, poster and a
 * horizontal row of play, continue, replay and delete buttons. A global focus listener, registered
 * in onStart and removed in onStop, keeps focus within the button row and scrolls the row as focus
 * moves. Clicks pass a permission check, then open the time-shift player through DvrPresenter or
 * show a delete confirmation dialog. If recordedProgram is still null when the view is created,
 * initView fills nothing and attaches no click listeners.
 */
package org.ixritra.tvapp.dvr.recorddetails;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import org.ixritra.tvapp.R;
import org.ixritra.tvapp.dvr.BaseDvrFragment;
import org.ixritra.tvapp.dvr.DvrPermissions;
import org.ixritra.tvapp.dvr.DvrPresenter;
import org.ixritra.tvapp.dvr.RecordRemoveManager;
import org.ixritra.tvapp.dvr.dialogs.DeleteRecordDialog;
import org.ixritra.tvapp.dvr.items.RecordedProgram;
import org.ixritra.tvapp.epg.Utils;

public class RecordDetailsFragment extends BaseDvrFragment implements View.OnClickListener {
    private View view;
    private TextView title;
    private TextView time;

    private ViewGroup buttonsContainer;
    private HorizontalScrollView scrollView;

    private ImageView imageView;
    private View playLayout;
    private View continuePlayingLayout;
    private View replayLayout;
    private View deleteLayout;

    private RecordedProgram recordedProgram;
    private DvrPresenter dvrPresenter;
    private DialogFragment df;

    /**
     * When focus lands on a button, the row scrolls. When it leaves the row from a button, it goes
     * back to that button. When neither view is a button, the scroll view takes focus.
     */
    private ViewTreeObserver.OnGlobalFocusChangeListener focusChangeListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {
        @Override
        public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            if (checkNewFocus(newFocus)) {
                addScroll(newFocus, oldFocus);
            } else if (checkNewFocus(oldFocus)) {
                oldFocus.requestFocus();
            } else {
                scrollView.requestFocus();
            }
        }
    };

    /**
     * The first button scrolls the row fully left and the last scrolls it fully right. Any other
     * button scrolls two margin_24 dimensions toward the move. For example, if that dimension
     * resolved to 30 px, moving from index 1 to 2 scrolls right by 60 px.
     */
    private void addScroll(View newFocus, View oldFocus) {
        int prevIndex = buttonsContainer.indexOfChild(newFocus);

        if (prevIndex == 0) {
            // The jump to the start happens only when the button's left edge is above 0; otherwise
            // control falls through to the step scroll.
            if (newFocus.getLeft() > 0) {
                scrollView.smoothScrollTo(0, 0);
                return;
            }
        }

        if (prevIndex + 1 == buttonsContainer.getChildCount()) {
            if (newFocus.getRight() > 0) {
                // The scroll view clamps the target to its maximum scroll, so scrolling to the
                // container width reaches the end.
                scrollView.smoothScrollTo(buttonsContainer.getWidth(), 0);
                return;
            }
        }

        int oldIndex = buttonsContainer.indexOfChild(oldFocus);
        Context context = getContext();

        // A negative oldIndex means focus came from outside the row, so no direction can be
        // derived. A null context means the fragment is detached.
        if (oldIndex < 0 || context == null)
            return;

        boolean right = prevIndex - oldIndex > 0;

        int a = (int) context.getResources().getDimension(R.dimen.margin_24);

        scrollView.smoothScrollBy(right ? a * 2 : -a * 2, 0);
    }

    private boolean checkNewFocus(View newFocus) {
        // indexOfChild returns -1 for null and for views that are not direct children, so either
        // counts as outside the row.
        return buttonsContainer.indexOfChild(newFocus) >= 0;
    }

    public static RecordDetailsFragment getInstance() {
        return new RecordDetailsFragment();
    }

    @Override
    protected void unpackArguments(Bundle args) {
        // The key must match the one used by whoever builds this fragment's arguments.
        recordedProgram = args.getParcelable("arg_recorded_program");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dvrPresenter = DvrPresenter.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_record_details_layout, container, false);

        title = view.findViewById(R.id.title);
        time = view.findViewById(R.id.time);

        buttonsContainer = view.findViewById(R.id.buttons_container);
        scrollView = view.findViewById(R.id.scroll_view);

        imageView = view.findViewById(R.id.record_image);
        playLayout = view.findViewById(R.id.play_layout);
        continuePlayingLayout = view.findViewById(R.id.continue_playing);
        replayLayout = view.findViewById(R.id.replay_layout);
        deleteLayout = view.findViewById(R.id.delete_layout);

        initView();

        return view;
    }

    private void initView() {
        if (recordedProgram == null) {
            return;
        }
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setHorizontalScrollBarEnabled(false);

        title.setText(recordedProgram.getSpannableTitle(getContext()));
        time.setText(recordedProgram.getTimeInterval());

        Utils.loadImage(getContext(), imageView, recordedProgram.getPhoto(), R.drawable.dvr_default_poster);
        // Focus is requested after the first layout pass so the buttons are laid out. The listener
        // removes itself so this runs once.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                buttonsContainer.requestFocus();
            }
        });

        // Every direct child gets the click listener, and handleOnClick routes by view id.
        for (int i = 0; i < buttonsContainer.getChildCount(); ++i) {
            buttonsContainer.getChildAt(i).setOnClickListener(this);
        }

        updateButtonsState();
    }

    /**
     * For example, with a saved position above 0 and progress 40, continue and replay show and
     * play hides. With progress 95 or no saved position, only play shows. The delete button is not
     * touched here.
     */
    private void updateButtonsState() {

        // Playback can be continued if it was started and is below 90% progress
        boolean isContinuePlaying = recordedProgram.getPlaybackTimeMillis() > 0
                && recordedProgram.getProgress() < 90;
        playLayout.setVisibility(isContinuePlaying ? View.GONE : View.VISIBLE);
        continuePlayingLayout.setVisibility(isContinuePlaying ? View.VISIBLE : View.GONE);
        replayLayout.setVisibility(isContinuePlaying ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with the removal in onStop, so focus redirection and scrolling act only while the
        // fragment is started.
        view.getViewTreeObserver().addOnGlobalFocusChangeListener(focusChangeListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        view.getViewTreeObserver().removeOnGlobalFocusChangeListener(focusChangeListener);
    }

    @Override
    public void onClick(final View v) {
        if (recordedProgram == null)
            return;

        handleOnClick(v.getId());
    }

    private void handleOnClick(final int id) {
        // Without permissions, it requests them and re-runs the same id if they are granted, which
        // checks them again. A denial does nothing.
        if (!DvrPermissions.checkPermissions(getContext())) {
            DvrPermissions.getInstance().requestPermissions(getActivity(), new DvrPermissions.DvrPermissionCallbackListener() {
                @Override
                public void result(boolean isGranted) {
                    if (isGranted)
                        handleOnClick(id);
                }
            });
            return;
        }

        // Continue resumes from the saved playback time with false, while play and replay start at
        // 0 with true.
        if (id == R.id.continue_playing) {
            dvrPresenter.showScreen(DvrPresenter.Screen.TIME_SHIFT_PLAYER,
                    DvrPresenter.BundleFactory.createBundleForTimeShiftPlayer(
                            recordedProgram.getUri(),
                            recordedProgram.getPlaybackTimeMillis(),
                            false
                    ));
        } else if (id == R.id.play_layout || id == R.id.replay_layout) {
            dvrPresenter.showScreen(DvrPresenter.Screen.TIME_SHIFT_PLAYER,
                    DvrPresenter.BundleFactory.createBundleForTimeShiftPlayer(
                            recordedProgram.getUri(),
                            0L,
                            true
                    ));
        } else if (id == R.id.delete_layout) {
            showDeleteDialog();
        }
    }

    private void showDeleteDialog() {
        // Stops a second dialog from stacking while one is already added.
        if (df != null && df.isAdded())
            return;

        this.df = DeleteRecordDialog.getInstance(new DeleteRecordDialog.DeleteRecordingClickListener() {
            @Override
            public void deleteClicked() {
                // On a later grant, the permission callback retries only the removal and notifies
                // the presenter.
                RecordRemoveManager.getInstance().removeRecord(
                        recordedProgram,
                        new DvrPermissions.DvrPermissionCallbackListener() {
                    @Override
                    public void result(boolean isGranted) {
                        if (isGranted) {
                            RecordRemoveManager.getInstance().removeRecord(recordedProgram, this);
                            DvrPresenter.getInstance().notifyDataChanged();
                        }
                    }
                });
                // Dismissal, data refresh and leaving the screen happen right after removeRecord
                // is called, without waiting for its permission result.
                df.dismiss();
                DvrPresenter.getInstance().notifyDataChanged();
                backPressed();
            }

            @Override
            public void cancelClicked() {
                df.dismiss();
            }
        });
        // Shown through the child fragment manager, so the dialog belongs to this fragment.
        df.show(getChildFragmentManager(), null);
    }

}
