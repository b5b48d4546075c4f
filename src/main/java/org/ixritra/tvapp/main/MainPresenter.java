/*
 * Singleton that shows and hides two overlays of MainActivity: the channel header banner and the
 * footer menu. attach must run first to look up both containers; until then, and after detach, the
 * header and menu show and hide methods return early. Both overlays auto-hide after 8 seconds
 * through one Handler. The header uses the MSG_HIDE_CHANNEL_BANNER message handled in
 * handleMessage, and the menu uses the posted menuListener runnable, which the timer methods clear
 * and repost. detach hides both at once, drops all pending handler work and clears the singleton,
 * so the next getInstance builds a fresh presenter.
 */
package org.ixritra.tvapp.main;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import org.ixritra.tvapp.R;

public class MainPresenter implements Handler.Callback {
    public final static String TAG = "AS/TV/MainPresenter";

    private static final int MSG_HIDE_CHANNEL_BANNER = 1001;

    private static MainPresenter sInstance = null;

    private MainActivity mActivity;

    private ViewGroup mChannelHeaderContainer;
    private ViewGroup mMenuContainer;
    private boolean mMenuIsVisible;
    private boolean mChannelHeaderVisible;
    private boolean mSessionOverlayDialogVisible;

    /**
     * Kept as a field because removeCallbacks removes only the exact Runnable instance that was
     * posted.
     */
    private Runnable menuListener = () -> hideMenu(true);
    /**
     * When false, resetMenuCloseAnimationTimer does nothing, so the menu stays open until it is
     * hidden explicitly.
     */
    private boolean mMenuCloseAnimationTimerEnabled = true;

    /**
     * Stays -1 until the header is first shown; hideHeaderWhenNeeded then sees a huge elapsed time
     * and hides at once.
     */
    private long mChannelHeaderShownAt = -1;

    private Handler mHandler;

    private MainPresenter() {
        // new Handler(Callback) binds to the calling thread's Looper, so the first getInstance
        // must run on a thread that has one; messages then come back to handleMessage.
        mHandler = new Handler(this);
    }

    public static MainPresenter getInstance() {
        // Double-checked creation: the lock is taken only while no instance exists.
        if (sInstance == null) {
            synchronized (MainPresenter.class) {
                if (sInstance == null) {
                    sInstance = new MainPresenter();
                }
            }
        }

        return sInstance;
    }

    static MenuPresenter getMenuPresenter() {
        return MenuPresenter.getInstance();
    }

    void disableMenuCloseAnimationTimer() {
        // The pending close is removed before disabling; otherwise a runnable already posted would
        // still close the menu.
        clearMenuCloseAnimationTimer();
        mMenuCloseAnimationTimerEnabled = false;
    }

    void enableMenuCloseAnimationTimer() {
        mMenuCloseAnimationTimerEnabled = true;
        resetMenuCloseAnimationTimer();
    }

    private void clearMenuCloseAnimationTimer() {
        mHandler.removeCallbacks(menuListener);
    }

    /**
     * Each call moves the auto-close to 8 seconds from now, so repeated calls keep postponing it.
     */
    void resetMenuCloseAnimationTimer() {
        if(mMenuCloseAnimationTimerEnabled) {
            clearMenuCloseAnimationTimer();
            mHandler.postDelayed(menuListener, 8000);
        }
    }

    public void attach(MainActivity activity) {
        // Re-attaching the same activity keeps the containers already looked up.
        if(mActivity == activity)
            return;

        mActivity = activity;
        mChannelHeaderContainer = activity.findViewById(R.id.channel_header_container);
        mMenuContainer = activity.findViewById(R.id.menu_container);
    }

    public void detach() {
        hideHeader(false);
        hideMenu(false);

        // A null token removes every message and callback, covering both the banner message and
        // menuListener.
        mHandler.removeCallbacksAndMessages(null);

        sInstance = null;
        mChannelHeaderContainer = null;
        mMenuContainer = null;
    }


    public void showOrHideSessionOverlayDialog(boolean show) {
        mSessionOverlayDialogVisible = show;
        // The flag is stored in every case, so a header shown later starts at the dimmed alpha; an
        // already visible header fades to 0.3 or back to 1.
        if(mChannelHeaderContainer != null && mChannelHeaderVisible) {
            mChannelHeaderContainer.animate()
                    .alpha(show ? 0.3f : 1.0f)
                    .setDuration(500)
                    .start();
        }
    }

    public void showChannelHeader(boolean isFastTunning, boolean needHideIt) {
        if (mChannelHeaderContainer == null){
            return;
        }
        // Any pending auto-hide is cancelled, so each call restarts the 8-second window instead of
        // letting an earlier timer hide the header early.
        mHandler.removeMessages(MSG_HIDE_CHANNEL_BANNER);
        float alpha = mSessionOverlayDialogVisible ? 0.3f : 1.0f;

        // If the header is already visible, only the timestamp and the hide timer are refreshed,
        // with no new animation.
        if (!mChannelHeaderVisible) {

            mChannelHeaderVisible = true;

            mChannelHeaderContainer.setVisibility(View.VISIBLE);
            if (isFastTunning) {
                // Fast tuning skips the slide-in and jumps to the final position and alpha,
                // cancelling any animation still running on the container.
                mChannelHeaderContainer.animate().cancel();
                mChannelHeaderContainer.setTranslationY(50);
                mChannelHeaderContainer.setAlpha(alpha);
            } else {
                mChannelHeaderContainer.setTranslationY(150);
                mChannelHeaderContainer.setAlpha(0.3f);

                mChannelHeaderContainer.animate()
                        .translationY(50)
                        .alpha(alpha)
                        .setDuration(500)
                        .start();
            }
        }

        mChannelHeaderShownAt = System.currentTimeMillis();

        if(needHideIt)
            mHandler.sendEmptyMessageDelayed(MSG_HIDE_CHANNEL_BANNER, 8000);
    }

    void hideHeaderWhenNeeded() {
        // Example: a header shown 3000 ms ago gives a 5000 ms delay; one shown 10000 ms ago gives
        // 0.
        long timeShown = System.currentTimeMillis() - mChannelHeaderShownAt;
        long delay = Math.max(0, 8000 - timeShown);

        mHandler.sendEmptyMessageDelayed(MSG_HIDE_CHANNEL_BANNER, delay);
    }

    void hideHeader(boolean withAnimation) {
        if (mChannelHeaderContainer == null)
            return;

        // Cleared before the fade starts, so a showChannelHeader call during the fade-out treats
        // the header as hidden.
        mChannelHeaderVisible = false;

        if(withAnimation) {
            mChannelHeaderContainer.animate().translationY(100).alpha(0).setDuration(500).
                    withEndAction(() -> {
                        // Checked because detach may clear the container before the 500 ms fade
                        // ends.
                        if (mChannelHeaderContainer != null)
                            mChannelHeaderContainer.setVisibility(View.GONE);
                    }).start();

        }
        else {
            mChannelHeaderContainer.setVisibility(View.GONE);
        }
    }

    void showMenu() {
        if(mMenuContainer == null) {
            return;
        }

        if(mMenuIsVisible) {
            return;
        }

        mMenuIsVisible = true;
        // Section 0 is selected on open; hiding resets it to -1.
        MenuPresenter.getInstance().setCurrentSection(0,false);

        mMenuContainer.setTranslationY(500);
        mMenuContainer.setAlpha(0.3f);
        mMenuContainer.setVisibility(View.VISIBLE);

        mMenuContainer.animate()
                .translationY(0)
                .alpha(1)
                .setDuration(500)
                .withEndAction(() -> {
                    // Focus is requested only after the slide-in finishes, and is guarded in case
                    // detach ran in the meantime.
                    if(mMenuContainer != null)
                        mMenuContainer.requestFocus();
                })
                .start();
    }

    public void hideMenu(boolean withAnimation) {
        if(mMenuContainer == null) {
            return;
        }

        if(!mMenuIsVisible) {
            return;
        }
        mMenuIsVisible = false;

        Runnable r = () -> {
            if(mMenuContainer != null) {
                mMenuContainer.setVisibility(View.GONE);
                MenuPresenter.getInstance().setCurrentSection(-1,false);
            }
        };

        if(withAnimation) {
            // Stops any running show animation and drops the pending auto-close before fading out.
            mMenuContainer.animate().cancel();
            mHandler.removeCallbacks(menuListener);
            mMenuContainer.animate().translationY(500).alpha(0).setDuration(500).withEndAction(r).start();
        }
        else {
            r.run();
        }
    }

    public void onPause() {
        hideMenu(false);
    }

    public void onResume() {
    }

    public MainActivity getActivity() {
        return mActivity;
    }

    void showPlayerControls() {
        if(getActivity().getCurrentSession() != null)
                getActivity().getCurrentSession().showControls();
    }

    public void showFragmentDialog(DialogFragment df) {
        if(mActivity != null)
            df.show(mActivity.getSupportFragmentManager(), "");
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_HIDE_CHANNEL_BANNER:
                hideHeader(true);
                return true;
        }

        return false;
    }

    boolean isFooterMenuShown() {
        return mMenuIsVisible;
    }


}
