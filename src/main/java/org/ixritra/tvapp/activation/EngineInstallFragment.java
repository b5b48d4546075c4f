/*
 * Shows install progress for an app self-update and drives the update from the activity's
 * main-state stream. Each emission records whether an update object is present and its progress,
 * redraws the bar while the fragment is resumed, and then takes one of three paths: go to the
 * error fragment, start the update once, or, on an INSTALLING status, move to the continue
 * fragment. The boolean fields carry state between emissions and into onResume. As a result, a
 * download that finishes while the fragment is paused still leads to the continue fragment when it
 * resumes.
 */
package org.ixritra.tvapp.activation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.List;

import org.ixritra.sdk.utils.Logger;
import org.ixritra.tvapp.R;

public class EngineInstallFragment extends EngineActivationBaseFragment {
    /**
     * Id of the single info-only action; no click handling is attached to it.
     */
    private final static int ACTION_INSTALLING = 1;
    private final static String TAG = "AS/TV/EI";

    /**
     * Last progress value reported by the update, reset to 0 whenever the state carries no update
     * object.
     */
    private int progress = 0;
    private ProgressBar progressBar;
    private TextView progressText;
    /**
     * Together with progress, this decides whether the bar is indeterminate and whether the number
     * is hidden.
     */
    private boolean gotAppUpdate;
    /**
     * Latches true on the first emission that carries an update, so installUpdate runs at most
     * once per fragment instance.
     */
    private boolean installStarted;
    /**
     * Set even while paused, so that onResume can finish the transition later.
     */
    private boolean downloadCompleted;
    /**
     * Prevents the emission path from navigating to the continue fragment more than once.
     */
    private boolean movedToNextFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Subscribing in onCreate rather than onResume keeps the flags current while the fragment
        // is not resumed.
        watchUpdateState();
    }

    private void watchUpdateState() {
        disposables.add(
            activity
                .observeMainState()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mainState -> {
                    // only do transitions when this fragment is resumed
                    boolean isResumed = isResumed();

                    Logger.v(TAG, "ASDEBUG:watchUpdateState: isResumed=" + isResumed
                        + " installStarted=" + installStarted
                        + " appUpdate=" + mainState.appUpdate
                        + " appUpdateError=" + mainState.appUpdateError
                    );

                    // An error takes precedence below. If it arrives while the fragment is not
                    // resumed, no flag records it, so only a later emission that still carries the
                    // error can show the error screen.
                    boolean hasAppUpdateError = mainState.appUpdateError != null;
                    // For example, an update at progress 40 gives gotAppUpdate=true and
                    // progress=40; a state without an update gives false and 0.
                    if (mainState.appUpdate == null) {
                        gotAppUpdate = false;
                        progress = 0;
                    }
                    else {
                        gotAppUpdate = true;
                        progress = mainState.appUpdate.getProgress();
                    }
                    if(isResumed) {
                        updateProgress();
                    }

                    if(hasAppUpdateError) {
                        // install failed
                        if(isResumed) {
                            moveToNextFragment(new EngineInstallErrorFragment());
                        }
                    }
                    else if(gotAppUpdate && !installStarted) {
                        installStarted = true;
                        installUpdate();
                    }
                    else if(mainState.appUpdate != null && "INSTALLING".equals(mainState.appUpdate.getStatus())) {
                        downloadCompleted = true;

                        try {
                            // when download is finished, go to EngineInstallContinueFragment fragment
                            if (!movedToNextFragment) {
                                Logger.v(TAG, "ASDEBUG:watchUpdateState: move to next fragment: resumed=" + isResumed);
                                // When not resumed, movedToNextFragment stays false, so a later
                                // emission or onResume can still navigate.
                                if (isResumed) {
                                    movedToNextFragment = true;
                                    moveToNextFragment(new EngineInstallContinueFragment());
                                }
                            }
                        }
                        catch(Throwable e) {
                            Logger.e(TAG, "watchUpdateState: failed to move to prev fragment: " + e.getMessage());
                        }
                    }
                }, e -> {
                    Logger.e(TAG, "observeMainState:error: " + e.getMessage());
                })
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.v(TAG, "onResume: downloadCompleted=" + downloadCompleted);

        if(downloadCompleted) {
            try {
                moveToNextFragment(new EngineInstallContinueFragment());
            }
            catch(Throwable e) {
                Logger.e(TAG, "onResume: failed to move to prev fragment: " + e.getMessage());
            }
        }
    }

    /**
     * Only logs completion or failure of the self-update call; progress and errors reach this
     * fragment through the main-state stream. The subscription goes into subscriptions, not
     * disposables.
     */
    private void installUpdate() {
        subscriptions.add(
            activity.selfUpdateClicked()
                .subscribe(() -> {
                    Logger.v(TAG, "ASDEBUG:selfUpdate: completed");
                }, e -> {
                    Logger.e(TAG, "selfUpdate:error: " + e.getMessage());
                })
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (view != null) {
            progressBar = view.findViewById(R.id.progress_bar);
            progressText = view.findViewById(R.id.progress_text);

            if(progressBar != null) {
                // With a maximum of 100, the update's progress value maps directly onto the bar.
                progressBar.setMax(100);
                progressBar.setVisibility(View.VISIBLE);
            }

            if(progressText != null) {
                progressText.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }

    private void updateProgress() {
        if(progressBar != null) {
            // No update yet, or progress at or above 100, gives an indeterminate bar and hidden
            // text. Progress 37 gives a determinate bar at 37 with the text "37".
            progressBar.setIndeterminate(!gotAppUpdate || progress >= 100);
            progressBar.setProgress(progress);
        }

        if(progressText != null) {
            progressText.setText(String.valueOf(progress));
            progressText.setVisibility(!gotAppUpdate || progress >= 100 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected String getDefaultTitle() {
        return getString(R.string.engine_activation_install_progress_title);
    }

    @Override
    protected String getDefaultDescription() {
        return getString(R.string.engine_activation_install_progress_text);
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(getDefaultTitle(), getDefaultDescription(), null, null);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // A non-focusable, info-only row that works as a label under the guidance.
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_INSTALLING)
                .title(R.string.engine_activation_install_title)
                .multilineDescription(true)
                .infoOnly(true)
                .focusable(false)
                .build());
    }

}
