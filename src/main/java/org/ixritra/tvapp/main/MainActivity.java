/*
 * MainActivity is the TV player's main screen. It hosts one playback session from TvInputService,
 * tunes channels through ChannelTuner, and layers the EPG, search, setup, DVR, profile and
 * need-premium screens over the video. Remote keys go to whichever of those is visible first, and
 * the activity handles the rest. onCreate builds the managers, and onStart starts the engine
 * service and the tuner. Once the tuner has loaded and the activity is resumed, onResumedAndLoaded
 * posts MSG_RESUME_TV_IF_NEEDED, which resumes the session or tunes the last watched channel;
 * tune() creates the session on first use. When the engine connects, mServiceClientCallback
 * publishes EngineApi to queued callbacks and subscribers and then loads the content and search
 * providers that the setup screens read back from this activity.
 */
package org.ixritra.tvapp.main;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.reflect.TypeToken;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;

import org.ixritra.engine.ServiceClient;
import org.ixritra.engine.service.v0.IIxriTraEngine;
import org.ixritra.resolver.AppHttpClient;
import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.BaseAppCompatActivity;
import org.ixritra.engine.helpers.TransportDescriptorHandoff;
import org.ixritra.sdk.SelectedPlayer;
import org.ixritra.sdk.appnotifications.AppNotification;
import org.ixritra.sdk.appnotifications.AppNotificationSpecificPlayer;
import org.ixritra.sdk.controller.Callback;
import org.ixritra.sdk.controller.Engine;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.EventListener;
import org.ixritra.sdk.controller.api.TransportFileDescriptor;
import org.ixritra.sdk.controller.api.response.AuthData;
import org.ixritra.sdk.controller.api.response.ContentProvider;
import org.ixritra.sdk.controller.api.response.ContentProvidersResponse;
import org.ixritra.sdk.controller.api.response.DeferredAnalyzeResponse;
import org.ixritra.sdk.controller.api.response.EngineApiResponse;
import org.ixritra.sdk.controller.api.response.GrouppedSearchResponse;
import org.ixritra.sdk.controller.api.response.SearchGroupResponse;
import org.ixritra.sdk.controller.api.response.SearchItemResponse;
import org.ixritra.sdk.controller.api.response.SearchProviderResponse;
import org.ixritra.sdk.controller.api.response.SearchProvidersResponse;
import org.ixritra.sdk.errors.GenericValidationException;
import org.ixritra.sdk.helpers.SettingDialogFragmentCompat;
import org.ixritra.sdk.preferences.CommonPreferences;
import org.ixritra.sdk.state.MainState;
import org.ixritra.sdk.state.RemoteEngineState;
import org.ixritra.sdk.state.SelectedEngineState;
import org.ixritra.sdk.utils.AuthUtils;
import org.ixritra.sdk.utils.CompatUtils;
import org.ixritra.sdk.utils.DeviceFeatures;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.sdk.utils.StringUtils;
import org.ixritra.tvapp.EPGChannel;
import org.ixritra.tvapp.EPGEvent;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.SearchPresenter;
import org.ixritra.tvapp.TvApplication;
import org.ixritra.tvapp.TvInputService;
import org.ixritra.tvapp.dialog.FullscreenDialogFragment;
import org.ixritra.tvapp.dialog.PinDialogFragment;
import org.ixritra.tvapp.dialog.SafeDismissDialogFragment;
import org.ixritra.tvapp.dvr.DvrPermissions;
import org.ixritra.tvapp.dvr.DvrPresenter;
import org.ixritra.tvapp.epg.EpgFragment;
import org.ixritra.tvapp.epg.EpgPresenter;
import org.ixritra.tvapp.epg.epgGrid.FocusLocker;
import org.ixritra.tvapp.exceptions.ChannelNotParsedException;
import org.ixritra.tvapp.exceptions.EpgSourceExistsException;
import org.ixritra.tvapp.helpers.SignInHelper;
import org.ixritra.tvapp.model.Channel;
import org.ixritra.tvapp.model.EpgSource;
import org.ixritra.tvapp.model.EpgSourceManager;
import org.ixritra.tvapp.model.MenuItem;
import org.ixritra.tvapp.model.Program;
import org.ixritra.tvapp.model.SearchProvider;
import org.ixritra.tvapp.preferences.LegacyPreferences;
import org.ixritra.tvapp.preferences.TvPreferences;
import org.ixritra.tvapp.setup.MainActivityContract;
import org.ixritra.tvapp.setup.MainActivityDelegateContainer;
import org.ixritra.tvapp.setup.ParentalControlsFragment;
import org.ixritra.tvapp.setup.ProfileFragment;
import org.ixritra.tvapp.ui.BlockScreenView;
import org.ixritra.tvapp.utils.NoValidTvServiceExeption;
import org.ixritra.tvapp.utils.ScreenControl;
import org.ixritra.tvapp.utils.WeakHandler;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Completable;

public class MainActivity extends BaseAppCompatActivity
        implements FocusLocker,
                   EventListener,
                   PinDialogFragment.OnPinCheckedListener,
                   TvOverlayManager,
                   SettingDialogFragmentCompat.SettingDialogListener,
                   Callback.ContextAware,
                   MainActivityDelegateContainer,
                   MainActivityContract {
    private static final boolean VERBOSE = false;
    private static final boolean DEBUG_GLOBAL_FOCUS = false;
    private static final String TAG = "AS/TV/Main";

    /**
     * Message codes handled by MainActivityHandler. A pending MSG_CHANNEL_UP_PRESSED or
     * MSG_CHANNEL_DOWN_PRESSED also serves as the flag that a channel key is being held;
     * isChannelChangeKeyDownReceived reads it.
     */
    private static final int MSG_CHANNEL_DOWN_PRESSED = 1000;
    private static final int MSG_CHANNEL_UP_PRESSED = 1001;
    private static final int MSG_CHECK_CHANNEL_ACCESS = 1002;
    private static final int MSG_RESUME_TV_IF_NEEDED = 1003;

    /**
     * Held channel keys repeat first after 500 ms, then every 200 ms, and every 50 ms once the key
     * has been held for more than 3000 ms (see getDelay). CHANNEL_STOP_DELAY, 300000 ms or five
     * minutes, is how long a premium-gated channel plays before MSG_CHECK_CHANNEL_ACCESS checks
     * the account.
     */
    private static final int CHANNEL_CHANGE_INITIAL_DELAY_MILLIS = 500;
    private static final int CHANNEL_CHANGE_NORMAL_SPEED_DURATION_MS = 3000;
    private static final int CHANNEL_CHANGE_DELAY_MS_IN_NORMAL_SPEED = 200;
    private static final int CHANNEL_CHANGE_DELAY_MS_IN_MAX_SPEED = 50;
    private static final int CHANNEL_STOP_DELAY = 300000;

    /**
     * REQUEST_CODE_RECORD_AUDIO is matched in onRequestPermissionsResult. REQUEST_CODE_NOW_PLAYING
     * is only the request code of the PendingIntent given to MediaSessionWrapper, so these values
     * live apart from the handler message codes above.
     */
    public static final int REQUEST_CODE_RECORD_AUDIO = 1000;
    private static final int REQUEST_CODE_NOW_PLAYING = 1001;

    public static final int HIDE_MENU_DELAY = 8000;
    public static final int ANIMATION_START_DELAY_SUBOPTION = 60000;
    public static final int ANIMATION_PLAY_DURATION = 500;

    /**
     * Immersive sticky fullscreen flags. onCreate applies them and re-applies them from the decor
     * view listener whenever the system clears the fullscreen bit.
     */
    final int UI_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * Created lazily by tune() and set back to null by releaseSession, so every user of the
     * session must allow for null between a release and the next tune.
     */
    private TvInputService.Session mSession;
    private TvInputService mTvService;

    private View mPlayerControls;
    private MediaSessionWrapper mMediaSessionWrapper;
    private SearchPresenter mSearchPresenter;
    private boolean mGoogleSignInAvailable = false;
    private boolean mStarted = false;
    private boolean mInitialized = false;

    private Engine mEngine;
    private boolean pendingNotificationDialogShown = false;
    private SurfaceView mSurface;
    private FrameLayout mSurfaceFrame;
    private BlockScreenView mBlockScreenView;
    /**
     * Runs the channel-repeat, premium-check and resume messages. MainActivityHandler passes the
     * activity to handleMessage instead of touching it directly.
     */
    private final Handler mHandler = new MainActivityHandler(this);

    private boolean mScreenBlocked = false;
    private ViewGroup mNeedPremiumScreenView;
    /**
     * Holds one PREMIUM_NOTIFICATION_* value at a time; setPremiumNotificationState assigns it, so
     * the values are not combined as bits. Any non-zero value means the need-premium screen is
     * shown, playback is blocked and keys are swallowed.
     */
    private int mPremiumNotificationState = 0;

    public static final int PREMIUM_NOTIFICATION_NONE = 0;
    public static final int PREMIUM_NOTIFICATION_CHANNEL_FROM_SEARCH = 2;
    public static final int PREMIUM_NOTIFICATION_ADD_TO_PLAYLIST = 4;
    public static final int PREMIUM_NOTIFICATION_AUTO_SEARCH = 8;

    private DvrPresenter dvrPresenter;

    private View epgContainer;
    private EpgFragment epgFragment;
    private boolean forceClose;
    private View profileContainer;
    private ProfileFragment profileFragment;
    private SearchProviderManager mSearchProviderManager;
    private ChannelTuner mChannelTuner;
    private RecentChannelsManager mRecentChannelsManager;
    private ServiceClient mServiceClient;
    private SafeDismissDialogFragment mCurrentDialog;
    private SetupPresenter mSetupPresenter;
    /**
     * Set by showMiniPlayer when asked and cleared by hideMiniPlayer and onPause. While it is
     * true, locked channels play without a PIN (see canShowLockedContent).
     */
    private boolean mShowLockedChannelsTemporarily = false;
    private ScreenControl screenControl;
    /**
     * Wall-clock time in milliseconds until which a correct PIN keeps locked content open. Zero
     * means no PIN has been entered since the activity was created.
     */
    private long mPinValidTill = 0L;
    private SignInHelper signInHelper;
    private AudioManager mAudioManager;
    private boolean mVisibleBehind;
    private boolean mIsInPIPMode;
    /**
     * BehaviorSubject, so a subscriber that arrives after the engine connected still receives the
     * latest EngineApi at once.
     */
    private BehaviorSubject<EngineApi> mEngineApiSubject;
    /**
     * Stays null until mServiceClientCallback.onConnected. Until then withEngineApi parks its
     * callbacks in mEngineApiOnReadyQueue, and onConnected runs them in order and clears the
     * queue.
     */
    private EngineApi mEngineApi;
    private final List<Callback<EngineApi>> mEngineApiOnReadyQueue = new ArrayList<>();
    private boolean mOtherActivityLaunched = false;
    private AuthData mAuthData;
    private ContentProvider[] mContentProviders = null;
    /**
     * Set in onActivityResult just before handing playback to another player. onPause and onStop
     * pass its negation to releaseSession so the engine keeps running for that player, then reset
     * it.
     */
    private boolean mSwitchingToAnotherPlayer = false;
    /**
     * Set from outside through setStartingActivityForResult. While it is true, onPause keeps the
     * session alive; onPause clears it again every time.
     */
    private boolean mStartingActivityForResult = false;

    /**
     * Kept only while tuned in search mode, so that onResume can retune the same search result.
     * Any non-search tune clears it.
     */
    private Channel mLastChannelFromSearch = null;

    /**
     * Id of the chosen search provider, read from preferences in onCreate; -1 until then.
     * getCurrentSearchProvider falls back to another enabled provider when this one is missing or
     * disabled.
     */
    private int mCurrentSearchProvider = -1;
    /**
     * Becomes true once the first provider list request has finished, whether it succeeded or
     * failed. addSearchProviders and getAvailableSearchProviders wait on it.
     */
    private boolean mSearchProvidersLoaded = false;
    private Map<Integer, SearchProviderResponse> mSearchProviders = new HashMap<>();
    /**
     * EPG sources keyed by source id. URL uniqueness is enforced separately by findEpgSourceByUrl
     * in addEpgSource and updateEpgSource.
     */
    private Map<String, EpgSource> mEpgSources = new HashMap<>();

    /**
     * Called when the channel list changes. A hidden guide is simply destroyed, so the next
     * showEpgFragment builds it from fresh data. A visible guide is torn down and rebuilt in place
     * so the user keeps seeing it.
     */
    private void invalidateEpg() {
        Logger.v(TAG, "invalidateEpg");

        if(!EpgPresenter.getInstance().isEpgShown()) {
            hideEpgFragment(true);
        }
        else {
            forceClose = true;
            recreateEpg();
        }
    }

    private void recreateEpg() {
        hideEpgFragment(true);
        showEpgFragment();
    }

    public void doSearch(boolean local, String query, String category, boolean initialSearch) {
        mSearchPresenter.doSearch(local, query, category, initialSearch);
    }

    /**
     * Broader than isTvOverlayVisible: it also counts the footer menu and the player controls, but
     * not DVR. onResume and onBackPressed use it to decide whether a screen is already covering
     * the video.
     */
    public boolean isOverlayVisible() {
        return EpgPresenter.getInstance().isEpgShown()
                || mSearchPresenter.isActive()
                || mSetupPresenter.isVisible()
                || MainPresenter.getInstance().isFooterMenuShown()
                || MenuPresenter.getInstance().arePlayerControlsVisible();
    }

    /**
     * Hides every overlay except DVR. The EPG is only hidden, not destroyed, so it can be shown
     * again quickly.
     */
    public void hideOverlay() {
        hideEpgFragment(false);
        mSearchPresenter.hide();
        hideSetup();
        MainPresenter.getInstance().hideMenu(false);
        MainPresenter.getInstance().hideHeader(false);
        hideTvAccount();
    }

    /**
     * Reports only the full-screen overlays (DVR, EPG, setup, search) for the session's
     * TvOverlayManager; the footer menu and player controls do not count here.
     */
    @Override
    public boolean isTvOverlayVisible() {
        if(dvrPresenter != null && dvrPresenter.isDvrShowing()) {
            return true;
        }
        else if(EpgPresenter.getInstance().isEpgShown()) {
            return true;
        }
        else if(mSetupPresenter.isVisible()) {
            return true;
        }
        else if(mSearchPresenter.isActive()) {
            return true;
        }

        return false;
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        // Lets the channel tuner listener and the resume message know the activity is in the
        // foreground; onPause clears it.
        mActivityResumed = true;
        mIsInPIPMode = false;

        MainPresenter.getInstance().attach(this);
        MenuPresenter.getInstance().attach(this);

        boolean tuned = false;
        // In search mode the channel came from a search result and is not in the tuner's list, so
        // it is retuned directly and the normal last-watched resume below is skipped.
        if(mChannelTuner.getSearchMode()) {
            // Return to tuned channel
            if (mLastChannelFromSearch != null) {
                tuneToChannel(mLastChannelFromSearch, true);
                tuned = true;
            }
        }

        if(!isOverlayVisible()) {
            // The "action" extra opens a screen once. Replacing the intent with an empty one stops
            // the same screen from opening again on every later resume.
            if(TextUtils.equals(getIntent().getStringExtra("action"), "add_content")) {
                setIntent(new Intent());
                showAddContent();
            }
            else if(TextUtils.equals(getIntent().getStringExtra("action"), "sync_account")) {
                setIntent(new Intent());
                showSync();
            }
            else if(TextUtils.equals(getIntent().getStringExtra("action"), "show_search")) {
                setIntent(new Intent());
                showSearch();
            }
        }

        // A VIEW intent whose path starts with /tune only stores channel_id as the last watched
        // channel. The resume path then tunes it through tuneToLastWatchedChannel when no session
        // is alive. A missing id is ignored, and a non-numeric id throws inside the try and is
        // only logged.
        if(TextUtils.equals(getIntent().getAction(), Intent.ACTION_VIEW)) {
            Uri uri = getIntent().getData();
            if(uri != null && uri.getPath() != null) {
                if(uri.getPath().startsWith("/tune")) {
                    try {
                        String idStr = uri.getQueryParameter("channel_id");
                        if(idStr != null) {
                            LegacyPreferences.setLastWatchedChannelId(this, Long.parseLong(idStr));
                        }
                    }
                    catch(Exception e) {
                        Logger.e(TAG, "onResume", e);
                    }
                }
            }
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // When the tuner has not finished loading yet, mChannelTunerListener.onLoadFinished calls
        // onResumedAndLoaded later, because mActivityResumed is already true.
        if(!tuned && mChannelTuner.areAllChannelsLoaded()) {
            onResumedAndLoaded();
        }

        // A session survives onPause only in PiP mode or while another activity was started for a
        // result, so visible-behind is requested again for it here.
        if(mSession != null) {
            requestVisibleBehind(true);
        }

        View footerView = findViewById(R.id.menu_container);
        if(footerView != null) {
            footerView.setTranslationY(500);
        }

        // Audio focus is taken on every resume and given up in onPause unless playback continues
        // behind another activity or in PiP.
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        MainPresenter.getInstance().onResume();

        // show dpad notification
        showDpadWarningIfNeeded();
    }

    /**
     * Reports an error through the callback, without a lookup, when no channel id has been stored;
     * the stored marker for that is -1.
     */
    private void getLastWatchedChannel(final Callback<Channel> callback) {
        long channelId = LegacyPreferences.getLastWatchedChannelId(this);
        if(channelId == -1) {
            callback.onError("invalid channel id");
            return;
        }

        getChannelDataManager().getChannel(channelId, callback);
    }

    /**
     * Removing the pending message first collapses several calls made close together into a single
     * resume. The handler runs it later and only if the activity is still resumed at that time.
     */
    private void resumeTvIfNeededLazy() {
        mHandler.removeMessages(MSG_RESUME_TV_IF_NEEDED);
        mHandler.sendEmptyMessage(MSG_RESUME_TV_IF_NEEDED);
    }

    /**
     * A surviving session is only resumed; without one, the last watched channel is tuned, which
     * creates a new session in tune().
     */
    private void resumeTvIfNeeded() {
        if(mSession != null) {
            mSession.onResume();
        }
        else {
            tuneToLastWatchedChannel();
        }
    }

    /**
     * Leaves search mode before tuning. If the stored channel is unknown, cannot be loaded or is
     * not in the current list, the first browsable channel found from index 0 is played instead.
     */
    public void tuneToLastWatchedChannel() {
        mLastChannelFromSearch = null;
        mChannelTuner.setSearchMode(false);

        getLastWatchedChannel(new Callback<Channel>() {
            @Override
            public void onSuccess(Channel channel) {
                if(channel != null && mChannelTuner.moveToChannel(channel)) {
                    // Last watched channel exists in current channel list
                } else {
                    // Last watched channel doesn't exist in current channel list.
                    // Play first browsable channel
                    mChannelTuner.moveToChannel(mChannelTuner.findNearestBrowsableChannel(0));
                }

                tune(true);
            }

            @Override
            public void onError(String err) {
                Logger.v(TAG, "tuneToLastWatchedChannel: " + err);

                // Play first browsable channel
                mChannelTuner.moveToChannel(mChannelTuner.findNearestBrowsableChannel(0));
                tune(true);
            }
        });
    }

    /**
     * The lookup is asynchronous; a failure is only logged and nothing is tuned.
     */
    @Override
    public void tuneToChannel(long id) {
        getChannelDataManager().getChannel(id, new Callback<Channel>() {
            @Override
            public void onSuccess(Channel channel) {
                tuneToChannel(channel);
            }

            @Override
            public void onError(String err) {
                Logger.e(TAG, "tuneToChannel: " + err);
            }
        });
    }

    @Override
    public void tuneToChannel(Channel channel) {
        tuneToChannel(channel, false);
    }

    /**
     * The searchMode flag decides whether onResume will retune this channel later. A null channel
     * releases the session and stops the engine. The current channel is retuned without a banner.
     * A channel the tuner cannot move to opens the add-content screen instead of playing.
     */
    public void tuneToChannel(Channel channel, boolean searchMode) {
        mLastChannelFromSearch = searchMode ? channel : null;
        mChannelTuner.setSearchMode(searchMode);

        if(channel == null) {
            releaseSession(true);
        }
        else {
            if (channel.equals(mChannelTuner.getCurrentChannel())) {
                tune(false);
            }
            else if(mChannelTuner.moveToChannel(channel)) {
                tune(true);
            }
            else {
                showAddContent();
            }
        }
    }

    /**
     * Called before playback starts so a locked channel is blocked before any frame is shown.
     */
    public void onPreTune(Channel channel) {
        checkChannelLockNeeded(channel);
    }

    /**
     * Only channels stored in the database become recent channels and the last watched id, which
     * tuneToLastWatchedChannel reads. Search results go to the separate last-searched entry.
     */
    public void onTuneDone(Channel channel) {
        if (channel.isFromDb()) {
            // add recent channel only if tune was successful
            mRecentChannelsManager.addRecentChannel(channel);
            LegacyPreferences.setLastWatchedChannelId(this, channel.getId());
        }
        else {
            mRecentChannelsManager.addLastSearchedChannel(channel);
        }
    }

    /**
     * Picks the premium gate for the channel that just started. A search result gets
     * CHANNEL_FROM_SEARCH. A stored channel with auto-switch gets AUTO_SEARCH. A stored channel
     * whose media key starts with "s:" keeps CHANNEL_FROM_SEARCH, and any other stored channel
     * gets none. Example: a stored channel with key "s:abc" and no auto-switch is checked after
     * CHANNEL_STOP_DELAY as a search channel.
     */
    public void onPlaybackStarted(Channel channel) {
        int premiumNotification = PREMIUM_NOTIFICATION_CHANNEL_FROM_SEARCH;

        if (channel.isFromDb()) {
            if (channel.getMediaGroupAutoSwitch()) {
                // autoswitch enabled
                premiumNotification = PREMIUM_NOTIFICATION_AUTO_SEARCH;
            }
            else if(!StringUtils.startsWith(channel.getMediaKey(), "s:")) {
                // not added from search
                premiumNotification = PREMIUM_NOTIFICATION_NONE;
            }
        }

        if(premiumNotification != PREMIUM_NOTIFICATION_NONE) {
            // Dropping the pending check first means only the most recently started channel is
            // checked, five minutes after it began.
            mHandler.removeMessages(MSG_CHECK_CHANNEL_ACCESS);
            mHandler.sendMessageDelayed(
                    mHandler.obtainMessage(MSG_CHECK_CHANNEL_ACCESS, premiumNotification, 0, channel),
                    CHANNEL_STOP_DELAY
            );
        }

        MainPresenter.getInstance().hideHeaderWhenNeeded();
    }

    public boolean isDialogVisible() {
        return mCurrentDialog != null;
    }

    /**
     * Returns false without doing anything when the tuner has no current channel. Otherwise it
     * shows the banner if needed, creates and wires the session on first use, hands it the
     * channel, and refreshes the media session. The updateChannelBanner argument is false for
     * silent retunes of the same channel.
     */
    boolean tune(boolean updateChannelBanner) {
        final Channel channel = mChannelTuner.getCurrentChannel();
        if (channel == null) {
            return false;
        }

        // The banner is skipped while setup or a dialog covers the screen, and when the menu
        // presenter reports that the banner already shows this channel.
        if(updateChannelBanner &&
                !mSetupPresenter.isVisible() &&
                !isDialogVisible() &&
                MainPresenter.getMenuPresenter().channelBannerNeedsUpdate(channel)) {
            updateAndShowChannelBanner(channel, false);
        }

        if(epgFragment != null) {
            epgFragment.notifyChannelSwitchedInHiddenState(channel);
        }

        // The session is built once and reused for later tunes. The numbers given to
        // addCustomOptionButton are the action ids that onKeyUp switches on when the user picks
        // the option.
        if (mSession == null) {
            mSession = mTvService.onCreateSession(this);
            mSession.setTvOverlayManager(this);
            mSession.addCustomOptionButton(104,
                    getString(R.string.tv_options), R.drawable.ic_personal_video_white_24dp);
            mSession.addCustomOptionButton(101,
                    getString(R.string.add_content), R.drawable.ic_library_add_white_24dp);
            mSession.addCustomOptionButton(6,
                    getString(R.string.dvr), R.drawable.ic_dvr);
            mSession.addCustomOptionButton(105,
                    getString(R.string.search_settings), R.drawable.ic_settings_applications_white_24dp);
            mSession.addCustomOptionButton(107,
                    getString(R.string.synchronize), R.drawable.hub_24px);
            mSession.addCustomOptionButton(103,
                    getString(R.string.sign_in), R.drawable.contact_support_24px);
            mSession.addCustomOptionButton(106,
                    getString(R.string.settings), R.drawable.ic_settings);
            // The surface and its frame are handed over before onResume and the first onTune, so
            // the player has somewhere to render from its first frame.
            mSession.onSetSurface(this.mSurface, this.mSurfaceFrame);
            // The session's overlay and controls views replace whatever those containers held
            // before, so a recreated session does not stack views from the previous one.
            if(mSession.isOverlayViewEnabled()) {
                View view = mSession.onCreateOverlayView();
                if(view != null) {
                    // setup overlay
                    LinearLayout overlay = (LinearLayout) findViewById(R.id.overlay);
                    overlay.setVisibility(View.VISIBLE);
                    overlay.setGravity(Gravity.CENTER);

                    overlay.removeAllViews();
                    overlay.addView(view);
                }
            }
            if (mSession.isControlsViewEnabled()) {
                // setup player controls
                ViewGroup playerControlsContainer = (ViewGroup)findViewById(R.id.player_controls_container);
                playerControlsContainer.removeAllViews();
                mPlayerControls = mSession.onCreateControlsView();
                if(mPlayerControls != null) {
                    playerControlsContainer.addView(mPlayerControls);
                }
            }
            mSession.onResume();
        }

        mSession.onTune(channel);

        // Visible-behind is requested only while the activity is in the foreground; onResume asks
        // again for a session created during a pause.
        if(mActivityResumed) {
            // request visible behind when player is playing
            requestVisibleBehind(true);
        }

        // The media session is updated asynchronously with the current program, and only when one
        // is found; the lock state is passed along so the update knows whether the screen is
        // blocked.
        if(mMediaSessionWrapper != null) {
            final Channel activeChannel = getCurrentChannel();
            if(activeChannel != null) {
                getChannelDataManager().getCurrentProgram(activeChannel, new Callback<Program>() {
                    @Override
                    public void onSuccess(Program program) {
                        if (program != null) {
                            mMediaSessionWrapper.update(mScreenBlocked, activeChannel, program);
                        }
                    }

                    @Override
                    public void onError(String err) {
                        Logger.e(TAG, "tune: failed to get current program: " + err);
                    }
                });
            }
        }

        // Pre-load EPG for channels near current channel
        int neighboorsCount = 2;
        // The callbacks are empty, so results and failures for the neighbour channels are dropped
        // here.
        for(Channel c: getChannelTuner().getNeighborChannels(neighboorsCount)) {
            getChannelDataManager().getCurrentProgram(c, new Callback<Program>() {
                @Override
                public void onSuccess(Program result) {
                }

                @Override
                public void onError(String err) {
                }
            });
        }

        return true;
    }

    /**
     * A null channel means the current one. Nothing happens without a session, because blocking
     * acts on the session. The screen is blocked when parental controls are on, the channel is
     * locked, and neither a valid PIN nor the temporary mini-player override applies; otherwise it
     * is unblocked.
     */
    private void checkChannelLockNeeded(Channel channel) {
        if(channel == null) {
            channel = mChannelTuner.getCurrentChannel();
        }
        if(mSession != null && channel != null) {
            if(TvPreferences.getParentalControlsEnabled(this) &&
                    channel.isLocked() &&
                    !canShowLockedContent()) {
                blockOrUnblockScreen(true);
            }
            else {
                blockOrUnblockScreen(false);
            }
        }

    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause: visibleBehind=" + mVisibleBehind + " pip=" + mIsInPIPMode + " forResult=" + mStartingActivityForResult);
        super.onPause();
        MainPresenter.getInstance().onPause();
        if(mSearchPresenter != null) {
            mSearchPresenter.onPause();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if(mSession != null) {
            mSession.onPause();
        }

        MainPresenter.getInstance().detach();
        MenuPresenter.getInstance().detach();

        // If a channel key is still held, its repeat messages are stopped and the channel reached
        // so far is tuned before the session may be released below.
        finishChannelChangeIfNeeded();

        mActivityResumed = false;
        mShowLockedChannelsTemporarily = false;

        // The session is kept in PiP mode and while another activity was started for a result.
        // Otherwise it is released, and the engine is stopped unless playback is being handed to
        // another player.
        if(!mIsInPIPMode && !mStartingActivityForResult) {
            releaseSession(!mSwitchingToAnotherPlayer);
            mSwitchingToAnotherPlayer = false;
        }

        mStartingActivityForResult = false;

        // Audio focus and the media session state stay as they are only if playback may go on
        // behind another activity or in PiP.
        if(!mVisibleBehind && !mIsInPIPMode) {
            // Abandon audio focus
            mAudioManager.abandonAudioFocus(mAudioFocusListener);
            // Disable current player item
            if(mMediaSessionWrapper != null) {
                mMediaSessionWrapper.setPlaybackState(false);
            }
        }
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();

        // The periodic promo and search-provider tasks below and isContextAttached check this
        // flag; once it is false the tasks stop rescheduling themselves.
        mStarted = true;

        // Start engine
        try {
            // A missing engine service is only logged; the activity keeps running without an
            // engine connection.
            mServiceClient.startEngine();
        }
        catch(ServiceClient.ServiceMissingException e) {
            Logger.e(TAG, "onStart: engine is not installed");
        }

        // The listener is added before start() so that load events raised once the tuner starts
        // reach onLoadFinished, which unlocks key handling through initDone.
        mChannelTuner.addListener(mChannelTunerListener);
        mChannelTuner.start();

        IntentFilter updateSearchProviders = new IntentFilter("available_search_providers_updated");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, updateSearchProviders);

        // Destroys any guide left over from before the stop, so the first showEpgFragment builds
        // it again from current data.
        hideEpgFragment(true);
        mTvService.resume();

        mEngine.addListener(this);
        mEngine.signIn();

        ContextCompat.registerReceiver(
            this,
            updateDvrReceiver,
            new IntentFilter("action_update_dvr"),
            ContextCompat.RECEIVER_NOT_EXPORTED);

        DvrPresenter.getInstance().notifyDataChanged();
        DvrPresenter.getInstance().onStart();

        // Both tasks run at once and then reschedule themselves using the delay their manager
        // returns.
        mHandler.post(mUpdatePromoChannelTask);
        mHandler.post(mUpdateSearchProviderSourcesTask);
    }

    /**
     * The intro is shown only once, tracked in LegacyPreferences, and never on top of the setup
     * screens.
     */
    private void showIntroDialogIfNeeded() {
        if(mSetupPresenter.isVisible()) {
            return;
        }

        if(!LegacyPreferences.isIntroShown(this)) {
            showIntroDialog();
        }
    }

    public void showIntroDialog() {
        FullscreenDialogFragment dialog = FullscreenDialogFragment.newInstance(R.layout.intro_dialog);
        showDialogFragment(FullscreenDialogFragment.DIALOG_TAG, dialog);
        LegacyPreferences.setIntroShown(this, true);
    }

    /**
     * The fragment stays in mCurrentDialog until onDialogDestroyed clears it. While it is set,
     * isDialogVisible is true and tune() does not show the channel banner.
     */
    public void showDialogFragment(String tag, SafeDismissDialogFragment fragment) {
        mCurrentDialog = fragment;
        fragment.show(getSupportFragmentManager(), tag);
    }

    /**
     * Runs even without a session, so visible-behind and the media session playback state are
     * always dropped. The stopEngine flag is forwarded to the session's onRelease.
     */
    private void releaseSession(boolean stopEngine) {
        if(mSession != null) {
            mSession.onRelease(stopEngine);
            mSession = null;
        }
        requestVisibleBehind(false);
        if(mMediaSessionWrapper != null) {
            mMediaSessionWrapper.setPlaybackState(false);
        }
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        mStarted = false;

        // Releases the session like onPause does, which covers a session that survived onPause in
        // PiP or during an activity started for a result.
        releaseSession(!mSwitchingToAnotherPlayer);
        mSwitchingToAnotherPlayer = false;

        if(mStarted) {
            mServiceClient.unbind();

            if(mTvService != null) {
                mTvService.shutdown();
            }

            mEngine.removeListener(this);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
            if(dvrPresenter != null) {
                dvrPresenter.detach();
            }
            unregisterReceiver(updateDvrReceiver);
            DvrPresenter.getInstance().onStop();
            if(mChannelTuner != null) {
                mChannelTuner.removeListener(mChannelTunerListener);
                mChannelTuner.stop();
            }

            mHandler.removeCallbacks(mUpdatePromoChannelTask);
            mHandler.removeCallbacks(mUpdateSearchProviderSourcesTask);

            setPremiumNotificationState(PREMIUM_NOTIFICATION_NONE);
        }

        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The TV input service comes first; if it cannot be obtained the activity finishes and
        // returns before any other setup.
        if(mTvService == null) {
            try {
                mTvService = TvApplication.getInstance().getTvInputService();
            } catch (Throwable e) {
                Log.e(TAG, "Failed to get service", e);
                finish();
                return;
            }
        }

        // The engine, service client, search provider manager, tuner and recent channels manager
        // are created before super.onCreate runs.
        mEngine = TvApplication.getInstance().getEngine();
        mServiceClient = new ServiceClient("TvMainActivity", this, mServiceClientCallback, false);
        mSearchProviderManager = new SearchProviderManager(this);
        mChannelTuner = new ChannelTuner(this);
        mRecentChannelsManager = new RecentChannelsManager(this, getChannelDataManager(), mChannelTuner);

        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        setContentView(R.layout.activity_main);

        // Created here and fed in mServiceClientCallback.onConnected; getEngineApi exposes it to
        // other components.
        mEngineApiSubject = BehaviorSubject.create();

        // The 2 matches the request code that onActivityResult forwards to signInHelper.
        signInHelper = new SignInHelper(this, 2);

        epgContainer = findViewById(R.id.epg_container);
        profileContainer = findViewById(R.id.profile_container);

        mSurface = (SurfaceView) findViewById(R.id.surface);
        mSurfaceFrame = (FrameLayout) findViewById(R.id.player_surface_frame);
        mBlockScreenView = (BlockScreenView) findViewById(R.id.block_screen);

        mNeedPremiumScreenView = (ViewGroup)findViewById(R.id.need_premium_screen);
        View activate = mNeedPremiumScreenView.findViewById(R.id.button_activate);
        // The need-premium screen's two buttons either ask the engine for premium or cancel, and
        // cancelling may disable auto-switch or reopen search (see cancelPremiumNotification).
        activate.setOnClickListener(view -> proceedPremiumNotification());

        View cancel = mNeedPremiumScreenView.findViewById(R.id.button_cancel);
        cancel.setOnClickListener(view -> cancelPremiumNotification());

        getWindow().getDecorView().setSystemUiVisibility(UI_FLAGS);
        final View decorView = getWindow().getDecorView();
        // When the system bars are revealed the fullscreen bit clears, and this listener puts the
        // immersive flags back.
        decorView.setOnSystemUiVisibilityChangeListener(
                (int visibility) -> {
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(UI_FLAGS);
                    }
                }
        );

        dvrPresenter = DvrPresenter.getInstance();
        dvrPresenter.attach(this, R.id.dvr_container);

        MainPresenter.getInstance().attach(this);
        MenuPresenter.getInstance().attach(this);

        mSetupPresenter = new SetupPresenter(this);

        screenControl = new ScreenControl(this, findViewById(R.id.controls_layout));

        mSearchPresenter = new SearchPresenter(this);
        mCurrentSearchProvider = TvPreferences.getCurrentSearchProviderId(this);

        // The PendingIntent reopens this activity and is created immutable through CompatUtils;
        // MediaSessionWrapper receives it.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                MainActivity.this,
                REQUEST_CODE_NOW_PLAYING,
                new Intent(this, MainActivity.class),
                CompatUtils.pendingIntentFlagsImmutable(0)
        );

        mMediaSessionWrapper = new MediaSessionWrapper(this, pendingIntent);

        // Handles a VIEW intent that started the activity; later intents go through onNewIntent
        // and the /tune handling in onResume.
        launchSearchedVideo();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // must store the new intent unless getIntent() will return the old one
        setIntent(intent);
    }

    /**
     * Plays a channel requested by a VIEW intent whose data ends in a numeric id after the video
     * content prefix. Example: the prefix followed by 42 tunes channel 42. Data that does not
     * reduce to a number fails Long.parseLong and is ignored.
     */
    private void launchSearchedVideo() {
        final Intent intent = getIntent();
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        if (!action.equals(Intent.ACTION_VIEW)) {
            // VIEW action is from the search result.
            return;
        }
        String intentData = intent.getDataString();
        if (intentData == null) {
            return;
        }
        String channelIdString = intentData.replace("content://org.ixritra.tvapp/video/", "");
        Long channelId;
        try {
            channelId = Long.parseLong(channelIdString);
        }
        catch(Exception e) {
            return;
        }
        tuneToChannel(channelId);
    }

    private void showDvr() {
        dvrPresenter.showDvr();
    }

    private void hideDvr() {
        dvrPresenter.hideDvr();
    }

    /**
     * The fragment is added without a back stack entry, so Back does not remove it;
     * hideEpgFragment is the only way it goes away.
     */
    private void initEpg() {
        epgFragment = new EpgFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.epg_container, epgFragment)
                .disallowAddToBackStack().commit();
        epgContainer.setVisibility(View.VISIBLE);
    }

    /**
     * With no browsable channels the guide is refused with a toast, unless the favorites filter is
     * on. A hidden fragment is reused, with before and after hooks around making its container
     * visible; otherwise a new one is created. Search, the header and the menu are hidden first.
     */
    public void showEpgFragment() {
        if(getBrowsableChannelCount() == 0 && !mChannelTuner.isFavoritesFilterEnabled()) {
            IxriTra.toast(R.string.there_are_no_channels_in_your_playlist);
        }
        else {
            mSearchPresenter.hide();
            MainPresenter.getInstance().hideHeader(false);
            MainPresenter.getInstance().hideMenu(true);

            if (epgFragment == null) {
                initEpg();
            } else {
                epgFragment.beforeShowFromHiddenState();
                epgContainer.setVisibility(View.VISIBLE);
                epgFragment.afterShowFromHiddenState();
                EpgPresenter.getInstance().setEpgShown(true);
            }

            if(screenControl != null) {
                screenControl.activate(true);
            }
        }
    }

    /**
     * With destroy false and no forced close, the guide is only made invisible and its selection
     * is reset to the current channel, so showEpgFragment can bring it back. Otherwise the
     * fragment is removed and the field is cleared so the next show builds a new one.
     */
    public void hideEpgFragment(boolean destroy) {
        if(screenControl != null) {
            screenControl.activate(false);
        }

        if(epgFragment != null) {
            if(!destroy && !forceClose) {
                EpgPresenter.getInstance().setEpgShown(false);
                epgContainer.setVisibility(View.INVISIBLE);
                epgFragment.resetSelectedProgram(mChannelTuner.getCurrentChannel());
            }
            else {
                forceClose = false;
                getSupportFragmentManager().beginTransaction().remove(epgFragment).commit();
                epgFragment = null;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Until the tuner has finished its first load (initDone), keys get only default handling.
        if(!mInitialized) {
            return super.onKeyDown(keyCode, event);
        }

        boolean hasFooterMenu = MainPresenter.getInstance().isFooterMenuShown();

        // Codes used by both key handlers: 0 means no component took the key and the activity
        // handles it; 1 means the result is false; 2 means consumed, returning true; 3 means
        // default handling through super. Session and search key handlers return values on the
        // same scale.
        int handled = 0;

        // Handle key events by DVR
        if(dvrPresenter != null && dvrPresenter.isDvrShowing()) {
            dvrPresenter.passthroughKeyEvent(event);
            handled = 1;
        }

        // Handle key events by EPG
        else if(EpgPresenter.getInstance().isEpgShown()) {
            EpgPresenter.getInstance().passthroughKeyEvent(event);
            handled = 2;
        }

        // Handle key events by Setup
        else if(mSetupPresenter.isVisible()) {
            mSetupPresenter.passthroughKeyEvent(event);
            handled = 3;
        }

        // Handle key events by Controller
        else if(MenuPresenter.getInstance().arePlayerControlsVisible() && !isScreenBlocked()) {
            if (mSession != null) {
                handled = mSession.onKeyEvent(keyCode, event);
            }
            else {
                handled = 2;
            }
        }

        // Handle key events by Search
        else if(mSearchPresenter.isActive()) {
            handled = mSearchPresenter.onKeyDown(keyCode, event);
        }

        // Handle key events by Session
        else if (mSession != null && mSession.lockKeyEvents()) {
            Logger.v(TAG, "onKeyDown: locked by session");
            handled = 3;
        }

        // Handle other key events
        else {
            if(mPremiumNotificationState != PREMIUM_NOTIFICATION_NONE) {
                // Ignore key events when showing premium notification
                handled = 3;
            }

            // menu not shown. capture events only if user want to manage the controls directly.
            else if (!hasFooterMenu && mSession != null && mSession.captureKeyEvents()) {
                handled = mSession.onKeyEvent(keyCode, event);
            }
            else if (isTvAccountVisible()) {
                handled = profileFragment.onKeyEvent(keyCode, event);
            }
        }

        // Handle key event by MainActivity
        if(handled != 1) {
            // MainActivity did not handle key event

            if(handled == 2) {
                // key event was handled by another component
                return true;
            }
            else if(handled == 3) {
                // key event was interested by another component but not handled
                return super.onKeyDown(keyCode, event);
            }

            // reset timer on any key event
            if(hasFooterMenu) {
                MainPresenter.getInstance().resetMenuCloseAnimationTimer();
            }

            // With the footer menu open, up and down move within the menu. Otherwise only the
            // first press of a key (repeat count 0) starts a channel change; holding the key is
            // handled by handler messages, not by key repeats.
            switch (keyCode) {
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if(hasFooterMenu) {
                        MenuPresenter.getInstance().down();
                    }
                    else if(event.getRepeatCount() == 0 &&
                            mChannelTuner.getBrowsableChannelCount() > 0) {
                        channelNavigationPressed(false);
                    }
                    return true;
                case KeyEvent.KEYCODE_CHANNEL_UP:
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (hasFooterMenu) {
                        MenuPresenter.getInstance().up();
                    }
                    else if(event.getRepeatCount() == 0 &&
                            mChannelTuner.getBrowsableChannelCount() > 0) {
                        channelNavigationPressed(true);
                    }
                    return true;
            }

            return super.onKeyDown(keyCode, event);
        }

        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(!mInitialized) {
            return super.onKeyUp(keyCode, event);
        }

        // Releasing any key ends a held channel change and tunes the channel reached, so browsing
        // with a held key only moves banners until release.
        finishChannelChangeIfNeeded();

        boolean hasFooterMenu = MainPresenter.getInstance().isFooterMenuShown();

        // notify TV service about key press before controllers
        try {
            // The TV service sees every key before any overlay; a failure, including a missing
            // service, is only logged.
            if(getTvService() != null) {
                getTvService().onKeyPressed(event);
            }
        }
        catch(Exception e) {
            Log.e(TAG, "onKeyUp: error", e);
        }

        int handled = 0;

        // Unlike onKeyDown, DVR key-up events are reported as consumed here.
        if(dvrPresenter != null && dvrPresenter.isDvrShowing()) {
            dvrPresenter.passthroughKeyEvent(event);
            handled = 2;
        }
        else if(EpgPresenter.getInstance().isEpgShown()) {
            EpgPresenter.getInstance().passthroughKeyEvent(event);
            handled = 2;
        }
        else if (mSetupPresenter.isVisible()) {
            mSetupPresenter.passthroughKeyEvent(event);
            handled = 3;
        }
        // Handle key events by Controller
        else if(MenuPresenter.getInstance().arePlayerControlsVisible() && !isScreenBlocked()) {
            if (mSession != null) {
                handled = mSession.onKeyEvent(keyCode, event);
            }
            else {
                handled = 2;
            }
        }
        // Handle key events by Search
        else if(mSearchPresenter.isActive()) {
            handled = mSearchPresenter.onKeyUp(keyCode, event);
        }
        // Handle key events by Session
        else if (mSession != null && mSession.lockKeyEvents()) {
            Logger.v(TAG, "onKeyUp: locked by session");
            handled = 3;
        }
        // Handle other key events
        else {
            if(mPremiumNotificationState != PREMIUM_NOTIFICATION_NONE) {
                // Ignore key events when showing premium notification
                handled = 3;
            }
            else if (!hasFooterMenu && mSession != null && mSession.captureKeyEvents() && !isScreenBlocked()) {
                // menu not shown. capture events only if user want to manage the controls directly.
                handled = mSession.onKeyEvent(keyCode, event);
            }
            else if (isTvAccountVisible()) {
                handled = profileFragment.onKeyEvent(keyCode, event);
            }
        }

        // Handle key event by MainActivity
        if(handled != 1) {
            if(handled == 2) {
                return true;
            }
            else if(handled == 3) {
                return super.onKeyUp(keyCode, event);
            }

            // Keys left to the activity act on release only.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                switch (event.getKeyCode()) {
                    // Right opens playback settings, or asks for a PIN when the channel is locked;
                    // reason 0 makes onPinChecked unblock the screen.
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (!MainPresenter.getInstance().isFooterMenuShown()) {
                            if (isScreenBlocked()) {
                                showPinDialogFragment(0);
                            } else {
                                showPlaybackSettings();
                            }
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        // Centre or Enter opens the menu. While the menu is open, it runs the
                        // action of the selected sub-option instead.
                        if(!hasFooterMenu) {
                            showMenu();
                        } else {
                            // custom action
                            switch (SuboptionsPresenter.getInstance().getCurrentAction()) {
                                // The numbers are action ids from SuboptionsPresenter. 104, 101, 6,
                                // 105, 107, 103 and 106 match the custom option buttons that tune()
                                // adds to the session.
                                case 104:
                                    showTvSettings();
                                    break;
                                case 103:
                                    showTvAccount();
                                    break;
                                case 106:
                                    showAppSettings();
                                    break;
                                case 105:
                                    showSearchSettings();
                                    break;
                                case 107:
                                    showSync();
                                    break;
                                case 101:
                                    showAddContent();
                                    break;
                                case 7:
                                    Channel channel = mChannelTuner.getCurrentChannel();
                                    if(channel != null) {
                                        // disposeOnStop ties the subscription to the activity's
                                        // stop; an error is only logged.
                                        disposeOnStop(
                                                getChannelDataManager().setFavorite(channel, true).subscribe(
                                                        () -> {

                                                        },
                                                        Logger::e
                                                )
                                        );
                                    }
                                    MainPresenter.getInstance().hideMenu(true);
                                    break;
                                case 8:
                                    Channel channelFromEvent = mChannelTuner.getCurrentChannel();
                                    if (channelFromEvent != null) {
                                        disposeOnStop(getChannelDataManager().setFavorite(channelFromEvent, false).subscribe(() -> {}, Logger::e));
                                    }

                                    MainPresenter.getInstance().hideMenu(true);
                                    break;
                                case 0:
                                    showEpgFragment();
                                    break;
                                case 1:
                                    MainPresenter.getInstance().hideMenu(true);
                                    MenuItem menuItem = SuboptionsPresenter.getInstance().getCurrentMenuItem();
                                    if(menuItem != null) {
                                        Channel itemChannel = menuItem.getChannel();
                                        if (itemChannel != null) {
                                            // Channels that are not in the database are tuned in
                                            // search mode, so onResume can retune them.
                                            tuneToChannel(itemChannel, !itemChannel.isFromDb());
                                        }
                                    }
                                    break;
                                case 6:
                                    MainPresenter.getInstance().hideMenu(true);
                                    showDvr();
                                    break;
                                case 9:
                                    showSearch();
                                    break;
                                case 10:
                                    MainPresenter.getInstance().hideMenu(true);
                                    // Adding to the playlist is premium-only; without premium,
                                    // checkPremium shows the need-premium screen and nothing is
                                    // added.
                                    if(checkPremium(PREMIUM_NOTIFICATION_ADD_TO_PLAYLIST)) {
                                        addCurrentChannelToPlaylist();
                                    }
                                    break;
                            }

                        }
                        break;
                }
            }

            return super.onKeyUp(keyCode, event);
        }

        return false;
    }

    /**
     * Moves the tuner one channel at once and schedules the first repeat 500 ms later, carrying
     * the press time for getDelay. Only the banner changes; finishChannelChangeIfNeeded tunes on
     * release. Example: CHANNEL_UP with reverse navigation off posts MSG_CHANNEL_UP_PRESSED and
     * calls moveToAdjacentChannel(false), the same direction the handler uses for that message.
     */
    private void channelNavigationPressed(boolean up) {
        if(LegacyPreferences.getReverseDpadNavigation(this)) {
            up = !up;
        }

        mHandler.sendMessageDelayed(
                mHandler.obtainMessage(
                        up ? MSG_CHANNEL_UP_PRESSED : MSG_CHANNEL_DOWN_PRESSED,
                        System.currentTimeMillis()),
                CHANNEL_CHANGE_INITIAL_DELAY_MILLIS);
        moveToAdjacentChannel(!up, false);
    }

    public boolean isChannelChangeKeyDownReceived() {
        return mHandler.hasMessages(MSG_CHANNEL_UP_PRESSED) ||
                mHandler.hasMessages(MSG_CHANNEL_DOWN_PRESSED);
    }

    /**
     * Does nothing unless a channel key is held. Otherwise it stops the repeats and tunes once to
     * the tuner's current channel, with the banner.
     */
    private void finishChannelChangeIfNeeded() {
        if(!isChannelChangeKeyDownReceived()) {
            return;
        }
        mHandler.removeMessages(MSG_CHANNEL_UP_PRESSED);
        mHandler.removeMessages(MSG_CHANNEL_DOWN_PRESSED);

        tune(true);
    }

    private void updateAndShowChannelBanner(Channel channel, boolean needResetTimer) {
        MainPresenter.getMenuPresenter().updateChannelBanner(channel, needResetTimer);
        MainPresenter.getInstance().showChannelHeader(needResetTimer, false);
    }

    /**
     * Without a current channel, only the footer menu is built. With needResetTimer, the banner is
     * updated at once. Otherwise the banner waits for the current program to be fetched; the
     * fetched program itself is not used here. A fetch failure skips the menu and is reported
     * through the callback.
     */
    private void setMenusDataXXX(final boolean needResetTimer, final Callback<Void> callback) {
        final Channel channel = mChannelTuner.getCurrentChannel();
        if(channel == null) {
            MainPresenter.getMenuPresenter().createFooterMenu(callback);
            return;
        }
        if(needResetTimer) {
            MainPresenter.getMenuPresenter().updateChannelBanner(channel,true);
            MainPresenter.getMenuPresenter().createFooterMenu(callback);
        }
        else {
            getChannelDataManager().getCurrentProgram(channel, new Callback<Program>() {
                @Override
                public void onSuccess(Program program) {
                    MainPresenter.getMenuPresenter().updateChannelBanner(channel,false);
                    MainPresenter.getMenuPresenter().createFooterMenu(callback);
                }

                @Override
                public void onError(String err) {
                    Logger.e(TAG, "setMenusData: " + err);
                    callback.onError(err);
                }
            });
        }
    }

    /**
     * Back closes things in priority order: footer menu, need-premium screen, then search is
     * reopened for a failed search channel, then the account screen. Only after that does default
     * handling run. If that empties the back stack while setup is still visible, setup is left
     * through exitSetup.
     */
    @Override
    public void onBackPressed() {
        if (MainPresenter.getInstance().isFooterMenuShown()) {
            MainPresenter.getInstance().hideMenu(true);
        }
        else if(isPremiumNotificationVisible()) {
            cancelPremiumNotification();
        }
        else if(isChannelFromSearchFailed() &&
                !isOverlayVisible()) {
            // show search screen again if current channel from search is not available
            showSearch(false, false, false, true);
        }
        else if(isTvAccountVisible()) {
            hideTvAccount();
        }
        else {
            super.onBackPressed();
            if (getSupportFragmentManager().getBackStackEntryCount() == 0 && mSetupPresenter.isVisible()) {
                exitSetup();
            }
        }
    }

    public void exitSetup() {
        exitSetup(true);
    }

    /**
     * With checkChannels, leaving setup with nothing to play finishes the activity; otherwise the
     * intro may be shown.
     */
    @Override
    public void exitSetup(boolean checkChannels) {
        Logger.v(TAG, "exitSetup: checkChannels=" + checkChannels);
        hideSetup();
        if(checkChannels && checkChannelsCount()) {
            showIntroDialogIfNeeded();
        }
    }

    /**
     * Returns false and finishes the activity only when there is no browsable channel and no
     * current channel. Example: 0 browsable channels but a search channel playing counts as
     * content and returns true.
     */
    public boolean checkChannelsCount() {
        if(getBrowsableChannelCount() == 0 && getCurrentChannel() == null) {
            // user cancelled without any channel
            finish();
            return false;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        mEngine.destroy();

        if (mTvService != null) {
            mTvService.shutdown();
        }

        if(dvrPresenter != null) {
            dvrPresenter.detach();
        }

        if(mSearchPresenter != null) {
            mSearchPresenter.release();
        }

        if(mMediaSessionWrapper != null) {
            mMediaSessionWrapper.release();
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onDestroy();
    }

    /**
     * Throws NoValidTvServiceExeption instead of returning null; onKeyUp catches this around its
     * call.
     */
    public TvInputService getTvService() {
        if(mTvService == null) {
            throw new NoValidTvServiceExeption();
        }
        return mTvService;
    }

    @Override
    public TvInputService.Session getCurrentSession() {
        return mSession;
    }

    /**
     * Part of FocusLocker: locking makes the view unfocusable so focus cannot jump to it; a view
     * missing from the layout is ignored.
     */
    @Override
    public void lockChannelItemRootLayout(boolean lock) {
        View v = findViewById(R.id.channel_item_root_layout);
        if(v != null) {
            v.setFocusable(!lock);
        }
    }

    @Override
    public void lockChannelList(boolean lock) {
        View v = findViewById(R.id.channels_list);
        if(v != null) {
            v.setFocusable(!lock);
        }
    }

    /**
     * Throws IllegalStateException when the guide entry has no channel. The guide is hidden, not
     * destroyed, before tuning, so it can be reopened quickly.
     */
    public void startChannelFromEpg(EPGChannel epgChannel) {
        Channel channel = epgChannel.getChannel();
        if(channel == null) {
            throw new IllegalStateException("Missing channel");
        }

        if(EpgPresenter.getInstance().isEpgShown()) {
            hideEpgFragment(false);
        }

        tuneToChannel(channel);

        if(mSearchPresenter.isActive()) {
            mSearchPresenter.hide();
        }
    }

    /**
     * Plays one item of a search group. Null items or an index outside 0 to length-1 only show an
     * internal-error toast. The index is stored on the response before the channel is built from
     * it, and a validation failure is shown as a toast.
     */
    public void startChannelFromSearch(EPGChannel epgChannel, int channelIndex) {
        SearchGroupResponse searchResponse = epgChannel.getSearchGroupResponse();
        if(searchResponse == null) {
            throw new IllegalStateException("Missing search response");
        }

        if(searchResponse.items == null) {
            Logger.e(TAG, "startChannelFromSearchL null items");
            IxriTra.toast(R.string.internal_error);
            return;
        }

        if(channelIndex < 0 || channelIndex >= searchResponse.items.length) {
            Logger.e(TAG, "startChannelFromSearch: " +
                    "bad item index: index=" + channelIndex + " length=" + searchResponse.items.length);
            IxriTra.toast(R.string.internal_error);
            return;
        }

        searchResponse.currentIndex = channelIndex;
        SearchItemResponse item = searchResponse.items[channelIndex];
        Channel channel;
        try {
            channel = getChannelDataManager().createChannelFromSearchGroupResponse(searchResponse);
        }
        catch(GenericValidationException e) {
            Logger.e(TAG, e.getMessage());
            IxriTra.toast(e.getMessage());
            return;
        }

        // The channel counts as already in the playlist if the item says so; otherwise by its
        // infohash if present, else by its direct URL, else not. Example: no flag, empty infohash
        // and a URL the tuner already has gives true.
        channel.setInPlaylist(
                item.in_playlist ||
                (
                        !TextUtils.isEmpty(item.infohash) ?
                                mChannelTuner.hasInfohash(item.infohash) :
                                !TextUtils.isEmpty(item.url) ?
                                        mChannelTuner.hasDirectUrl(item.url) :
                                        false
                )
        );
        // The first EPG entry of the result, if any, becomes the channel's current program.
        if(searchResponse.epg != null && searchResponse.epg.length > 0) {
            channel.setCurrentProgram(getChannelDataManager().createProgramFromSearchResponse(searchResponse.epg[0]));
        }

        tuneToChannel(channel, true);

        if(mSearchPresenter.isActive()) {
            mSearchPresenter.hide();
        }
    }

    public boolean isGoogleSignInAvailable() {
        return mGoogleSignInAvailable;
    }

    @Override
    public boolean isSignedIn() {
        // Signed in means any auth level above zero. Premium is decided by AuthUtils from the same
        // level, and both are false before onSignIn.
        return (mAuthData != null && mAuthData.auth_level > 0);
    }

    @Override
    public boolean hasPremium() {
        return (mAuthData != null && AuthUtils.hasPremiumOptions(mAuthData.auth_level));
    }

    /**
     * Auth data is stored for the setup and profile screens opened later, and passed to those
     * already open.
     */
    @Override
    public void onSignIn(AuthData authData) {
        Logger.v(TAG, "onSignIn: authData=" + authData);
        mAuthData = authData;
        mSetupPresenter.notifySignIn(authData);
        if(profileFragment != null) {
            profileFragment.notifyAuthData(authData);
        }
    }

    @Override
    public void onGoogleSignInAvailable(boolean available) {
        mGoogleSignInAvailable = available;
        mSetupPresenter.notifyGoogleSignInAvailable(available);
    }

    @Override
    public Engine getEngine() {
        return mEngine;
    }

    /**
     * Runs the callback at once when the engine is connected; otherwise it waits in the queue
     * until mServiceClientCallback.onConnected.
     */
    @Override
    public void withEngineApi(Callback<EngineApi> callback) {
        if(mEngineApi != null) {
            callback.notifySuccess(mEngineApi);
        }
        else {
            mEngineApiOnReadyQueue.add(callback);
        }
    }

    /**
     * Subscribers receive the latest EngineApi and any later ones on the main thread.
     */
    @Override
    public Observable<EngineApi> getEngineApi() {
        return mEngineApiSubject.observeOn(AndroidSchedulers.mainThread());
    }

    private void showAddContent() {
        mSetupPresenter.showAddContentFragment(mAuthData, mGoogleSignInAvailable);
    }

    public void showPlaybackSettings() {
        mSetupPresenter.showPlaybackSettings(mAuthData, mGoogleSignInAvailable);
    }

    private void showSync() {
        mSetupPresenter.showSyncFragment(mAuthData, mGoogleSignInAvailable);
    }

    @Override
    public void showSearchSettings() {
        hideEpgFragment(false);
        mSearchPresenter.hide(false);
        MainPresenter.getInstance().hideMenu(true);
        mSetupPresenter.showSearchSettingsFragment(mAuthData, mGoogleSignInAvailable);
    }

    public void showRegionalSettings() {
        hideEpgFragment(false);
        mSearchPresenter.hide(false);
        MainPresenter.getInstance().hideMenu(true);
        mSetupPresenter.showRegionalSettingsFragment(mAuthData, mGoogleSignInAvailable);
    }

    private void showAppSettings() {
        mSetupPresenter.showAppSettingsFragment(mAuthData, mGoogleSignInAvailable);
    }

    private void showTvSettings() {
        mSetupPresenter.showTvSettingsFragment(mAuthData, mGoogleSignInAvailable);
    }

    /**
     * Hides every other overlay first and then adds a new ProfileFragment each time; while
     * profileFragment is set, the key handlers pass keys to it.
     */
    public void showTvAccount() {
        hideOverlay();
        profileFragment = ProfileFragment.newInstance(mAuthData, mGoogleSignInAvailable);
        getSupportFragmentManager().beginTransaction().add(R.id.profile_container, profileFragment)
                .disallowAddToBackStack().commit();
        profileContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing when the account screen is not open; clearing the field is what makes
     * isTvAccountVisible false.
     */
    public void hideTvAccount() {
        if(profileFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(profileFragment).commit();
            profileContainer.setVisibility(View.GONE);
            profileFragment = null;
        }
    }

    private boolean isTvAccountVisible() {
        return profileFragment != null;
    }

    /**
     * With parental controls and search locking on, search asks for a PIN with reason 6, and
     * onPinChecked continues with showSearchWithoutParentControlCheck.
     */
    private void showSearch() {
        if(TvPreferences.getParentalControlsEnabled(this) &&
                TvPreferences.getLockSearchWhenParentalControlsEnabled(this) &&
                !canShowLockedContent()) {
            showPinDialogFragment(6);
        }
        else {
            showSearchWithoutParentControlCheck();
        }
    }

    /**
     * Search results are reset only when not already in search mode, so coming back from a search
     * channel keeps the previous results.
     */
    private void showSearchWithoutParentControlCheck() {
        showSearch(false, !mChannelTuner.getSearchMode(), false, false);
    }

    @Override
    public void showSearch(boolean local, boolean reset, boolean fromEpg, boolean tuneOnExit) {
        // Opening search clears the badge that addSearchProviders sets.
        LegacyPreferences.setShowSearchBadge(this, false);
        if(mSetupPresenter.isVisible()) {
            mSetupPresenter.hide();
        }
        // A non-local search needs an enabled provider; without one, search settings open instead.
        if(!local && getCurrentSearchProvider() == null) {
            showSearchSettings();
        }
        else {
            MainPresenter.getInstance().hideHeader(false);
            mSearchPresenter.show(local, reset, fromEpg, tuneOnExit);
        }
    }

    private void hideSetup() {
        mSetupPresenter.hide();
    }

    public void startChannelFromDvr(long id) {
        hideDvr();
        tuneToChannel(id);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == DvrPermissions.REQUEST_CODE) {
            DvrPermissions.getInstance().publishResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
        else
        if(requestCode == REQUEST_CODE_RECORD_AUDIO) {
            if (permissions.length > 0 && permissions[0].equals(android.Manifest.permission.RECORD_AUDIO) &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if(mSearchPresenter.isActive()) {
                    mSearchPresenter.onRecordAudioPermissionGranted();
                }
            }
        }
    }

    /**
     * Shrinks the player to the left part of the screen with 64 px margins. Example: a 1920x1080
     * window with two panels gives w = 960, a player 832x952 at left 64, top 64. The session
     * overlay and lock screen get the same layout so they cover the player exactly.
     */
    @Override
    public void showMiniPlayer(boolean twoPanels, boolean showLockedChannelsTemporarily) {
        int displayWidth = getWindow().getDecorView().getWidth();
        int displayHeight = getWindow().getDecorView().getHeight();
        float playerWidthRatio = (twoPanels ? 0.5f : 0.6f);
        int w = (int)Math.round((float)displayWidth * playerWidthRatio);
        int pipWidth = w - 128;
        int pipHeight = displayHeight - 128;

        View pipView = findViewById(R.id.player_container);
        View sessionOverlay = findViewById(R.id.overlay);

        RelativeLayout.LayoutParams pipParams = (RelativeLayout.LayoutParams)pipView.getLayoutParams();
        pipParams.width = pipWidth;
        pipParams.height = pipHeight;
        pipParams.topMargin = 64;
        pipParams.leftMargin = 64;
        pipView.setLayoutParams(pipParams);
        sessionOverlay.setLayoutParams(pipParams);
        mBlockScreenView.setLayoutParams(pipParams);
        if(mSession != null) {
            mSession.setPlayerSize(pipWidth, pipHeight);
        }

        // Locked channels may play while the mini player is shown, and the lock state is checked
        // again at once.
        if(showLockedChannelsTemporarily) {
            mShowLockedChannelsTemporarily = true;
            checkChannelLockNeeded(null);
        }
    }

    /**
     * Restores full-screen layout for the player, overlay and lock screen, ends the temporary lock
     * override, and re-checks the lock, which may block the screen again.
     */
    @Override
    public void hideMiniPlayer() {
        View pipView = findViewById(R.id.player_container);
        View sessionOverlay = findViewById(R.id.overlay);

        RelativeLayout.LayoutParams fullParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        pipView.setLayoutParams(fullParams);
        sessionOverlay.setLayoutParams(fullParams);
        mBlockScreenView.setLayoutParams(fullParams);
        if(mSession != null) {
            mSession.setPlayerSize(0, 0);
        }

        mShowLockedChannelsTemporarily = false;
        checkChannelLockNeeded(null);
    }

    /**
     * Moves the tuner and updates the banner only; nothing is tuned here. isFastTuning is passed
     * on as needResetTimer for the banner.
     */
    private void moveToAdjacentChannel(boolean up, boolean isFastTuning) {
        if (mChannelTuner.moveToAdjacentBrowsableChannel(up)) {
            Channel channel = mChannelTuner.getCurrentChannel();
            if(channel != null) {
                updateAndShowChannelBanner(channel, isFastTuning);
            }
        }
    }

    @Override
    public void onPinChecked(boolean checked, int reason, String tag) {
        // Reason 0 unblocks the screen, and reason 6 continues to search; both then keep the PIN
        // valid for TvPreferences.getValidPinTimeout. Reason 2 opens parental controls without
        // extending validity. Any other reason does nothing, and so does a failed check.
        if(checked) {
            switch(reason) {
                case 0:
                    blockOrUnblockScreen(false);
                    break;
                case 2:
                    mSetupPresenter.showFragment(new ParentalControlsFragment(), mAuthData, mGoogleSignInAvailable);
                    return;
                case 6:
                    showSearchWithoutParentControlCheck();
                    break;
                default:
                    return;
            }

            mPinValidTill = System.currentTimeMillis() + TvPreferences.getValidPinTimeout();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if(!hasFocus) {
            // sometimes onKeyUp event is not delivered - this prevent deadlock and
            // wrong channel switching on channel button press when alert dialog is open
            finishChannelChangeIfNeeded();
        }
    }

    @Override
    public ChannelTuner getChannelTuner() {
        return mChannelTuner;
    }

    public RecentChannelsManager getRecentChannelsManager() {
        return mRecentChannelsManager;
    }

    @Override
    public long getCurrentChannelId() {
        return mChannelTuner.getCurrentChannelId();
    }

    @Override
    public int getChannelsCount() {
        return mChannelTuner.getChannelCount();
    }

    public int getBrowsableChannelCount() {
        return mChannelTuner.getBrowsableChannelCount();
    }

    @Override
    public int getLockedChannelCount() {
        return mChannelTuner.getLockedChannelCount();
    }

    /**
     * Does nothing when the state is unchanged. Blocking shows the lock icon and text over the
     * video and tells the session to block playback; unblocking hides the view.
     */
    private void blockOrUnblockScreen(boolean block) {
        if(mScreenBlocked == block) {
            return;
        }

        mScreenBlocked = block;

        if(mScreenBlocked) {
            mBlockScreenView.setVisibility(View.VISIBLE);
            mBlockScreenView.setIconVisibility(true);
            mBlockScreenView.setIconImage(R.drawable.ic_message_lock);
            mBlockScreenView.setIconScaleType(ImageView.ScaleType.FIT_CENTER);
            mBlockScreenView.setInfoText(R.string.tvview_channel_locked);
        }
        else {
            mBlockScreenView.setVisibility(View.GONE);
            mBlockScreenView.setIconVisibility(false);
        }
        mBlockScreenView.setInfoTextClickable(mScreenBlocked);


        if(mSession != null) {
            mSession.blockPlayback(mScreenBlocked);
        }
    }

    private boolean isPremiumNotificationVisible() {
        return mPremiumNotificationState != PREMIUM_NOTIFICATION_NONE;
    }

    /**
     * Hides the need-premium screen before asking the engine to start the premium flow.
     */
    private void proceedPremiumNotification() {
        setPremiumNotificationState(PREMIUM_NOTIFICATION_NONE);
        mEngine.requestPremium(this);
    }

    /**
     * What happens after cancelling depends on why the screen was shown: for auto-switch,
     * auto-switch is disabled in the session or the channel is retuned; for a search channel,
     * search opens again so another result can be picked.
     */
    private void cancelPremiumNotification() {
        int oldState = setPremiumNotificationState(PREMIUM_NOTIFICATION_NONE);
        if(oldState == PREMIUM_NOTIFICATION_AUTO_SEARCH) {
            if(mSession != null) {
                mSession.disableAutoSwitch();
            }
            else {
                tune(false);
            }
        }
        else if(oldState == PREMIUM_NOTIFICATION_CHANNEL_FROM_SEARCH) {
            showSearch(false, false, false, true);
        }
    }

    /**
     * Returns the previous state; setting the same state again changes nothing and returns that
     * state. Any non-zero state shows the screen, focuses the activate button for d-pad use, and
     * blocks the session's playback.
     */
    private int setPremiumNotificationState(int state) {
        if(mPremiumNotificationState == state) {
            return mPremiumNotificationState;
        }

        int oldState = mPremiumNotificationState;
        mPremiumNotificationState = state;

        boolean playbackBlocked = (state != PREMIUM_NOTIFICATION_NONE);

        if(playbackBlocked) {
            mNeedPremiumScreenView.setVisibility(View.VISIBLE);
            mNeedPremiumScreenView.findViewById(R.id.button_activate).requestFocus();
        }
        else {
            mNeedPremiumScreenView.setVisibility(View.GONE);
        }

        if(mSession != null) {
            mSession.blockPlayback(playbackBlocked);
        }

        return oldState;
    }

    private void showPinDialogFragment(int reason) {
        PinDialogFragment dialog = PinDialogFragment.create(reason);
        MainPresenter.getInstance().showFragmentDialog(dialog);
    }

    public boolean isScreenBlocked() {
        return mScreenBlocked;
    }

    /**
     * Runs while the activity is started and reschedules itself after the delay returned by the
     * promo channel manager; after mStarted turns false the chain ends until onStart posts it
     * again.
     */
    private Runnable mUpdatePromoChannelTask = new Runnable() {
        @Override
        public void run() {
            if(mStarted) {
                long nextUpdate = getPromoChannelManager().update();
                Logger.v(TAG, "update-promo-channel: next update in " + nextUpdate);
                mHandler.postDelayed(mUpdatePromoChannelTask, nextUpdate);
            }
        }
    };

    /**
     * Same self-rescheduling scheme as the promo task, driven by the delay from
     * updateSearchProvidersSources.
     */
    private Runnable mUpdateSearchProviderSourcesTask = new Runnable() {
        @Override
        public void run() {
            if(mStarted) {
                long nextUpdateIn = mSearchProviderManager.updateSearchProvidersSources();
                Logger.v(TAG, "update-sps: next update in " + nextUpdateIn);
                mHandler.postDelayed(mUpdateSearchProviderSourcesTask, nextUpdateIn);
            }
        }
    };

    @Override
    public ChannelDataManager getChannelDataManager() {
        return TvApplication.getInstance().getChannelDataManager();
    }

    public PromoChannelManager getPromoChannelManager() {
        return TvApplication.getInstance().getPromoChannelManager();
    }

    /**
     * Adds the current channel to the engine playlist. The channel is parsed first; the infohash
     * is preferred over the direct URL, and a channel with neither only gets a toast. On a
     * non-null result, the channel is marked as in the playlist and takes the returned id.
     */
    private void addCurrentChannelToPlaylist() {
        Channel channel = mChannelTuner.getCurrentChannel();
        if(channel == null) {
            return;
        }

        ensureChannelsParsed(new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                String what;
                String id;

                try {
                    if(!TextUtils.isEmpty(channel.getInfohash())) {
                        what = "infohash";
                        id = channel.getInfohash();
                    }
                    else if(!TextUtils.isEmpty(channel.getDirectMediaUrl())) {
                        what = "video_url";
                        id = channel.getDirectMediaUrl();
                    }
                    else {
                        Logger.e(TAG, "addCurrentChannelToPlaylist: Missing both infohash and URL");
                        IxriTra.toast("Missing both infohash and URL");
                        return;
                    }
                }
                catch(ChannelNotParsedException e) {
                    // ensureChannelsParsed has just succeeded, so the channel should be parsed;
                    // finding it unparsed here is an inconsistent state and is raised as
                    // IllegalStateException.
                    throw new IllegalStateException(e);
                }

                withEngineApi(new Callback<EngineApi>() {
                    @Override
                    public void onSuccess(EngineApi engineApi) {
                        engineApi.addPlaylistItem(what, id, channel.getDisplayName(), "tv",
                                null, null, null, 1, new Callback<Integer>() {
                                    @Override
                                    public void onSuccess(Integer result) {
                                        Logger.v(TAG, "addCurrentChannelToPlaylist:done: result=" + result);
                                        if(result != null) {
                                            channel.setInPlaylist(true);
                                            channel.setId(result);
                                            IxriTra.toast(R.string.added_to_playlist);
                                        }
                                    }

                                    @Override
                                    public void onError(String err) {
                                        IxriTra.toast(err);
                                    }
                                }
                        );
                    }

                    @Override
                    public void onError(String err) {
                        Logger.e(TAG, "addCurrentChannelToPlaylist: failed to get engine api: " + err);
                    }
                });
            }

            @Override
            public void onError(String err) {
                IxriTra.toast(err);
            }
        }, channel);
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Does nothing on devices without PiP. The flag is set first so onPause keeps the session
     * alive. If the guide or search had to be hidden, entering is posted so the layout updates
     * before the switch.
     */
    @Override
    public void enterPictureInPictureMode() {
        if(!DeviceFeatures.with(this).hasPiP()) {
            return;
        }

        mIsInPIPMode = true;

        if(epgFragment != null) {
            epgFragment.beforeEnterPictureInPictureMode();
        }
        if(EpgPresenter.getInstance().isEpgShown()) {
            hideEpgFragment(false);
        }
        else if(mSearchPresenter.isActive()) {
            mSearchPresenter.hide();
        }
        else {
            enterPictureInPictureModeSafe();
            return;
        }

        // let view to update
        mHandler.post(this::enterPictureInPictureModeSafe);
    }

    /**
     * PiP needs API 24 (N) or later; on older versions nothing happens, and any failure is only
     * logged.
     */
    private void enterPictureInPictureModeSafe() {
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                super.enterPictureInPictureMode();
            }
        }
        catch(Throwable e) {
            Logger.e(TAG, "enterPictureInPictureMode() failed", e);
        }
    }

    /**
     * The player size is reset on the next loop pass after the mode changes, in either direction,
     * so the session resizes to the new window.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        Logger.v(TAG, "onPictureInPictureModeChanged: is_pip=" + isInPictureInPictureMode);

        mIsInPIPMode = isInPictureInPictureMode;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mSession != null) {
                    mSession.setPlayerSize(0, 0);
                }
            }
        });
    }

    /**
     * Below Android O the platform call decides the result; from O on the request is recorded as
     * granted. mVisibleBehind lets onPause keep audio focus and the playback state.
     */
    @Override
    public boolean requestVisibleBehind(boolean visible) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            mVisibleBehind = super.requestVisibleBehind(visible);
        }
        else {
            mVisibleBehind = true;
        }
        return mVisibleBehind;
    }

    /**
     * The system withdrew visible-behind, so playback stops completely and the engine is stopped
     * as well. On Android 6.0 (API 23) the activity also finishes when mOtherActivityLaunched is
     * false.
     */
    @Override
    public void onVisibleBehindCanceled() {
        releaseSession(true);
        // Abandon audio focus
        mAudioManager.abandonAudioFocus(mAudioFocusListener);
        // Disable current player item
        mMediaSessionWrapper.setPlaybackState(false);

        mVisibleBehind = false;
        if(!mOtherActivityLaunched && android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.M) {
            finish();
        }

        super.onVisibleBehindCanceled();
    }

    public Channel getCurrentChannel() {
        return mChannelTuner.getCurrentChannel();
    }

    /**
     * True only for a parsed channel that equals the current one.
     */
    public boolean isNowPlayingChannel(Channel channel) {
        return (channel != null &&
                channel.isParsed() &&
                channel.equals(getCurrentChannel()));
    }

    private boolean isPlaying() {
        return (mSession != null && mSession.isPlaying());
    }

    private ViewTreeObserver.OnGlobalFocusChangeListener mGlobalFocusChangeListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {
        @Override
        public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            Logger.vv(TAG, "focus changed: old=" + oldFocus + " new=" + newFocus);
        }
    };

    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {

        }
    };

    /**
     * Registered with LocalBroadcastManager in onStart and tells setup that the list of available
     * search providers was refreshed.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null) return;
            if (intent.getAction() == null) return;
            Logger.v(TAG, "receiver: action=" + intent.getAction());
            switch (intent.getAction()) {
                case "available_search_providers_updated":
                    mSetupPresenter.notifyGotAvailableSearchProviders();
                    break;
            }
        }
    };

    /**
     * Registered in onStart for "action_update_dvr" and not exported, so only this app's
     * broadcasts reach it.
     */
    private BroadcastReceiver updateDvrReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DvrPresenter.getInstance().notifyDataChanged();
        }
    };

    @Override
    public void onSaveSetting(String tag, String key, Object value) {
        mSetupPresenter.notifyPreferenceDialogResult(key, value);
    }

    @Override
    public ContentProvider[] getContentProviders() {
        return mContentProviders;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        Logger.vv(TAG, "onActivityResult: requestCode=" + requestCode + " resultCode=" + resultCode + " data=" + data);
        // Results for request code 1 carry a player selection. With RESULT_OK, playback moves to
        // the chosen player; result code 2 finishes the activity. Request code 2 belongs to the
        // sign-in helper.
        if(requestCode == 1) {
            if(resultCode == RESULT_OK) {
                try {
                    SelectedPlayer player = SelectedPlayer.fromIntentExtra(data);
                    // Our own player is treated as this same device, so nothing is launched.
                    if(player.type == SelectedPlayer.TYPE_OUR_PLAYER) {
                        // same device
                        Logger.v(TAG, "onActivityResult: skip same device");
                        return;
                    }
                    // The resolver hands the descriptor to this app by its handoff token.
                    TransportFileDescriptor descriptor = TransportDescriptorHandoff.INSTANCE.pop(data.getStringExtra("org.ixritra.EXTRA_TRANSPORT_DESCRIPTOR_TOKEN"));
                    String descriptorData = data.getStringExtra("org.ixritra.EXTRA_TRANSPORT_DESCRIPTOR");
                    if(descriptor == null && TextUtils.isEmpty(descriptorData)) {
                        Logger.e(TAG, "onActivityResult: missing descriptor in intent");
                        return;
                    }
                    if(descriptor == null) {
                        descriptor = TransportFileDescriptor.fromJson(descriptorData);
                    }
                    Intent intent = makeIntentFromDescriptor(descriptor, player);
                    startActivity(intent);
                    // Set before finish() so that onPause and onStop release the session without
                    // stopping the engine the other player needs. Any failure on this path is only
                    // logged.
                    mSwitchingToAnotherPlayer = true;
                    finish();
                } catch (Throwable e) {
                    Logger.e(TAG, "Failed to switch to player", e);
                }
            }
            else if(resultCode == 2) {
                finish();
            }
        }
        else if(requestCode == 2) {
            signInHelper.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void setStartingActivityForResult(boolean v) {
        Logger.v(TAG, "setStartingActivityForResult: " + v);
        mStartingActivityForResult = v;
    }
    /**
     * Ids that are not in the loaded provider map are ignored, so the preference only ever stores
     * a known id.
     */
    @Override
    public void setCurrentSearchProvider(int id) {
        if(mSearchProviders.containsKey(id)) {
            mCurrentSearchProvider = id;
            TvPreferences.setCurrentSearchProviderId(this, id);
        }
    }

    /**
     * Returns the chosen provider when it is enabled; otherwise the first enabled provider in
     * HashMap iteration order, which has no defined order; null when none is enabled or the map is
     * still empty.
     */
    @Override
    public SearchProviderResponse getCurrentSearchProvider() {
        SearchProviderResponse response = mSearchProviders.get(mCurrentSearchProvider);
        if(response != null) {
            if(response.enabled == 0) {
                response = null;
            }
        }
        if(response == null && mSearchProviders.size() > 0) {
            for(Map.Entry<Integer, SearchProviderResponse> e: mSearchProviders.entrySet()) {
                if(e.getValue().enabled != 0) {
                    response = e.getValue();
                    break;
                }
            }
        }
        return response;
    }

    @Override
    public SearchProviderResponse getSearchProvider(int id) {
        return mSearchProviders.get(id);
    }

    /**
     * Returns a new list each time, so callers can change it without touching the map.
     */
    public List<SearchProviderResponse> getSearchProviders() {
        List<SearchProviderResponse> l = new ArrayList<>();
        if(mSearchProviders != null) {
            l.addAll(mSearchProviders.values());
        }
        return l;
    }

    public List<SearchProviderResponse> getEnabledSearchProviders() {
        List<SearchProviderResponse> l = new ArrayList<>();
        if(mSearchProviders != null) {
            for (Map.Entry<Integer, SearchProviderResponse> e : mSearchProviders.entrySet()) {
                if(e.getValue().enabled != 0) {
                    l.add(e.getValue());
                }
            }
        }
        return l;
    }

    public void addSearchProviders(final SearchProviderItemResponse[] response) {
        addSearchProviders(response, true);
    }

    /**
     * Before the provider list has loaded, adding is retried once after 30 seconds with
     * slowAllowed false, and that retry gives up if the list is still missing. Providers whose URL
     * is already known are skipped. If any were added, the list is reloaded 1.5 seconds later and
     * the search badge is turned on.
     */
    public void addSearchProviders(final SearchProviderItemResponse[] response, boolean slowAllowed) {
        if(mSearchProvidersLoaded == false) {
            if (slowAllowed == true) {
                // wait for providers loaded
                mHandler.postDelayed(new Runnable() {
                                         @Override
                                         public void run() {
                                             addSearchProviders(response, false);
                                         }
                                     }
                        , 30000);
            }
            return;
        }

        withEngineApi(new Callback<EngineApi>(this) {
            @Override
            public void onSuccess(EngineApi engineApi) {
                Set<String> existingUrls = new HashSet<>();
                for(SearchProviderResponse r: getSearchProviders()) {
                    existingUrls.add(r.url);
                }
                boolean added = false;
                for(SearchProviderItemResponse r: response) {
                    if(!existingUrls.contains(r.url)) {
                        engineApi.addSearchProvider(r.name, r.url, null, null);
                        added = true;
                    }
                }

                if(added) {
                    // reload providers list
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateSearchProviders();
                            LegacyPreferences.setShowSearchBadge(MainActivity.this, true);
                        }
                    }, 1500);
                }
            }

            @Override
            public void onError(String err) {

            }
        });
    }

    @Override
    public void updateSearchProviders() {
        // The map is cleared at once, so getCurrentSearchProvider returns null until the reply
        // arrives. Both success and failure of the request mark providers as loaded; a failure to
        // get the engine API does not.
        mSearchProviders.clear();
        withEngineApi(new Callback<EngineApi>(this) {
            @Override
            public void onSuccess(EngineApi engineApi) {
                engineApi.getSearchProviders(new Callback<SearchProvidersResponse>() {
                    @Override
                    public void onSuccess(SearchProvidersResponse result) {
                        for(SearchProviderResponse e: result.providers) {
                            mSearchProviders.put(e.id, e);
                        }

                        mSearchProvidersLoaded = true;
                        mSetupPresenter.notifyGotAvailableSearchProviders();
                    }

                    @Override
                    public void onError(String err) {
                        Logger.e(TAG, "updateSearchProviders: failed: " + err);
                        mSearchProvidersLoaded = true;
                        mSetupPresenter.notifyGotAvailableSearchProviders();
                    }
                });
            }

            @Override
            public void onError(String err) {
                Logger.e(TAG, "updateSearchProviders: failed: " + err);
            }
        });
    }

    /**
     * Runs one page of a search against the current provider and reports only through the
     * callback. Without a provider the callback gets an error. Any exception becomes a
     * request_failed toast and an error carrying the message text, which is "null" when the
     * exception has none.
     */
    public void doSearch(String query, String category, int page, int pageSize, final Callback<GrouppedSearchResponse> callback) {
        try {
            SearchProviderResponse currentProvider = getCurrentSearchProvider();
            if(currentProvider == null) {
                Logger.e(TAG, "doSearch: missing search provider");
                if(callback != null) {
                    callback.onError("Missing search provider");
                }
                return;
            }

            Uri u = Uri.parse(currentProvider.url);

            Logger.v(TAG, "doSearch: send request to " + currentProvider.url);

            Map<String,String> params = new HashMap<>();
            params.put("query", query);
            params.put("page", String.valueOf(page));
            params.put("page_size", String.valueOf(pageSize));
            if(!TextUtils.isEmpty(category)) {
                params.put("category", category);
            }

            String endpoint = u.getScheme() + "://" + u.getAuthority();
            EngineApi.apiCall(createRetrofit(endpoint), true, currentProvider.url, params, null, null, null,
                new Callback<GrouppedSearchResponse>() {
                    @Override
                    public void onSuccess(GrouppedSearchResponse result) {
                        if (callback != null) {
                            callback.onSuccess(result);
                        }
                    }

                    @Override
                    public void onError(String err) {
                        IxriTra.toast("Source failed: " + currentProvider.name);
                        if(callback != null) {
                            callback.onError(err);
                        }
                    }
                },
                new TypeToken<EngineApiResponse<GrouppedSearchResponse>>() {}
            );
        }
        catch(Throwable e) {
            Logger.e(TAG, "doSearch: error", e);
            IxriTra.toast(R.string.request_failed);
            if(callback != null) {
                callback.onError(String.valueOf(e.getMessage()));
            }
        }
    }

    /**
     * Builds a new Retrofit for each search on the shared AppHttpClient, with Gson for JSON.
     */
    private Retrofit createRetrofit(String baseUrl) {
        // Retrofit
        OkHttpClient client = AppHttpClient.getInstance();

        Retrofit retrofit = new Retrofit.Builder()
            .client(client)
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build();
        return retrofit;
    }

    /**
     * Reloads providers, then broadcasts "search_providers_updated" locally with the provider id
     * so other screens can refresh.
     */
    @Override
    public void notifySearchProviderUpdated(int id) {
        updateSearchProviders();
        Intent intent = new Intent("search_providers_updated");
        intent.putExtra("search_provider_id", id);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public int getAuthLevel() {
        return mEngine == null ? 0 : mEngine.getAuthLevel();
    }

    /**
     * Returns true with premium. Without it, the caller must stop: all overlays are hidden and the
     * need-premium screen shows the given reason.
     */
    public boolean checkPremium(int notificationId) {
        if(!AuthUtils.hasPremiumOptions(mEngine.getAuthLevel())) {
            hideOverlay();
            setPremiumNotificationState(notificationId);
            return false;
        }
        return true;
    }

    /**
     * Setup is notified of source changes only while the activity is started.
     */
    @Override
    public void resetEpgSources() {
        mEpgSources.clear();
        if(mStarted) {
            mSetupPresenter.notifyEpgSourcesChanged();
        }
    }

    @Override
    public Collection<EpgSource> getEpgSources() {
        return mEpgSources.values();
    }

    /**
     * A second source with the same URL is rejected. The format is detected before the source is
     * stored, so a source whose detection throws UnsupportedFormatException is never stored.
     */
    @Override
    public void addEpgSource(EpgSource source, boolean resetEpg) throws EpgSourceExistsException, EpgSourceManager.UnsupportedFormatException {
        if(findEpgSourceByUrl(source.getUrl()) != null) {
            throw new EpgSourceExistsException();
        }
        source.setFormat(
            EpgSourceManager.detectSourceFormat(source)
        );
        mEpgSources.put(source.getId(), source);
        if(resetEpg && mStarted) {
            mSetupPresenter.notifyEpgSourcesChanged();
        }
    }

    public EpgSource findEpgSourceByUrl(String url) {
        for(Map.Entry<String, EpgSource> e: mEpgSources.entrySet()) {
            if(TextUtils.equals(e.getValue().getUrl(), url)) {
                return e.getValue();
            }
        }
        return null;
    }

    /**
     * Keeping the same URL on the same id is allowed; a URL already used by another source throws.
     * An unknown id is only logged, and setup is not notified.
     */
    @Override
    public void updateEpgSource(String id, String url, boolean resetEpg) throws EpgSourceExistsException {
        EpgSource existing = findEpgSourceByUrl(url);
        if(existing != null && !TextUtils.equals(existing.getId(), id)) {
            throw new EpgSourceExistsException();
        }
        EpgSource epgSource = mEpgSources.get(id);
        if(epgSource == null) {
            Logger.e(TAG, "updateEpgSource: source not found: id=" + id);
            return;
        }
        epgSource.setUrl(url);
        if(resetEpg && mStarted) {
            mSetupPresenter.notifyEpgSourcesChanged();
        }
    }

    @Override
    public void removeEpgSource(String id, boolean resetEpg) {
        mEpgSources.remove(id);
        if(resetEpg && mStarted) {
            mSetupPresenter.notifyEpgSourcesChanged();
        }
    }

    /**
     * Returns an empty list until the added providers have loaded, so providers the user already
     * added are never offered twice. After that, the offered providers whose URL is already added
     * are removed.
     */
    @Override
    public List<SearchProvider> getAvailableSearchProviders() {
        List<SearchProvider> ret = new ArrayList<>(mSearchProviderManager.getAvailableSearchProviders());
        if(!mSearchProvidersLoaded) {
            // return empty list until added providers are loaded
            return new ArrayList<>();
        }

        // remove added providers
        Set<String> existingUrls = new HashSet<>();
        for(SearchProviderResponse r: getSearchProviders()) {
            existingUrls.add(r.url);
        }
        for (Iterator<SearchProvider> iterator = ret.iterator(); iterator.hasNext(); ) {
            SearchProvider p = iterator.next();
            if(existingUrls.contains(p.getUrl())) {
                iterator.remove();
            }
        }
        return ret;
    }

    @Override
    public int getMainTheme() {
        return R.style.Theme_TV_GuidedStep_Blue;
    }

    /**
     * Closes all overlays and clears cached menu, provider and promo data before recreate()
     * rebuilds the activity in the new language.
     */
    @Override
    public void onLanguageChanged() {
        Logger.v(TAG, "onLanguageChanged");
        hideEpgFragment(true);
        mSearchPresenter.hide(false);
        mSetupPresenter.hide();
        MenuPresenter.getInstance().clearOptionItems();
        mSearchProviderManager.reset();
        getPromoChannelManager().reset();
        recreate();
    }

    /**
     * Warns only on touch-screen devices that are not Android TV and only until the user confirms
     * once. Cancelling or dismissing the dialog stops the app.
     */
    private void showDpadWarningIfNeeded() {
        if(IxriTra.isAndroidTv()) {
            return;
        }

        if(!IxriTra.hasTouchScreen()) {
            return;
        }

        boolean read = TvPreferences.getDpadNotificationRead(this);
        if(read) {
            return;
        }

        new AlertDialog.Builder(this)
        .setTitle(R.string.notification_dpad_required_title)
        .setMessage(R.string.notification_dpad_required_message)
        .setPositiveButton(R.string.msg_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                TvPreferences.setDpadNotificationRead(MainActivity.this, true);
                dialogInterface.dismiss();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                IxriTra.stopApp();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
                IxriTra.stopApp();
            }
        }).show();
    }

    public ArrayList<EPGEvent> getPromoChannelEpgList() {
        return getPromoChannelManager().getPromoChannelEpgList();
    }

    @Override
    public SearchProviderManager getSearchProviderManager() {
        return mSearchProviderManager;
    }

    @Override
    public boolean isContextAttached() {
        return mStarted;
    }

    /**
     * Calls back at once when all channels are parsed. Otherwise the engine analyzes the unparsed
     * ones, and responses are matched to channels by position, so a length mismatch throws. An
     * error, a missing result or a result that expanded into a playlist makes the whole call fail
     * with error_broadcast_is_unavailable. A playlist result also deletes the channel and opens
     * sync. Other results store the parsed data on the channel.
     */
    public void ensureChannelsParsed(final Callback<Void> callback, Channel ... channels) {
        final List<Channel> unparsedChannels = new ArrayList<>();
        for(Channel c: channels) {
            if(!c.isParsed()) {
                unparsedChannels.add(c);
            }
        }
        if(unparsedChannels.size() == 0) {
            if(callback != null) {
                callback.onSuccess(null);
            }
        }
        else {
            withEngineApi(new Callback<EngineApi>(this) {
                @Override
                public void onSuccess(EngineApi engineApi) {
                    List<Long> ids = new ArrayList<>();
                    for(Channel c: unparsedChannels) {
                        ids.add(c.getId());
                    }
                    engineApi.analyzeDeferredPlaylistItems(
                        true,
                        ids,
                        new Callback<EngineApiResponse<DeferredAnalyzeResponse>[]>(MainActivity.this) {
                            @Override
                            public void onSuccess(EngineApiResponse<DeferredAnalyzeResponse>[] responses) {
                                if (responses.length != unparsedChannels.size()) {
                                    throw new IllegalStateException("request/response length mismatch");
                                }

                                boolean playlistItemFoundInResponse = false;
                                for (int i = 0; i < responses.length; i++) {
                                    Channel channel = unparsedChannels.get(i);

                                    EngineApiResponse<DeferredAnalyzeResponse> r = responses[i];
                                    if (r.error != null) {
                                        Logger.e(TAG, "ensureChannelsParsed: " + r.error.message);
                                        playlistItemFoundInResponse = true;
                                    } else if (r.result != null) {
                                        if (TextUtils.equals(r.result.content_type, "playlist")) {
                                            getChannelDataManager().deleteChannel(channel);
                                            Logger.i(TAG, "deferred playlist item was expanded to playlist");
                                            showSync();
                                            playlistItemFoundInResponse = true;
                                        } else {
                                            getChannelDataManager().setInternalChannelData(channel, r.result);
                                        }
                                    } else {
                                        Logger.e(TAG, "ensureChannelsParsed: missing result");
                                        playlistItemFoundInResponse = true;
                                    }
                                }

                                if (playlistItemFoundInResponse) {
                                    if (callback != null) {
                                        callback.onError(getString(R.string.error_broadcast_is_unavailable));
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.onSuccess(null);
                                    }
                                }
                            }

                            @Override
                            public void onError(String err) {
                                if (callback != null) {
                                    callback.onError(err);
                                }
                            }
                        }
                    );
                }

                @Override
                public void onError(String err) {
                    if(callback != null) {
                        callback.onError(err);
                    }
                }
            });
        }
    }

    /**
     * Builds the menu data first and shows the header, menu and auto-close timer only if that
     * succeeds.
     */
    public void showMenu() {
        setMenusDataXXX(false, new Callback<Void>(){
            @Override
            public void onSuccess(Void result) {
                MainPresenter.getInstance().showChannelHeader(false, isPlaying());
                MainPresenter.getInstance().showMenu();
                MainPresenter.getInstance().resetMenuCloseAnimationTimer();
            }

            @Override
            public void onError(String err) {
                Logger.e(TAG, "showMenu: " + err);
            }
        });
    }

    /**
     * Called by the dialog when it is destroyed, ending the suppression of the channel banner in
     * tune().
     */
    public void onDialogDestroyed() {
        mCurrentDialog = null;
    }

    /**
     * Lets the key handlers act and hides the loading screen; called once the tuner's first load
     * is done.
     */
    private void initDone() {
        mInitialized = true;
        ViewGroup initScreen = findViewById(R.id.init_screen);
        initScreen.setVisibility(View.GONE);
    }

    private boolean isActivityResumed() {
        return mActivityResumed;
    }

    private boolean mActivityResumed;

    /**
     * Reached from onResume or from onLoadFinished, whichever happens last. With nothing to play,
     * the add-content screen opens; otherwise the intro may show. Either way playback resumes
     * through the handler.
     */
    private void onResumedAndLoaded() {
        if(mChannelTuner.getBrowsableChannelCount() == 0 && mChannelTuner.getCurrentChannel() == null) {
            showAddContent();
        }
        else {
            showIntroDialogIfNeeded();
        }
        resumeTvIfNeededLazy();
    }

    private boolean isChannelFromSearchFailed() {
        return mSession != null && mSession.isChannelFromSearchFailed();
    }

    /**
     * Example: after a correct PIN at time T with a timeout of 60000 ms, locked channels play
     * until T + 60000, or for as long as the mini player override is on.
     */
    private boolean canShowLockedContent() {
        return mShowLockedChannelsTemporarily
                ||
                System.currentTimeMillis() <= mPinValidTill;
    }

    private ChannelTuner.Listener mChannelTunerListener = new ChannelTuner.Listener() {
        // First load complete: if the activity is already resumed, continue now; otherwise
        // onResume does it.
        @Override
        public void onLoadFinished() {
            initDone();
            if(isActivityResumed()) {
                onResumedAndLoaded();
            }
        }

        @Override
        public void onBrowsableChannelListChanged() {
            resumeTvIfNeededLazy();
            invalidateEpg();
        }

        @Override
        public void onChannelsUpdated() {
            invalidateEpg();
        }

        @Override
        public void onChannelChanged(Channel previousChannel, Channel currentChannel) {

        }

        @Override
        public void onCurrentChannelUnavailable(Channel channel) {
            if(mChannelTuner.moveToAdjacentBrowsableChannel(true)) {
                tune(true);
            }
            else {
                releaseSession(true);
            }
        }

        @Override
        public void onCurrentChannelUpdated(Channel channel) {
            Logger.v(TAG, "onCurrentChannelUpdated: channel=" + channel);

            // Current channel was updated - stop playback
            if(mSession != null) {
                mSession.stopPlayback();
            }

            // Retune current channel
            tune(false);
        }
    };

    @Override
    public void signInGoogle() {
        signInHelper.signInGoogle();
    }

    /**
     * Builds an intent for this app's start_content action carrying the descriptor as JSON and, if
     * present, the selected player. The transport file data is also cached under the descriptor
     * string.
     */
    public Intent makeIntentFromDescriptor(TransportFileDescriptor descriptor, SelectedPlayer player) {
        Intent intent = new Intent("org.ixritra.action.start_content");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(IxriTra.getApplicationId());
        intent.putExtra("org.ixritra.EXTRA_TRANSPORT_DESCRIPTOR", descriptor.toJson());
        if(player != null) {
            intent.putExtra("org.ixritra.EXTRA_SELECTED_PLAYER", player.toJson());
        }

        IxriTra.putTransportFileToCache(
                descriptor.getDescriptorString(),
                descriptor.getTransportFileData()
        );
        return intent;
    }

    @Override
    public void clearCache() {
        getEngine().clearCache();
    }

    @Override
    public String getAuthLogin() {
        return getEngine().getAuthLogin();
    }

    @Override
    public Completable selfUpdateClicked() {
        throw new IllegalStateException("Not implemented");
    }

    @Override
    public Completable checkSelfUpdate() {
        throw new IllegalStateException("Not implemented");
    }

    @Override
    public Observable<MainState> observeMainState() {
        // This app updates no engine app of its own, so its state never changes (server
        // selection watches it).
        return Observable.never();
    }

    @Override
    public void enableRemoteEngine(String host, int port, String token) {
        // as server selection uses a known remote engine
        IxriTra.setSelectedEngineState(new SelectedEngineState(!IxriTra.isBaseApp(), true, new RemoteEngineState(host, port, token)));
    }

    @Override
    public List<AppNotification> getPlayerNotifications() {
        return Collections.emptyList();
    }

    @Override
    public List<AppNotificationSpecificPlayer> getSpecificPlayers() {
        return Collections.emptyList();
    }

    @Override
    public void appNotificationClicked(String where, String id) {
    }

    @Override
    public AppNotification getAppNotification(String id) {
        return null;
    }

    @Override
    public MainActivityContract getMainActivityDelegate() {
        return this;
    }

    @Override
    public void registerNotificationImpression(String where, AppNotification notification) {
    }

    /**
     * Engine service events; only onConnected acts.
     */
    private ServiceClient.Callback mServiceClientCallback = new ServiceClient.Callback() {
        @Override
        public void onStarting() {
        }

        @Override
        public void onUnpacking() {

        }

        @Override
        public void onConnected(IIxriTraEngine service) {
            // Order matters: the API is stored first so callbacks that call withEngineApi again
            // run at once. Then the queue is drained and cleared, subscribers get the API, and
            // content and search providers are requested. Setup is told about content providers
            // only while started.
            Logger.v(TAG, "engine connected");

            mEngineApi = EngineApi.getInstance();
            for (Callback<EngineApi> cb : mEngineApiOnReadyQueue) {
                cb.notifySuccess(mEngineApi);
            }
            mEngineApiOnReadyQueue.clear();

            mEngineApiSubject.onNext(mEngineApi);

            mEngineApi.getContentProviders(CommonPreferences.getCurrentLanguage(MainActivity.this), new Callback<ContentProvidersResponse>() {
                @Override
                public void onSuccess(ContentProvidersResponse result) {
                    mContentProviders = result.providers;
                    if(mStarted) {
                        mSetupPresenter.notifyGotContentProviders();
                    }
                }

                @Override
                public void onError(String err) {
                    Log.e(TAG, "getContentProviders: " + err);
                }
            });

            updateSearchProviders();
        }

        @Override
        public void onDisconnected() {
        }

        @Override
        public void onFailed() {
        }

        @Override
        public void onStopped() {
        }

        @Override
        public void onRestartPlayer() {
        }

        @Override
        public void onEPGUpdated() {
        }

        @Override
        public void onPlaylistUpdated() {
        }

        @Override
        public void onSettingsUpdated() {
        }

        @Override
        public void onAuthUpdated() {
        }
    };

    /**
     * Handles the channel-repeat, premium-check and resume messages on the main thread.
     */
    private static class MainActivityHandler extends WeakHandler<MainActivity>{
        MainActivityHandler(MainActivity referencedObject) {
            super(referencedObject);
        }

        /**
         * Example: a key held for 1000 ms repeats after 200 ms; once held for 4000 ms, after 50
         * ms.
         */
        private long getDelay(long startedAt) {
            return (System.currentTimeMillis() - startedAt > CHANNEL_CHANGE_NORMAL_SPEED_DURATION_MS) ?
                    CHANNEL_CHANGE_DELAY_MS_IN_MAX_SPEED: CHANNEL_CHANGE_DELAY_MS_IN_NORMAL_SPEED;
        }

        @Override
        protected void handleMessage(Message msg, MainActivity activity) {
            switch(msg.what) {
                case MSG_CHANNEL_DOWN_PRESSED: {
                    long startedAt = (Long)msg.obj;
                    // A copy of the message is scheduled before moving, because the handled
                    // message is recycled after this call; the copy keeps the original press time
                    // so the speed-up is measured from the first press. The repeat continues until
                    // finishChannelChangeIfNeeded removes it.
                    sendMessageDelayed(Message.obtain(msg), getDelay(startedAt));
                    activity.moveToAdjacentChannel(true, true);
                    break;
                }
                case MSG_CHANNEL_UP_PRESSED: {
                    long startedAt = (Long)msg.obj;
                    sendMessageDelayed(Message.obtain(msg), getDelay(startedAt));
                    activity.moveToAdjacentChannel(false, true);
                    break;
                }
                case MSG_CHECK_CHANNEL_ACCESS: {
                    // Acts only if the same parsed channel is still playing in the current
                    // session; otherwise the user has moved on and the check is dropped. Without
                    // premium, the need-premium screen is shown and playback stops.
                    Channel channel = (Channel)msg.obj;
                    int premiumNotification = msg.arg1;
                    TvInputService.Session session = activity.getCurrentSession();
                    if(session == null ||
                            !session.isPlaying() ||
                            channel == null ||
                            !channel.isParsed() ||
                            !channel.equals(session.getCurrentChannel())) {
                        break;
                    }

                    if(!activity.checkPremium(premiumNotification)) {
                        session.stopPlayback(false, false, true);
                    }
                    break;
                }
                case MSG_RESUME_TV_IF_NEEDED:
                    // Skipped when the activity was paused after the message was posted; the next
                    // onResumedAndLoaded posts it again.
                    if(activity.isActivityResumed()) {
                        activity.resumeTvIfNeeded();
                    }
                    break;
            }
        }
    }
}
