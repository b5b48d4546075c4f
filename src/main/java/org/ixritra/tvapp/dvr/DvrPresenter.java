/*
 * Drives navigation between the DVR screens inside one activity through a single shared instance.
 * attach binds it to an activity, a fragment container id and the container view whose visibility
 * shows or hides the DVR. showDvr and showScreen turn a Screen value into a fragment, or into a
 * launch of the time-shift player activity, and changeFragment swaps it into the container with a
 * back-stack entry named after the fragment's screen. backPressed first lets the current screen
 * consume the press and otherwise pops one entry, hiding the container once no DVR fragment
 * remains. Two read-and-clear flags let screens signal item or data changes to each other.
 */
package org.ixritra.tvapp.dvr;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import org.ixritra.tvapp.R;
import org.ixritra.tvapp.dvr.items.RecordedProgram;
import org.ixritra.tvapp.dvr.items.ScheduleRecordItem;
import org.ixritra.tvapp.dvr.items.SeriesDvrCardItem;
import org.ixritra.tvapp.dvr.morerecents.MoreRecentsFragment;
import org.ixritra.tvapp.dvr.morescheduled.MoreScheduledFragment;
import org.ixritra.tvapp.dvr.recorddetails.RecordDetailsFragment;
import org.ixritra.tvapp.dvr.scheduleddetails.ScheduleDetailsFragment;
import org.ixritra.tvapp.dvr.seriesdetails.SeriesDetailsFragment;
import org.ixritra.tvapp.dvr.seriesschedule.SeriesScheduledFragment;

public final class DvrPresenter {
    private static DvrPresenter dvrPresenter;
    /**
     * Sentinel meaning no container is attached; changeFragment refuses to run while containerId
     * holds it.
     */
    private static final int CONTAINER_NONE = -1;
    private AppCompatActivity activity;
    private FragmentManager fragmentManager;
    /**
     * Receives the value returned by the last FragmentTransaction.commit, which is the back-stack
     * entry id because every transaction is added to the back stack.
     */
    private int identifier;
    private int containerId = CONTAINER_NONE;
    /**
     * Both change flags are set by the notify methods and cleared by the first is method that
     * reads them.
     */
    private boolean dataChanged;
    private boolean itemChanged;
    private View containerView;
    /**
     * Only changes when a container view exists, so after detach it keeps its last value for
     * onStart to reapply.
     */
    private boolean isDvrShowing;
    private BaseDvrInterface dvrInterface;

    /**
     * Double-checked locking: the lock is taken only while no instance exists, and the inner null
     * check stops two racing threads from each creating one.
     */
    public static DvrPresenter getInstance() {
        if (dvrPresenter == null) {
            synchronized (DvrPresenter.class) {
                if (dvrPresenter == null) {
                    dvrPresenter = new DvrPresenter();
                }
            }
        }
        return dvrPresenter;
    }

    private DvrPresenter() {}

    /**
     * The fragment container comes from id, while the view that is shown or hidden is always
     * looked up as R.id.dvr_container, so the two can be different views. This must run before any
     * other navigation call, since those return early without an activity, container id or
     * fragment manager.
     */
    public void attach(AppCompatActivity activity, int id) {
        this.activity = activity;
        fragmentManager = activity.getSupportFragmentManager();
        containerId = id;
        containerView = activity.findViewById(R.id.dvr_container);
    }

    public boolean isDvrShowing() {
        return isDvrShowing;
    }

    /**
     * Returns without updating isDvrShowing when no container view is attached.
     */
    private void setDvrShowing(boolean show) {
        if (containerView == null)
            return;

        containerView.setVisibility((show) ? View.VISIBLE : View.GONE);
        isDvrShowing = show;
    }

    /**
     * Keys reach only the fragment most recently placed by changeFragment, and only if it
     * implements BaseDvrInterface.
     */
    public void passthroughKeyEvent(KeyEvent event) {
        if (dvrInterface == null)
            return;

        dvrInterface.onKeyEvent(event);
    }

    /**
     * fragmentManager and dvrInterface are cleared, so hideDvr, backPressed, showFragmentDialog and
     * screen changes do nothing after detach.
     */
    public void detach() {
        activity = null;
        fragmentManager = null;
        dvrInterface = null;
        containerView = null;
        containerId = -1;
    }

    /**
     * MAIN_DVR_SCREEN forces withoutHistory, so the whole back stack is cleared before the main
     * screen is added.
     */
    public void showDvr() {
        showScreen(Screen.MAIN_DVR_SCREEN);
        setDvrShowing(true);
    }

    public void showDvr(Screen screen, Bundle arguments) {
        showScreen(screen, arguments, true);
        setDvrShowing(true);
    }

    public void hideDvr() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack.
        if (fragmentManager != null)
            fragmentManager.popBackStack(null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        setDvrShowing(false);
    }

    public void showScreenWithResult(Screen screen, Bundle arguments, int requestCode) {
        //Do nothing now
    }

    public void showScreen(Screen screen, Bundle arguments) {
        showScreen(screen, arguments, false);
    }

    /**
     * withoutHistory is passed to changeFragment as isInitial, which pops back-stack entries
     * before the new fragment is added. For MORE_SCHEDULE_FROM_DETAILS the pop targets the entry
     * named after the schedule details screen, inclusively. For example, with Main, MoreScheduled
     * and ScheduleDetails on the stack, the pop removes ScheduleDetails and everything above it
     * before MoreScheduled is added again.
     */
    public void showScreen(Screen screen, Bundle arguments, boolean withoutHistory) {
        Fragment fragment = null;

        String tag = null;
        boolean isScreenName = false;
        switch (screen) {
            case RECORD_DETAILS_SCREEN: {
                fragment = RecordDetailsFragment.getInstance();
                break;
            }
            case MORE_RECENTS_SCREEN: {
                fragment = MoreRecentsFragment.getInstance();
                break;
            }
            case SCHEDULE_DETAILS_SCREEN: {
                fragment = ScheduleDetailsFragment.getInstance();
                break;
            }
            case MORE_SCHEDULED_SCREEN: {
                fragment = MoreScheduledFragment.getInstance();
                break;
            }
            case MORE_SCHEDULE_FROM_DETAILS: {
                fragment = MoreScheduledFragment.getInstance();
                tag = ScheduleDetailsFragment.getFragmentNameS();
                withoutHistory = true;
                isScreenName = true;
                break;
            }
            case SERIES_SCHEDULE_SCREEN_FROM_DETAILS:
            case SERIES_SCHEDULE_SCREEN: {
                fragment = SeriesScheduledFragment.getInstance();
                break;
            }
            case SERIES_DETAILS_SCREEN: {
                fragment = SeriesDetailsFragment.getInstance();
                break;
            }
            // The time-shift player runs as its own activity with the arguments as extras, so no
            // fragment or back-stack entry is created and the method returns here.
            case TIME_SHIFT_PLAYER: {
                if (activity == null)
                    return;
                Intent intent = new Intent(activity, ActivityTimeShiftPlayer.class);
                intent.putExtras(arguments);
                changeActivity(intent);
                return;
            }
            case MAIN_DVR_SCREEN: {
                fragment = DvrMainFragment.getInstance();
                withoutHistory = true;
                break;
            }
            default: break;
        }

        // setArguments is called only when arguments are given.
        if (arguments != null)
            fragment.setArguments(arguments);
        changeFragment(fragment, withoutHistory, isScreenName, tag);
    }

    private void changeActivity(Intent intent) {
        if (activity == null)
            return;

        activity.startActivity(intent);
    }

    private void startActivityForResult(Intent intent, int requestCode) {
        if (activity == null)
            return;

        activity.startActivityForResult(intent, requestCode);
    }

    public void showScreen(Screen screen) {
        showScreen(screen, null);
    }

    /**
     * dvrInterface is switched to the new fragment before the transaction runs, so key events go
     * to the new screen right away. A fragment that is not a BaseDvrInterface gets an unnamed
     * back-stack entry, and key forwarding stops.
     */
    public void changeFragment(Fragment fragment, boolean isInitial,
                               boolean isScreenTag, String startScreen) {
        if (activity == null || containerId == -1)
            return;

        String tag = null;
        if (fragment instanceof BaseDvrInterface) {
            dvrInterface = (BaseDvrInterface) fragment;
            tag = dvrInterface.getScreenName();
        } else {
            dvrInterface = null;
        }
        if (isInitial) {
            // The pop and the following commit are both queued on the same fragment manager and
            // run in that order, so the stack is trimmed before the new fragment is pushed.
            fragmentManager.popBackStack((isScreenTag) ? startScreen : null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(containerId, fragment);
        transaction.addToBackStack(tag);
        identifier = transaction.commit();
    }

    /**
     * Nothing happens unless the fragment in the container implements BaseDvrInterface. After the
     * immediate pop, the DVR is hidden if no fragments remain or if the only remaining one is not
     * a DVR screen. For example, with Main and Details on the stack, Details is popped, Main
     * remains and is a DVR screen, so the container stays visible.
     */
    public void backPressed() {
        if (fragmentManager == null)
            return;

        Fragment fragment = fragmentManager.findFragmentById(containerId);
        if (fragment instanceof BaseDvrInterface) {
            if (((BaseDvrInterface) fragment).handleBackPressed())
                return;
            fragmentManager.popBackStackImmediate();
            List<Fragment> fragmentList = fragmentManager.getFragments();
            if (fragmentList.size() > 0) {
                if (fragmentList.size() == 1 && !(fragmentList.get(0) instanceof BaseDvrInterface)) {
                    setDvrShowing(false);
                }
            } else {
                setDvrShowing(false);
            }
        }
    }

    /**
     * Reapplies the remembered visibility, for example to a container view found by a later
     * attach.
     */
    public void onStart() {
        if (isDvrShowing)
            setDvrShowing(true);
    }

    public void onStop() {

    }

    /**
     * Read-and-clear: after notifyItemChanged the first call returns true and the next returns
     * false until the flag is set again.
     */
    public boolean isItemChanged() {
        boolean changed = itemChanged;
        itemChanged = false;
        return changed;
    }

    public boolean isDataChanged() {
        boolean changed = dataChanged;
        dataChanged = false;
        return changed;
    }

    public void notifyItemChanged() {
        this.itemChanged = true;
    }

    public void notifyDataChanged() {
        this.dataChanged = true;
    }

    /**
     * The dialog is always shown with an empty tag.
     */
    public void showFragmentDialog(DialogFragment dialog) {
        if (fragmentManager == null)
            return;

        dialog.show(fragmentManager, "");
    }

    /**
     * Builds the argument bundles for DVR screens and dialogs. The key strings are the contract
     * with the screens that read them, so renaming a key here breaks that screen.
     */
    public static final class BundleFactory {

        @NonNull
        public static Bundle createBundleForRecordDetailsFragment(RecordedProgram program) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("arg_recorded_program", program);
            return bundle;
        }

        @NonNull
        public static Bundle createBundleForScheduleDetailsFragment(ScheduleRecordItem scheduleRecordItem, boolean fromLeanback) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("arg_recorder_program_restart", scheduleRecordItem);
            // The fromLeanback value is stored under the same "args_from_schedule" key that the
            // series details bundle uses.
            bundle.putBoolean("args_from_schedule", fromLeanback);
            return bundle;
        }

        @NonNull
        public static Bundle createBundleForTimeShiftPlayer(Uri uri, long startTime, boolean autoStartRecording) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("arg_recorder_program_uri", uri);
            bundle.putLong("arg_recorder_program_start_time", startTime);
            bundle.putBoolean("arg_recorder_program_restart", autoStartRecording);
            return bundle;
        }

        @NonNull
        public static Bundle createBundleForSeriesDetailsFragment(SeriesDvrCardItem series, boolean fromScheduleScreen) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("args_series", series);
            bundle.putBoolean("args_from_schedule", fromScheduleScreen);
            return bundle;
        }

        @NonNull
        public static Bundle createBundleForSeriesScheduleFragment(String programTitle) {
            Bundle bundle = new Bundle();
            bundle.putString("args_program_name", programTitle);
            return bundle;
        }

        @NonNull
        public static Bundle createBundleForSeriesSettingsDialog(String programTitle, long channelId) {
            Bundle bundle = new Bundle();
            bundle.putLong("args_channel_id", channelId);
            bundle.putString("args_program_name", programTitle);
            return bundle;
        }

        @NonNull
        public static Bundle createBundleForSeriesDeleteDialog(ArrayList<RecordedProgram> collision, String title) {
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("args_recorded_programs", collision);
            bundle.putString("args_program_name", title);
            return bundle;
        }

    }

    /**
     * showScreen maps SERIES_SCHEDULE_SCREEN_FROM_DETAILS to the same fragment as
     * SERIES_SCHEDULE_SCREEN, and MORE_SCHEDULE_FROM_DETAILS to the same fragment as
     * MORE_SCHEDULED_SCREEN, differing only in how the back stack is trimmed.
     */
    public enum Screen {
        MAIN_DVR_SCREEN,
        MORE_RECENTS_SCREEN,
        RECORD_DETAILS_SCREEN,
        TIME_SHIFT_PLAYER,
        SCHEDULE_DETAILS_SCREEN,
        MORE_SCHEDULED_SCREEN,
        MORE_SCHEDULE_FROM_DETAILS,
        SERIES_SCHEDULE_SCREEN,
        SERIES_SCHEDULE_SCREEN_FROM_DETAILS,
        SERIES_DETAILS_SCREEN
    }
}
