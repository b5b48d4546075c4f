/*
 * Shows a chooser for incoming content or a playlist. The choices are to play it in the app's own
 * player, in another installed app or on a remote device, or to download, send or share it.
 * onCreate turns intent extras into capability flags (canPlay, canDownload, canSend, canShare) and
 * picks one of three layouts. onResumeConnected builds the menus, and render() draws the current
 * displayMode with the renderer that matches that layout. Row taps go from MyAdapter's click
 * listener into onItemClicked, which either changes displayMode or ends the activity through one
 * of the exit helpers with a result code. The history, favorites and notification modes skip
 * content parsing and show playable items behind premium banners.
 */
package org.ixritra.engine;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.ixritra.engine.acecast.client.IxriTraRemoteDevice;
import org.ixritra.engine.acecast.interfaces.DeviceDiscoveryListener;
import org.ixritra.engine.aliases.App;
import org.ixritra.engine.appnotification.AppNotificationManager;
import org.ixritra.engine.helpers.AutoStreamSelector;
import org.ixritra.engine.helpers.IntentHelper;
import org.ixritra.engine.helpers.M3uPlaylistManager;
import org.ixritra.engine.helpers.M3uPlaylistParser;
import org.ixritra.engine.helpers.PlaylistIntentHelper;
import org.ixritra.engine.helpers.StreamLabels;
import org.ixritra.engine.helpers.TransportDescriptorHandoff;
import org.ixritra.engine.model.M3uPlaylistItem;
import org.ixritra.engine.python.PyRpcModule;
import org.ixritra.engine.util.Util;
import org.ixritra.resolver.Resolver;
import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.SelectedPlayer;
import org.ixritra.sdk.ads.ConsentManager;
import org.ixritra.sdk.appnotifications.AppNotification;
import org.ixritra.sdk.appnotifications.AppNotificationSpecificPlayer;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.api.DescriptorOptions;
import org.ixritra.sdk.controller.api.TransportFileDescriptor;
import org.ixritra.sdk.controller.api.response.MediaFilesResponse;
import org.ixritra.sdk.controller.api.response.MediaStream;
import org.ixritra.sdk.events.AppEvent;
import org.ixritra.sdk.interfaces.IRemoteDevice;
import org.ixritra.sdk.model.FavoriteItem;
import org.ixritra.sdk.model.PlaybackHistoryItem;
import org.ixritra.sdk.preferences.CommonPreferences;
import org.ixritra.sdk.utils.CustomCompositeDisposable;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.sdk.utils.MiscUtils;
import org.ixritra.sdk.utils.ThreadManager;

/**
 * Registered as a DeviceDiscoveryListener in onResumeConnected and unregistered in onPause, so
 * device callbacks arrive only between those two points. View.OnClickListener serves the retry,
 * back and add-device buttons that initViewsCommon wires.
 */
public class ResolverActivity extends PlaybackManagerFragmentActivity implements View.OnClickListener, DeviceDiscoveryListener {
    protected static final boolean VERBOSE = false;
    protected static final String TAG = "AS/Resolver";
    /**
     * Read into mNotificationType. It changes banner text only when EXTRA_MODE is
     * MODE_NOTIFICATION; in the other modes setupPremiumBanners ignores it.
     */
    public static final String EXTRA_NOTIFICATION_TYPE = "notification_type";

    /**
     * Any of the three MODE_* values puts the activity into notification mode (see
     * isNotificationMode). A missing or unknown value runs the normal resolve flow that reads
     * descriptor and playlist extras.
     */
    public static final String EXTRA_MODE = "mode";
    /**
     * Defaults to true. When true, exitStartIntent hands the built intent back to the caller with
     * result code 4 instead of starting it here.
     */
    public static final String EXTRA_RETURN_INTENT = "return_intent";
    public static final String MODE_HISTORY = "history";
    public static final String MODE_FAVORITES = "favorites";
    public static final String MODE_NOTIFICATION = "notification";
    /**
     * Compared in setupPremiumBanners. NOTIFICATION_PREMIUM_REQUIRED is not tested there, so it
     * gets the generic premium text in the final else branch.
     */
    public static final String NOTIFICATION_PREMIUM_REQUIRED = "premium_required";
    public static final String NOTIFICATION_MOD_DETECTED = "mod_detected";
    public static final String NOTIFICATION_EXTERNAL_PLAYER= "external_player";

    /**
     * Delay in milliseconds for mFinishDiscoveryTask, posted by startDiscoveryIfNeeded. When it
     * fires, the progress bar is replaced by the retry button.
     */
    protected static final int REMOTE_DEVICE_DISCOVERY_TIMEOUT = 30000; // 30s

    /**
     * Tags stored on button items by ResolveItem.createButton and matched in onItemClicked's type
     * 4 branch. The open-in-app tag is matched earlier by its literal string, so its value must
     * stay "open_in_ixritra".
     */
    protected static final String BUTTON_TAG_OPEN_IN_IXRITRA = "open_in_ixritra";
    protected static final String BUTTON_TAG_REMOTE_DEVICE_PLAY = "remote_device_play";
    protected static final String BUTTON_TAG_REMOTE_DEVICE_SEND = "remote_device_send";
    protected static final String BUTTON_TAG_LOCAL_PLAYERS = "local_players";
    protected static final String BUTTON_TAG_SHARE = "share";
    protected static final String BUTTON_TAG_MENU_ACECAST = "menu_acecast";
    protected static final String BUTTON_TAG_ACECAST_ABOUT = "about_acecast";
    protected static final String BUTTON_TAG_ACECAST_TROUBLESHOOT = "acecast_troubleshoot";
    protected static final String BUTTON_TAG_ACECAST_MANUAL_CONNECT = "acecast_manual_connect";
    protected static final String BUTTON_TAG_PLAYER_SETTINGS = "player_settings";
    protected static final String BUTTON_TAG_DOWNLOAD = "download";
    protected static final String BUTTON_TAG_DOWNLOAD_TORRENT = "download_torrent";
    protected static final String BUTTON_TAG_DOWNLOAD_DIRECT = "download_direct";
    protected static final String BUTTON_TAG_DOWNLOAD_STREAM = "download_stream";

    private static final boolean SEND_FILES_ENABLED = false;
    private static final boolean SHOW_TEST_BUTTONS = false;

    private Button mTestButtonHome;
    private Button mTestButtonPremium;
    private Button mTestButtonAccount;
    /**
     * Set only through setDiscoveryInProgress, which also refreshes the status views.
     * onConfigurationChanged carries it across a layout swap so the progress bar survives
     * rotation.
     */
    protected boolean mDiscoveryInProgress = false;
    /**
     * Created in onCreate and used for the discovery timeout. onStop clears every pending
     * callback, so a timeout posted before the stop never runs afterwards.
     */
    protected Handler mHandler;
    /**
     * Comes from the handoff token or, failing that, from the JSON extra. It stays null when
     * neither yields a value. It drives the download, send and share items and is returned to the
     * caller in exitPlayerSelected.
     */
    protected TransportFileDescriptor mDescriptor;
    protected String mInfohash;
    private String mMime;
    private String mTransportType;
    private String mOutputFormat;
    /**
     * Required int extra for content and set to -1 for playlists. Only the value 1 selects the
     * live output format and makes external players premium-only.
     */
    protected int mIsLive;

    /**
     * Changed only through setDisplayMode, except in onConfigurationChanged, which restores it
     * directly. prevDisplayMode records the screen left behind so goBack can return from the
     * AceCast menu to the device list that opened it.
     */
    private DisplayMode displayMode = DisplayMode.MAIN_MENU;
    private DisplayMode prevDisplayMode = null;
    /**
     * Starts true. For direct descriptors it is recomputed from the MIME type, so non-audio/video
     * direct content loses every play option in initMainMenu.
     */
    private boolean canPlay = true;
    /**
     * Cleared for direct local files. It then keeps AceCast devices out of the play list and stops
     * updateStatus from adding the AceCast helper button.
     */
    private boolean canPlayAceCast = true;
    private boolean mUseDarkIcons = false;
    /**
     * True only if the caller allows downloading, a descriptor exists, the descriptor reports it
     * can download, and the device is not a TV.
     */
    private boolean canDownload = false;
    private boolean canSend = false;
    private boolean canShare = true;
    private boolean showPlayerSettings = true;
    /**
     * True for live content (mIsLive == 1) or any playlist. It adds "for free"/"for premium users"
     * subtitles and the "(Free)" suffix on the AceCast button.
     */
    private boolean externalPlayerRequirePremium = false;
    /**
     * True for playlists; otherwise taken from an extra that defaults to false. addSpecificPlayer
     * drops players whose intents must be proxied when this is false.
     */
    private boolean canProxyIntent;
    private boolean mReturnIntent = true;
    /**
     * Defaults to true. When false, the TV playlist path only notifies the remote controller and
     * closes, without starting a player.
     */
    private boolean mOpenPlaylistInInternalPlayer = false;
    /**
     * When true, the premium banner asks only for sign-in and hides the buy button.
     */
    private boolean mFromAcecast = false;
    /**
     * On TV it picks the back-button label and decides whether goBackOrHome goes back or goes home
     * from the main menu.
     */
    private boolean mFromMainActivity = false;

    /**
     * View fields are set by initViewsCommon and the per-form-factor init methods after each
     * setContentView. findViewById gives null where the current layout lacks an id, which is why
     * many uses check for null.
     */
    protected View mainMenuContainer;

    protected View premiumBannerContainerMain;
    protected View premiumBannerContainerLocalPlayers;
    protected View premiumBannerContainerRemoteDevices;
    protected View localPlayersContainer;
    protected View playableItemsContainer;
    protected ListView playableItemsList;
    protected View remoteDeviceListContainer;
    protected View downloadableStreamsContainer;
    protected ListView downloadableStreamsList;

    protected View aceCastMenuContainer;
    protected ListView aceCastMenuList;

    protected ListView mainMenuList;
    protected ListView localPlayersList;
    protected ListView remoteDeviceList;

    // tv
    private View openPlaylistContainer;
    /**
     * Filled only by initViewsTv and read by renderTv and the TV branch of initMainMenu.
     */
    private View openContentContainer;
    private View openContentAllPlayers;
    private View openContentFreePlayers;
    private View openContentPremiumPlayers;
    private View openContentOtherOptions;
    private View openContentOtherPlayers;
    protected ListView mainMenuListAll;
    protected ListView mainMenuListFree;
    protected ListView mainMenuListPremium;
    protected ListView mainMenuListOther;
    protected ListView mainMenuListPlaylist;
    private View topButtonClose;
    private View topButtonBack;
    private TextView topButtonBackLabel;
    // end of tv

    protected TextView mainTitle;
    protected TextView mainSubtitle;

    protected ProgressBar mProgressBar;
    protected TextView mStatusText;
    protected Button mButtonRetry;
    protected Button mButtonBack;
    protected Button mButtonAddDevice;
    private ImageButton buttonBackPortrait;
    private ImageButton buttonClosePortrait;

    /**
     * remoteDeviceAdapter is created in onCreate and kept across layout swaps. The main menu
     * adapters are rebuilt by initMainMenu; on TV, mainMenuAdapter holds the combined free,
     * premium and other groups.
     */
    private MyAdapter remoteDeviceAdapter;
    private MyAdapter mainMenuAdapter;
    private MyAdapter mainMenuAdapterFree;
    private MyAdapter mainMenuAdapterPremium;
    private MyAdapter mainMenuAdapterOther;
    private MyAdapter localPlayersAdapter;
    private MyAdapter playableItemsAdapter;

    /**
     * Non-null means playlist mode. isPlaylist() is the only test for it, and it turns off content
     * parsing paths and changes premium gating throughout.
     */
    private String mPlaylistUri;
    /**
     * Passed back unchanged in the result intent of exitPlayerSelected, so the caller receives its
     * own parameters with the chosen player.
     */
    private Bundle extraParams;
    /**
     * Bit 1 makes onResumeConnected jump straight to remote device selection on non-TV devices
     * when playback is possible.
     */
    private int intentFlags;
    /**
     * Holds the file-list request. onDestroy disposes it so a late response does not touch a
     * destroyed activity.
     */
    private CustomCompositeDisposable disposables;
    private AppNotificationManager appNotificationManager;
    /**
     * Built by initStreamsList (synchronously) or initFileList (asynchronously). When it has
     * exactly one entry, that entry replaces the generic download button in the main menu.
     */
    protected List<ResolveItem> mDownloadableItems;
    /**
     * Compared in onConfigurationChanged so views are re-inflated only when the chosen layout
     * actually changes.
     */
    private int mCurrentLayoutResource = 0;
    private String mMode = null;
    private String mNotificationType = null;

    /**
     * For playlists this is true only on TV. It is forced off in the base app, after both branches
     * have set it.
     */
    private boolean mShowIxriTraPlayer;
    private boolean mShowRemoteDevices;

    /**
     * True for history, favorites or notification mode. In that mode onCreate skips content
     * extras, onResumeConnected builds no menus, and goBack closes right away.
     */
    private boolean isNotificationMode() {
        return MODE_HISTORY.equals(mMode) || MODE_FAVORITES.equals(mMode) || MODE_NOTIFICATION.equals(mMode);
    }

    /**
     * Decides whether the playable-items container shows in notification mode; a missing or empty
     * adapter hides it.
     */
    private boolean hasPlayableItems() {
        return playableItemsAdapter != null && playableItemsAdapter.getCount() > 0;
    }
    private boolean mIsLandscape = false;
    /**
     * Treats the screen as landscape when the configuration says so or when the width in dp
     * exceeds the height. For example, 800x400 dp counts as landscape even if the orientation
     * field reports otherwise. A zero dimension skips the size test, and TV always uses its own
     * layout.
     */
    private void updateOrientation(Configuration newConfig) {
        if(IxriTra.isAndroidTv()) {
            // TV has its own layout
            mIsLandscape = false;
        }
        else {
            mIsLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
                    (newConfig.screenWidthDp > 0 && newConfig.screenHeightDp > 0 &&
                            newConfig.screenWidthDp > newConfig.screenHeightDp);
        }
    }

    private boolean isLandscapeOrientation() {
        return mIsLandscape;
    }

    /**
     * Builds greyed-out rows from playback history or favorites. MODE_NOTIFICATION matches neither
     * branch and yields an empty list, which hides the container. A failure while reading is
     * logged, and whatever was collected so far is still shown.
     */
    private void initPlayableItems() {
        List<ResolveItem> items = new ArrayList<>();
        try {
            if(MODE_HISTORY.equals(mMode)) {
                List<PlaybackHistoryItem> all = IxriTra.getPlaybackHistoryManager().getAll().getItems();
                for(PlaybackHistoryItem i: all) {
                    ResolveItem item = ResolveItem.createButton(this, "playable_item", null, i.getTitle(), null);

                    String uri = i.getUri();
                    // Only http(s) URIs are shown as a subtitle. Any other scheme or a null URI
                    // leaves the row with just its title.
                    if(uri != null && (uri.startsWith("http://") || uri.startsWith("https://"))) {
                        item.setSubtitle(uri);
                    }
                    else {
                        item.setSubtitle(null);
                    }

                    items.add(item);
                }
            }
            else if(MODE_FAVORITES.equals(mMode)) {
                List<FavoriteItem> all = IxriTra.getFavoritesManager().getAll().getItems();
                for(FavoriteItem i: all) {
                    ResolveItem item = ResolveItem.createButton(this, "playable_item", null, i.getTitle(), null);

                    String uri = i.getUri();
                    if(uri != null && (uri.startsWith("http://") || uri.startsWith("https://"))) {
                        item.setSubtitle(uri);
                    }
                    else {
                        item.setSubtitle(null);
                    }

                    items.add(item);
                }
            }
        }
        catch(Throwable e) {
            Logger.e(TAG, "initPlayableItems: error: " + e.getMessage(), e);
        }
        // The true argument disables the rows: getView greys them and the click listener ignores
        // taps, so these items are shown but cannot be chosen here.
        playableItemsAdapter = new MyAdapter(items, true);
        if(playableItemsList != null) {
            playableItemsList.setAdapter(playableItemsAdapter);
        }
    }

    /**
     * TV is checked before orientation, so a TV always gets its own layout. Otherwise
     * mIsLandscape, set by updateOrientation, picks landscape or the portrait sheet.
     */
    @LayoutRes
    private int getLayoutResource() {
        if(IxriTra.isAndroidTv()) {
            return R.layout.resolver_activity_tv_new;
        }

        if(isLandscapeOrientation()) {
            return R.layout.resolver_activity_landscape;
        }

        return R.layout.resolver_activity_new;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an activated engine the activity exits with result code 2 before any field is
        // set up.
        if (!IxriTra.isEngineActivated()) {
            Logger.e(TAG, "Cannot open resolver in base app");
            exitCloseCaller();
            return;
        }

        Logger.v(TAG, "zzz:onCreate: hash=" + this.hashCode() + " task=" + getTaskId());

        appNotificationManager = IxriTraEngineBaseApplication.getInstance().getAppNotificationManager();
        disposables = new CustomCompositeDisposable(TAG);
        mHandler = new Handler();

        Intent intent = getIntent();

        // Orientation must be known before the layout is chosen, because getLayoutResource reads
        // mIsLandscape.
        updateOrientation(getResources().getConfiguration());

        mCurrentLayoutResource = getLayoutResource();
        setContentView(mCurrentLayoutResource);
        // Common views are looked up before the form-factor views, because the TV init wires click
        // forwarding on localPlayersList, which initViewsCommon fetches.
        initViewsCommon();

        if(IxriTra.isAndroidTv()) {
            initViewsTv();
        }
        else if(isLandscapeOrientation()) {
            initViewsLandscape();
            initEdgeToEdge();
        }
        else {
            initViewsSmartphone();
            initEdgeToEdge();
        }

        mMode = intent.getStringExtra(EXTRA_MODE);
        mNotificationType = intent.getStringExtra(EXTRA_NOTIFICATION_TYPE);
        mReturnIntent = intent.getBooleanExtra(EXTRA_RETURN_INTENT, true);

        // Created here because updateStatus, the discovery callbacks and initRemoteDeviceList all
        // dereference remoteDeviceAdapter.
        if (remoteDeviceList != null) {
            remoteDeviceAdapter = new MyAdapter();
            remoteDeviceList.setAdapter(remoteDeviceAdapter);
        }

        // Notification mode sets up window, background and banners, then shows the playable items.
        // It uses MAIN_MENU on TV, since renderTv supports only MAIN_MENU and LOCAL_PLAYERS, and
        // LOCAL_PLAYERS elsewhere, where the local-players banner and playable list appear.
        if (isNotificationMode()) {
            setupLayout();
            setupBackground();
            setupPremiumBanners();

            // Premium users are closed without a result being set here.
            if(getHasPremium()) {
                Logger.e(TAG, "history/favorites mode opened for premium user: this should not happen");
                finish();
                return;
            }

            setDisplayMode(IxriTra.isAndroidTv() ? DisplayMode.MAIN_MENU : DisplayMode.LOCAL_PLAYERS);
            initPlayableItems();
            render();
            return;
        }

        boolean allowDownloading = intent.getBooleanExtra("org.ixritra.EXTRA_ALLOW_DOWNLOADING", true);
        mPlaylistUri = intent.getStringExtra("org.ixritra.EXTRA_PLAYLIST_URI");
        mOpenPlaylistInInternalPlayer = intent.getBooleanExtra("open_playlist_in_internal_player", true);
        mFromAcecast = intent.getBooleanExtra("from_acecast", false);
        mFromMainActivity = intent.getBooleanExtra("from_main_activity", false);

        // For playlists, sharing is off, the internal player item appears only on TV, remote
        // devices are offered, and intent proxying is allowed. mIsLive -1 later selects the VOD
        // output format, because only 1 counts as live.
        if(mPlaylistUri != null) {
            // playlist
            canShare = false;
            mShowIxriTraPlayer = IxriTra.isAndroidTv();
            mShowRemoteDevices = true;
            mIsLive = -1;
            canProxyIntent = true;
        }
        else {
            // get required extras
            mInfohash = intent.getStringExtra("org.ixritra.EXTRA_INFOHASH");
            mMime = MiscUtils.getRequiredStringExtra(intent, "org.ixritra.EXTRA_MIME");
            mTransportType = intent.getStringExtra("org.ixritra.EXTRA_TRANSPORT_TYPE");

            mShowIxriTraPlayer = intent.getBooleanExtra("org.ixritra.EXTRA_SHOW_IXRITRA_PLAYER", true);
            mShowRemoteDevices = intent.getBooleanExtra("org.ixritra.EXTRA_SHOW_REMOTE_DEVICES", true);

            mIsLive = MiscUtils.getRequiredIntExtra(intent, "org.ixritra.EXTRA_IS_LIVE");
            intentFlags = intent.getIntExtra("org.ixritra.EXTRA_FLAGS", 0);

            canProxyIntent = intent.getBooleanExtra("org.ixritra.EXTRA_CAN_PROXY_INTENT", false);
        }

        // The base-app override runs after both branches, so it wins over the extra and over the
        // playlist default.
        if(IxriTra.isBaseApp()) {
            Logger.v(TAG, "Force hiding internal player in base app");
            mShowIxriTraPlayer = false;
        }

        if(IxriTra.isAndroidTv()) {
            canShare = false;
        }

        setupLayout();
        setupBackground();
        setupPremiumBanners();

        extraParams = intent.getBundleExtra("org.ixritra.EXTRA_PARAMS");

        // A descriptor handed over by token takes precedence. The JSON extra is parsed only when
        // the token yields null.
        TransportFileDescriptor parsedDescriptor =
                TransportDescriptorHandoff.INSTANCE.pop(intent.getStringExtra("org.ixritra.EXTRA_TRANSPORT_DESCRIPTOR_TOKEN"));
        if(parsedDescriptor != null) {
            mDescriptor = parsedDescriptor;
        }
        else if(intent.hasExtra("org.ixritra.EXTRA_TRANSPORT_DESCRIPTOR")) {
            mDescriptor = TransportFileDescriptor.fromJson(intent.getStringExtra("org.ixritra.EXTRA_TRANSPORT_DESCRIPTOR"));
        }

        if(mDescriptor != null) {
            canDownload = allowDownloading && mDescriptor.canDownload()
                    && !IxriTra.isAndroidTv();

            // Direct local files cannot be shared, sent or played on AceCast. Remote direct links
            // of transport type "direct_content" cannot be sent. The MIME type then decides
            // canPlay, so "image/png" gives false while "video/mp4" gives true.
            if(mDescriptor.isDirect()) {
                if(mDescriptor.isLocalFile()) {
                    canShare = false;
                    canSend = false;
                    if(canPlay) {
                        canPlayAceCast = false;
                    }
                }
                else {
                    if(Objects.equals(mDescriptor.getTransportType(), "direct_content")) {
                        canSend = false;
                    }
                }

                if(mMime != null) {
                    canPlay = mMime.startsWith("video/") || mMime.startsWith("audio/");
                }
            }

            // Torrents list their files through an asynchronous engine request. Other descriptors
            // list their downloadable streams right away.
            if(canDownload) {
                if(mDescriptor.isTorrent()) {
                    initFileList();
                }
                else {
                    initStreamsList();
                }
            }
        }

        // Both live content and playlists make external players premium-only. This flag feeds the
        // subtitles in initMainMenu and the free labels on remote devices.
        externalPlayerRequirePremium = mIsLive == 1 || mPlaylistUri != null;

        if(mIsLive == 1) {
            mOutputFormat = CommonPreferences.getLiveOutputFormat(this);
        }
        else {
            mOutputFormat = CommonPreferences.getVodOutputFormat(this);
        }

        Log.v(TAG, "onCreate: mime=" + mMime
                + " transportType=" + mTransportType
                + " format=" + mOutputFormat
                + " isLive=" + mIsLive
                + " canPlay=" + canPlay
                + " canDownload=" + canDownload
                + " canSend=" + canSend
                + " canShare=" + canShare
                + " streams=" + (mDescriptor != null ? mDescriptor.getDownloadableStreams().size() : -1)
                + " descriptor=" + mDescriptor
                + " flags=" + intentFlags
                + " eprp=" + externalPlayerRequirePremium
        );

        // Consent handling starts here only when the Resolver asks for it at start.
        if (Resolver.getInstance(this).shouldRequestGDPRConsentOnStart()) {
            initAds();
        }

        // A premium playlist with a preselected player may already leave the activity here.
        // render() still runs, but menus are built later in onResumeConnected.
        checkSelectedPlayer();
        render();
    }

    @Override
    protected void applyTheme() {
        if (mPlaybackManager == null || mPlaybackManager.isBlackThemeEnabled()) {
            setTheme(R.style.Theme_IxriTra_Dialog_Dark);
            mUseDarkIcons = false;
        } else {
            setTheme(R.style.Theme_IxriTra_Dialog_Light);
            mUseDarkIcons = true;
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateOrientation(newConfig);
        int newLayoutResource = getLayoutResource();
        if (newLayoutResource != mCurrentLayoutResource) {
            Logger.v(TAG, "onConfigurationChanged: layout changed from " +
                    mCurrentLayoutResource + " to " + newLayoutResource);

            // On TV the layout resource never changes, so this rebuild runs only on phones and
            // tablets. It resets the screen to LOCAL_PLAYERS, where the playable items and banner
            // are shown.
            if (isNotificationMode()) {
                mCurrentLayoutResource = newLayoutResource;
                setContentView(newLayoutResource);
                initViewsCommon();

                if (IxriTra.isAndroidTv()) {
                    initViewsTv();
                } else if (isLandscapeOrientation()) {
                    initViewsLandscape();
                    initEdgeToEdge();
                } else {
                    initViewsSmartphone();
                    initEdgeToEdge();
                }

                setupLayout();
                setupBackground();
                setupPremiumBanners();

                initPlayableItems();
                setDisplayMode(DisplayMode.LOCAL_PLAYERS);
                render();
                return;
            }

            // save state
            DisplayMode prevDisplayMode = displayMode;
            MyAdapter prevMainMenuAdapter = mainMenuAdapter;
            MyAdapter prevMainMenuAdapterFree = mainMenuAdapterFree;
            MyAdapter prevMainMenuAdapterPremium = mainMenuAdapterPremium;
            MyAdapter prevMainMenuAdapterOther = mainMenuAdapterOther;
            MyAdapter prevRemoteDeviceAdapter = remoteDeviceAdapter;
            MyAdapter prevLocalPlayersAdapter = localPlayersAdapter;

            List<ResolveItem> prevDownloadableItems = mDownloadableItems;

            boolean prevDiscoveryInProgress = mDiscoveryInProgress;

            // apply changes
            mCurrentLayoutResource = newLayoutResource;
            setContentView(newLayoutResource);
            initViewsCommon();

            if(IxriTra.isAndroidTv()) {
                initViewsTv();
            }
            else if(isLandscapeOrientation()) {
                initViewsLandscape();
                initEdgeToEdge();
            }
            else {
                initViewsSmartphone();
                initEdgeToEdge();
            }

            // restore state
            if (prevRemoteDeviceAdapter != null) {
                remoteDeviceAdapter = prevRemoteDeviceAdapter;
                remoteDeviceList.setAdapter(remoteDeviceAdapter);
            }
            else if(prevDisplayMode == DisplayMode.REMOTE_DEVICE_PLAY ||
                    prevDisplayMode == DisplayMode.REMOTE_DEVICE_SEND) {
                initRemoteDeviceList(prevDisplayMode);
            }

            if (prevLocalPlayersAdapter != null) {
                localPlayersAdapter = prevLocalPlayersAdapter;
                localPlayersList.setAdapter(localPlayersAdapter);
            }
            else if(prevDisplayMode == DisplayMode.LOCAL_PLAYERS) {
                initLocalPlayers();
            }

            if (prevMainMenuAdapter != null) {
                mainMenuAdapter = prevMainMenuAdapter;
                mainMenuAdapterFree = prevMainMenuAdapterFree;
                mainMenuAdapterPremium = prevMainMenuAdapterPremium;
                mainMenuAdapterOther = prevMainMenuAdapterOther;

                if(IxriTra.isAndroidTv()) {
                    if (mainMenuListPlaylist != null) {
                        mainMenuListPlaylist.setAdapter(mainMenuAdapter);
                    }
                    if (mainMenuListAll != null) {
                        mainMenuListAll.setAdapter(mainMenuAdapter);
                    }
                    if (mainMenuListFree != null && mainMenuAdapterFree != null) {
                        mainMenuListFree.setAdapter(mainMenuAdapterFree);
                    }
                    if (mainMenuListPremium != null && mainMenuAdapterPremium != null) {
                        mainMenuListPremium.setAdapter(mainMenuAdapterPremium);
                    }
                    if (mainMenuListOther != null && mainMenuAdapterOther != null) {
                        mainMenuListOther.setAdapter(mainMenuAdapterOther);
                    }
                } else {
                    if (mainMenuList != null) {
                        mainMenuList.setAdapter(mainMenuAdapter);
                    }
                }
            }
            else if(prevDisplayMode == DisplayMode.MAIN_MENU) {
                initMainMenu();
            }

            // A new adapter is wrapped around the same list, so the stream or file rows survive
            // without a new engine request.
            if (prevDownloadableItems != null) {
                mDownloadableItems = prevDownloadableItems;
                if (downloadableStreamsList != null) {
                    downloadableStreamsList.setAdapter(new MyAdapter(mDownloadableItems));
                }
            }

            // The AceCast menu adapter is not saved, so it is rebuilt for the new layout.
            if(!IxriTra.isAndroidTv()) {
                initAceCastMenu();
            }

            // Only the indicator is restored; the timeout already posted on mHandler keeps running
            // and will still clear it.
            if(prevDiscoveryInProgress && (prevDisplayMode == DisplayMode.REMOTE_DEVICE_PLAY ||
                    prevDisplayMode == DisplayMode.REMOTE_DEVICE_SEND)) {
                setDiscoveryInProgress(true);
            }

            // Set directly rather than through setDisplayMode, so prevDisplayMode stays as it was.
            // For a device screen the list is then cleared and refilled from the playback manager.
            displayMode = prevDisplayMode;
            if(displayMode == DisplayMode.REMOTE_DEVICE_PLAY ||
                    displayMode == DisplayMode.REMOTE_DEVICE_SEND) {
                initRemoteDeviceList(displayMode);
            }

            setupLayout();
            setupBackground();
            setupPremiumBanners();

            render();
        }
    }

    @Override
    public void onBackPressed() {
        if (!goBack()) {
            super.onBackPressed();
        }
    }

    /**
     * @return true if back press is handled inside activity
     */
    private boolean goBack() {
        if (isNotificationMode()) {
            exitCloseCaller();
            return true;
        }

        if(displayMode == DisplayMode.ACECAST_MENU) {
            if(prevDisplayMode != null) {
                showRemoteDevices(prevDisplayMode);
            }
            else {
                showMainMenu();
            }
        }
        else if(displayMode != DisplayMode.MAIN_MENU) {
            showMainMenu();
        }
        else {
            exitCloseCaller();
        }
        return true;
    }

    /**
     * Each downloadable stream becomes a download button. Only the stream name is stored in its
     * bundle, and findStreamByName resolves it again on click.
     */
    private void initStreamsList() {
        mDownloadableItems = new ArrayList<>();

        if(mDescriptor == null) {
            Logger.e(TAG, "initStreamsList: missing descriptor");
        }
        else {
            for(MediaStream stream: mDescriptor.getDownloadableStreams()) {
                Bundle v = new Bundle();
                v.putString("streamName", stream.name);

                mDownloadableItems.add(ResolveItem.createButton(
                        this,
                        BUTTON_TAG_DOWNLOAD_STREAM,
                        v,
                        StreamLabels.buildFriendlyLabel(stream, true, false),
                        ResourcesCompat.getDrawable(getResources(), android.R.drawable.stat_sys_download, getTheme())
                ));
            }
        }

        downloadableStreamsList.setAdapter(new MyAdapter(mDownloadableItems));
    }

    /**
     * Searches every stream of the descriptor, not just the downloadable ones, and returns the
     * first with an equal name; a null name or descriptor gives null.
     */
    @Nullable
    private MediaStream findStreamByName(@Nullable String name) {
        if(mDescriptor == null || name == null) {
            return null;
        }

        for(MediaStream stream: mDescriptor.getStreams()) {
            if(name.equals(stream.name)) {
                return stream;
            }
        }

        return null;
    }

    /**
     * Candidates are non-live streams with audio and no video. Those whose container fits the
     * video are preferred, and the language choice is left to AutoStreamSelector with the app
     * language. For example, a webm video with m4a and ogg audio tries only the ogg stream; with
     * no fitting container, every candidate is passed.
     */
    @Nullable
    private MediaStream pickBestAudioForVideo(@NonNull MediaStream video) {
        if (mDescriptor == null) {
            return null;
        }

        String videoExt = video.getExt();
        String appLang = IxriTra.getCurrentLanguage();
        List<MediaStream> audioCandidates = new ArrayList<>();
        List<MediaStream> matchingAudioCandidates = new ArrayList<>();

        for (MediaStream stream : mDescriptor.getStreams()) {
            if (stream.isLive != 0 || stream.hasVideo() || !stream.hasAudio()) {
                continue;
            }

            audioCandidates.add(stream);
            String audioExt = stream.getExt();
            if (videoExt != null && audioExt != null && audioContainerMatches(videoExt, audioExt)) {
                matchingAudioCandidates.add(stream);
            }
        }

        if (!matchingAudioCandidates.isEmpty()) {
            return AutoStreamSelector.pickAudioWithLanguageCascade(matchingAudioCandidates, appLang);
        }

        return AutoStreamSelector.pickAudioWithLanguageCascade(audioCandidates, appLang);
    }

    /**
     * Used when a stream has no suggested name. For example, an audio stream without an extension
     * gives "audio_" plus a random number below 1000000 plus ".m4a". A video with ext "MP4" gives
     * a "video_" prefix and ".mp4". The random part can repeat.
     */
    @NonNull
    private static String fallbackDownloadFilename(@NonNull MediaStream stream) {
        boolean isAudio = "audio".equals(stream.type);
        String ext = stream.getExt();
        if (ext == null) {
            ext = isAudio ? "m4a" : "mp4";
        } else {
            ext = ext.toLowerCase();
        }
        return (isAudio ? "audio_" : "video_") + new Random().nextInt(1000000) + "." + ext;
    }

    /**
     * Compares lowercased extensions. mp4/m4v video accepts mp4 or m4a audio; webm accepts webm,
     * oga or ogg; anything else needs an exact match, so "MKV" and "mkv" match but "mkv" and "m4a"
     * do not.
     */
    private static boolean audioContainerMatches(String videoExt, String audioExt) {
        String a = videoExt.toLowerCase();
        String b = audioExt.toLowerCase();
        if (a.equals("mp4") || a.equals("m4v")) {
            return b.equals("mp4") || b.equals("m4a");
        }
        if (a.equals("webm")) {
            return b.equals("webm") || b.equals("oga") || b.equals("ogg");
        }
        return a.equals(b);
    }

    /**
     * Asks the engine for the torrent's files and makes one download button per file with its
     * index and filename. A response without files still installs an empty adapter, while a
     * failure is only logged. The single-file case is pushed into the main menu through
     * updateDownloadButton.
     */
    private void initFileList() {
        if(mDescriptor != null) {
            disposables.add(EngineApi.getInstance().getMediaFilesRx(mDescriptor)
                .subscribe(response -> {
                    mDownloadableItems = new ArrayList<>();
                    if(response.files != null) {
                        for(MediaFilesResponse.MediaFile file: response.files) {
                            Bundle v = new Bundle();
                            v.putInt("index", file.index);
                            v.putString("name", file.filename);

                            mDownloadableItems.add(ResolveItem.createButton(
                                    this,
                                    BUTTON_TAG_DOWNLOAD_TORRENT,
                                    v,
                                    file.filename,
                                    ResourcesCompat.getDrawable(getResources(), android.R.drawable.stat_sys_download, getTheme())
                            ));
                        }

                        updateDownloadButton();
                    }
                    downloadableStreamsList.setAdapter(new MyAdapter(mDownloadableItems));
                }, e -> {
                    Logger.e(TAG, "Failed to get file list: " + e.getMessage());
                })
            );
        }
    }

    /**
     * Builds three groups, free, premium and other, and concatenates them in that order. On TV
     * each group also gets its own adapter and list. An empty result shows a toast and closes with
     * result 2. Subtitles depend on whether the user has premium.
     */
    private void initMainMenu() {
        List<ResolveItem> freeItems = new ArrayList<>();
        List<ResolveItem> premiumItems = new ArrayList<>();
        List<ResolveItem> otherItems = new ArrayList<>();

        if(canPlay) {
            if(mShowIxriTraPlayer) {
                ResolveItem ourPlayer = ResolveItem.getOurPlayer(this, null);
                // Marks the internal player as free when external players need premium for
                // non-playlist content, e.g. a live stream opened by a user without premium.
                if(!getHasPremium() && !isPlaylist() && externalPlayerRequirePremium) {
                    ourPlayer.setSubtitle(getString(R.string.for_free));
                }
                freeItems.add(ourPlayer);
            }

            if(isPlaylist() && !IxriTra.isAndroidTv()) {
                String title = getString(R.string.open_in_ixritra);
                Drawable icon = null;
                try {
                    icon = ResourcesCompat.getDrawable(
                            getResources(),
                            R.drawable.baseline_play_arrow_24,
                            getTheme()
                    );
                }
                catch(Exception e) {
                    Logger.v(TAG, "initLocalPlayers: could not load icon: " + e.getMessage());
                }
                freeItems.add(ResolveItem.createButton(this, BUTTON_TAG_OPEN_IN_IXRITRA, null, title, icon));
            }

            // Promoted player notifications appear only for single content. Premium ones go into
            // the premium group, others into the free group, and an impression is recorded for
            // each one listed.
            if (!isPlaylist()) {
                List<AppNotification> playerNotifications = IxriTraEngineBaseApplication.getInstance().getAppNotificationManager().getPlayerNotifications();
                for (AppNotification notification : playerNotifications) {
                    ResolveItem item = ResolveItem.fromAppNotification(this, notification);
                    if (notification.getRequiresPremium()) {
                        if(!getHasPremium()) {
                            item.setSubtitle(getString(R.string.for_premium_users));
                        }
                        premiumItems.add(item);
                    }
                    else {
                        if(!getHasPremium()) {
                            item.setSubtitle(getString(R.string.for_free));
                        }
                        freeItems.add(item);
                    }

                    // register impression
                    appNotificationManager.registerNotificationImpression("resolver", notification);
                }
            }

            if(IxriTra.isAndroidTv()) {
                for (AppNotificationSpecificPlayer specificPlayer : IxriTraEngineBaseApplication.getInstance().getAppNotificationManager().getSpecificPlayers()) {
                    if(specificPlayer.getRequiresPremium()) {
                        addSpecificPlayer(premiumItems, specificPlayer.getPackageId(), null, specificPlayer.getRequiresPremium());
                    }
                    else {
                        addSpecificPlayer(freeItems, specificPlayer.getPackageId(), null, specificPlayer.getRequiresPremium());
                    }
                }
            }

            // The "other players" button always joins the premium group. Its subtitle warns
            // non-premium users for playlists (except on TV) and for premium-only content.
            ResolveItem localPlayersItem = ResolveItem.createButton(
                    this,
                    BUTTON_TAG_LOCAL_PLAYERS,
                    null,
                    getString(R.string.other_players),
                    ResourcesCompat.getDrawable(getResources(), R.drawable.ic_personal_video_white_24dp, getTheme())
            );

            if(!getHasPremium()) {
                if(isPlaylist()) {
                    if(!IxriTra.isAndroidTv()) {
                        localPlayersItem.setSubtitle(getString(R.string.for_premium_users));
                    }
                }
                else if (externalPlayerRequirePremium) {
                    localPlayersItem.setSubtitle(getString(R.string.for_premium_users));
                }
            }

            premiumItems.add(localPlayersItem);
        }

        // The remote play entry needs playback, the remote-device option, a network connection and
        // a non-TV UI.
        if(canPlay && mShowRemoteDevices && MiscUtils.isNetworkConnected(this) && !IxriTraEngineBaseApplication.showTvUi()) {
            ResolveItem sendToRemoteDeviceItem = ResolveItem.createButton(
                    this,
                    BUTTON_TAG_REMOTE_DEVICE_PLAY,
                    null,
                    getString(R.string.device_discovery_play_on_remote_device),
                    ResourcesCompat.getDrawable(getResources(), R.drawable.acecast_24dp, getTheme())
            );
            if(isPlaylist()) {
                if(!getHasPremium()) {
                    sendToRemoteDeviceItem.setSubtitle(getString(R.string.for_premium_users));
                }
            }
            premiumItems.add(sendToRemoteDeviceItem);
        }

        if(canSend) {
            otherItems.add(ResolveItem.createButton(
                    this,
                    BUTTON_TAG_REMOTE_DEVICE_SEND,
                    null,
                    getString(R.string.device_discovery_send_to_remote_device),
                    ResourcesCompat.getDrawable(getResources(), R.drawable.ic_send_24dp_white, getTheme())
            ));
        }

        // A direct descriptor gets a direct download carrying URL and suggested filename. Exactly
        // one known stream or file is shown as that item itself; otherwise a generic button opens
        // the list. For torrents the list may arrive later, and updateDownloadButton then swaps
        // the button.
        if(canDownload && mDescriptor != null) {
            if(mDescriptor.isDirect()) {
                Bundle v = new Bundle();
                v.putString("url", mDescriptor.getUrl());
                v.putString("suggestedFilename", mDescriptor.getSuggestedFilename());

                otherItems.add(ResolveItem.createButton(
                        this,
                        BUTTON_TAG_DOWNLOAD_DIRECT,
                        v,
                        getString(R.string.download),
                        ResourcesCompat.getDrawable(getResources(), android.R.drawable.stat_sys_download, getTheme())
                ));
            }
            else if (mDownloadableItems != null && mDownloadableItems.size() == 1) {
                otherItems.add(mDownloadableItems.get(0));
            }
            else {
                otherItems.add(ResolveItem.createButton(
                        this,
                        BUTTON_TAG_DOWNLOAD, null,
                        getString(R.string.download),
                        ResourcesCompat.getDrawable(getResources(), android.R.drawable.stat_sys_download, getTheme())
                ));
            }
        }

        if(canShare) {
            otherItems.add(ResolveItem.createButton(
                    this,
                    BUTTON_TAG_SHARE,
                    null,
                    getString(R.string.share),
                    ResourcesCompat.getDrawable(getResources(), R.drawable.baseline_share_24, getTheme())
            ));
        }

        if(showPlayerSettings) {
            otherItems.add(ResolveItem.createButton(
                    this,
                    BUTTON_TAG_PLAYER_SETTINGS,
                    null,
                    getString(R.string.select_default_player),
                    ResourcesCompat.getDrawable(getResources(), R.drawable.ic_settings_applications_white_24dp, getTheme())
            ));
        }

        List<ResolveItem> combined = new ArrayList<>();
        combined.addAll(freeItems);
        combined.addAll(premiumItems);
        combined.addAll(otherItems);

        if(combined.isEmpty()) {
            Logger.w(TAG, "Cannot open this content");
            IxriTra.toast(R.string.cannot_open_content);
            exitCloseCaller();
        }
        else {
            if(IxriTra.isAndroidTv()) {
                // Non-premium playlists show every TV row disabled, so the lists and banner remain
                // visible but no row responds.
                boolean disable = isPlaylist() && !getHasPremium();

                // The combined adapter backs both the playlist list and the all-players list.
                // Because MyAdapter keeps the list it is given, filtering in one adapter also
                // changes the lists the group adapters share.
                mainMenuAdapter = new MyAdapter(combined, disable);
                mainMenuAdapterFree = new MyAdapter(freeItems, disable);
                mainMenuAdapterPremium = new MyAdapter(premiumItems, disable);
                mainMenuAdapterOther = new MyAdapter(otherItems, disable);
                mainMenuListPlaylist.setAdapter(mainMenuAdapter);
                mainMenuListAll.setAdapter(mainMenuAdapter);
                mainMenuListFree.setAdapter(mainMenuAdapterFree);
                mainMenuListPremium.setAdapter(mainMenuAdapterPremium);
                mainMenuListOther.setAdapter(mainMenuAdapterOther);
            } else {
                mainMenuAdapter = new MyAdapter(combined);
                mainMenuList.setAdapter(mainMenuAdapter);
            }
        }
    }

    /**
     * Fixed three-item menu; each of its buttons leaves the activity through exitStartIntent into
     * the main activity.
     */
    private void initAceCastMenu() {
        List<ResolveItem> items = new ArrayList<>();
        items.add(ResolveItem.createButton(
                this,
                BUTTON_TAG_ACECAST_TROUBLESHOOT,
                null,
                getString(R.string.find_device_and_connect),
                null
        ));
        items.add(ResolveItem.createButton(
                this,
                BUTTON_TAG_ACECAST_MANUAL_CONNECT,
                null,
                getString(R.string.connect_manually),
                null
        ));

        items.add(ResolveItem.createButton(
                this,
                BUTTON_TAG_ACECAST_ABOUT,
                null,
                getString(R.string.about_acecast),
                null
        ));

        aceCastMenuList.setAdapter(new MyAdapter(items));
    }

    /**
     * Runs when the single downloadable item becomes known after the menu exists. It relabels the
     * item "Download", removes the generic button, and appends the item unless it is already the
     * first entry with its tag. If it is already there, only a refresh is needed.
     */
    private void updateDownloadButton() {
        if(mainMenuAdapter != null &&
                mDownloadableItems != null && mDownloadableItems.size() == 1) {
            ResolveItem item = mDownloadableItems.get(0);
            item.setLabel(getString(R.string.download));
            mainMenuAdapter.removeByTag(BUTTON_TAG_DOWNLOAD);
            if(mainMenuAdapter.getFirstOfTag(item.getTag()) != item) {
                mainMenuAdapter.addItem(item);
            }
            else {
                mainMenuAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Direct transport types require AceCast devices at version 3016_30000 or higher. Returning 0
     * turns the version check in initAceCastDevices off.
     */
    private int getMinAceCastVersion() {
        if(TransportFileDescriptor.isDirectTransportType(mTransportType)) {
            return 3016_30000;
        }

        return 0;
    }

    private int getMinAceCastVersionToSend() {
        return 3018_20000;
    }

    /**
     * Clears the device list, then adds AceCast devices for send mode or when AceCast playback is
     * allowed. Other connectable devices are added for play mode only for non-playlist content
     * with a supported format and MIME. updateStatus finishes by adding helper buttons and status
     * text.
     */
    private void initRemoteDeviceList(DisplayMode mode) {
        if (isNotificationMode()) {
            return;
        }

        remoteDeviceAdapter.clear();

        if(mode == DisplayMode.REMOTE_DEVICE_SEND || canPlayAceCast) {
            initAceCastDevices();
        }

        if (mode == DisplayMode.REMOTE_DEVICE_PLAY && canPlay && mPlaylistUri == null &&
                IxriTra.isChromecastEnabled() && PlaybackManager.canPlayToChromecastDevice(mOutputFormat, mMime)) {
            initChromecastDevices();
        }

        updateStatus();
    }

    /**
     * Non-premium playlists show devices greyed and unclickable. Devices below the minimum version
     * are skipped, and each added device is pinged; duplicates by id are dropped in addDevice.
     */
    private void initAceCastDevices() {
        if (mPlaybackManager == null) {
            Logger.e(TAG, "Missing playback manager");
            return;
        }

        Map<String, IxriTraRemoteDevice> devices = mPlaybackManager.getIxriTraRemoteDevices();
        boolean disableItems = isPlaylist() && !getHasPremium();

        remoteDeviceAdapter.setDisableItems(disableItems);

        int minVersion = getMinAceCastVersion();
        for(IxriTraRemoteDevice device : devices.values()) {
            if(minVersion > 0) {
                if(device.getVersion() < minVersion) {
                    Logger.v(TAG, "skip acecast device by version: " + device);
                    continue;
                }
            }

            Logger.v(TAG, "add acecast device: " + device);

            device.startPing();
            remoteDeviceAdapter.addDevice(device);
        }
    }

    private void initChromecastDevices() {
        if (mPlaybackManager == null) {
            Logger.e(TAG, "Missing playback manager");
            return;
        }

        List<IRemoteDevice> devices = mPlaybackManager.getConnectableDevices();
        for(IRemoteDevice device : devices) {
            Logger.vv(TAG, "add remote device: " + device);

            remoteDeviceAdapter.addDevice(device);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "zzz:onResume: hash=" + this.hashCode() + " task=" + getTaskId());
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "zzz:onPause: hash=" + this.hashCode() + " task=" + getTaskId());

        if(mPlaybackManager != null) {
            mPlaybackManager.removeDeviceDiscoveryListener(this);
        }
    }

    @Override
    public void onResumeConnected() {
        super.onResumeConnected();

        Log.d(TAG, "onResumeConnected");

        if (isNotificationMode()) {
            return;
        }

        if(mPlaybackManager != null) {
            mPlaybackManager.addDeviceDiscoveryListener(this);
        }
        startDiscoveryIfNeeded();

        initMainMenu();
        if(!IxriTra.isAndroidTv()) {
            initAceCastMenu();
            updateDownloadButton();
        }

        // flag 1: go straight to remote device selection
        if((intentFlags & 1) != 0 && canPlay && !IxriTra.isAndroidTv()) {
            showRemoteDevices(DisplayMode.REMOTE_DEVICE_PLAY);
        }
    }

    @Override
    public void onDestroy() {
        // Disposing cancels the pending file-list request so its callback cannot touch released
        // views.
        super.onDestroy();

        Log.d(TAG, "zzz:onDestroy: hash=" + this.hashCode() + " task=" + getTaskId());

        if(disposables != null) {
            disposables.dispose();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.d(TAG, "zzz:onStop: hash=" + this.hashCode() + " task=" + getTaskId());

        // Passing null removes every callback and message, including the discovery timeout.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Builds a playlist intent for the chosen player and notifies a waiting remote controller.
     * With the app's own player it exits with result 2; otherwise exitStartIntent returns or
     * starts the intent. A failure shows a toast and leaves the chooser open.
     */
    private void openPlaylistInExternalPlayer(SelectedPlayer selectedPlayer) {
        try {
            Intent intent = PlaylistIntentHelper.startPlaylistIntent(
                    this,
                    mPlaylistUri,
                    selectedPlayer);

            notifyRemoteDevicePlaybackStartedIfNeeded(selectedPlayer);

            if(selectedPlayer.isOurPlayer()) {
                // close caller if we are playing in our player
                exitCloseCaller();
            }
            else {
                // don't close caller: it will receive back the intent if it's started with setResult/onActivityResult
                exitStartIntent(intent);
            }
        }
        catch (Throwable e) {
            Log.e(TAG, "exitPlayerSelected: error starting playlist: " + e.getMessage(), e);
            IxriTra.toast(R.string.cannot_open_content);
        }
    }

    /**
     * The isFinishing guard stops a second tap from setting another result. Playlists chosen for a
     * local player take the playlist path. Otherwise the result carries the caller's params, the
     * player JSON and the descriptor.
     */
    protected void exitPlayerSelected(SelectedPlayer selectedPlayer) {
        Logger.v(TAG, "exitPlayerSelected: isFinishing=" + isFinishing() + " player=" + selectedPlayer);

        if (isFinishing()) {
            return;
        }

        if (isPlaylist() && !selectedPlayer.isRemotePlayer()) {
            openPlaylistInExternalPlayer(selectedPlayer);
            return;
        }

        Intent returnIntent = new Intent();
        returnIntent.putExtra("org.ixritra.EXTRA_PARAMS", extraParams);
        returnIntent.putExtra("org.ixritra.EXTRA_SELECTED_PLAYER", selectedPlayer.toJson());
        if (mDescriptor != null) {
            String caller = getCallingPackage();
            // A null calling package, which happens when the activity was not started for a
            // result, falls through to the token handoff.
            if (caller != null && !IxriTra.getApplicationId().equals(caller)) {
                // External caller: include descriptor inline. Token handoff is for same-process.
                returnIntent.putExtra("org.ixritra.EXTRA_TRANSPORT_DESCRIPTOR", mDescriptor.toJson());
            } else {
                TransportDescriptorHandoff.applyToIntent(returnIntent, mDescriptor);
            }
        }

        notifyRemoteDevicePlaybackStartedIfNeeded(selectedPlayer);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    private static void showExternalPlayerDeniedNotification() {
        PyRpcModule.getInstance().startInternalActivity(
                "org.ixritra.app.notification.ExternalPlayerDeniedNotificationActivity",
                "{\"flags\": 268435456, \"extras\": {\"infohash\": \"c37f4c259b1a38e5cef0db764a0531dd2c706e60\"}, \"target_url\": {\"url\": \"https://m.app.example/notification/external-player-denied\", \"force\": 0, \"new_window\": 0}}");
    }

    /**
     * Result code 2 tells the caller to close. A pending remote controller is told with a null
     * player, meaning no player was chosen.
     */
    private void exitCloseCaller() {
        Logger.v(TAG, "qqq:exitCloseCaller");
        notifyRemoteDevicePlaybackStartedIfNeeded(null);
        setResult(2);
        finish();
    }

    private void exitContentShared() {
        setResult(3);
        finish();
    }

    /**
     * Failures to start the intent are only logged; the activity finishes either way.
     */
    private void exitStartIntent(Intent intent) {
        Logger.v(TAG, "exitStartIntent: mReturnIntent=" + mReturnIntent + " intent=" + intent);

        if(mReturnIntent) {
            setResult(4, intent);
        }
        else {
            try {
                IntentHelper.startActivityPipSafe(this, intent);
            }
            catch(Throwable e) {
                Logger.e(TAG, "exitStartIntent:error: " + e.getMessage());
            }
        }

        finish();
    }

    // Notify remote device which player was selected
    private void notifyRemoteDevicePlaybackStartedIfNeeded(@Nullable SelectedPlayer selectedPlayer) {
        Intent intent = getIntent();

        if(intent != null && intent.hasExtra("notify_remote_device_playback_started")) {
            int requestId = intent.getIntExtra("notify_remote_device_playback_started", -1);

            Logger.v(TAG, "qqq:notifyRemoteDevicePlaybackStartedIfNeeded: send event: requestId=" + requestId);

            intent.removeExtra("notify_remote_device_playback_started");
            Bundle eventData = new Bundle();
            eventData.putInt("requestId", requestId);
            eventData.putString("playerJson", SelectedPlayer.toJson(selectedPlayer));
            IxriTra.publishAppEvent(AppEvent.create("resolver-player-selected", eventData));
        }
        else {
            Logger.v(TAG, "qqq:notifyRemoteDevicePlaybackStartedIfNeeded: no need to notify");
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.button_retry) {
            retryRemoteDeviceDiscovery();
        }
        else if(v.getId() == R.id.button_back) {
            showMainMenu();
        }
        else if(v.getId() == R.id.button_add_device) {
            addDevice();
        }
    }

    private void performVibration() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if(v != null) {
            // VibrationEffect exists from API 26, so older devices use the deprecated duration
            // overload; both vibrate for 20 ms.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE));
            }
            else {
                v.vibrate(20);
            }
        }
    }

    /**
     * Filters devices reported by discovery against the current screen. AceCast play needs
     * canPlayAceCast and the play minimum version; sending needs the send minimum. Other devices
     * qualify only in play mode with the same format checks as initRemoteDeviceList, and any other
     * mode rejects every device.
     */
    private boolean canAddRemoteDevice(DisplayMode mode, IRemoteDevice device) {
        if(device.isAceCast()) {
            int version = ((IxriTraRemoteDevice) device).getVersion();
            if(mode == DisplayMode.REMOTE_DEVICE_PLAY && canPlay) {
                return canPlayAceCast && version >= getMinAceCastVersion();
            }
            if(mode == DisplayMode.REMOTE_DEVICE_SEND && canSend) {
                return version >= getMinAceCastVersionToSend();
            }
            return false;
        }

        return mode == DisplayMode.REMOTE_DEVICE_PLAY && canPlay && mPlaylistUri == null
                && IxriTra.isChromecastEnabled() && PlaybackManager.canPlayToChromecastDevice(mOutputFormat, mMime);
    }

    @Override
    public void onDeviceAdded(IRemoteDevice device) {
        // Discovery may call back off the main thread, so adapter work is posted to the UI thread.
        // displayMode is read there, when the post runs.
        runOnUiThread(() -> {

            if(canAddRemoteDevice(displayMode, device)) {
                Logger.v(TAG, "onDeviceAdded: mode=" + displayMode.name() +  " device=" + device );

                remoteDeviceAdapter.addDevice(device);
                updateStatus();
            }
        });
    }

    @Override
    public void onDeviceRemoved(IRemoteDevice device) {
        // Removal is not filtered by mode; removeDevice does nothing if the device was never
        // listed.
        runOnUiThread(() -> {
            App.v(TAG, "onDeviceRemoved:acecast: device=" + device);

            remoteDeviceAdapter.removeDevice(device);
            updateStatus();
        });
    }

    @Override
    public void onCurrentDeviceChanged(IRemoteDevice device) {

    }

    @Override
    public boolean canStopDiscovery() {
        // Returning false asks the playback manager to keep discovery going while this activity
        // listens.
        return false;
    }

    /**
     * With mOpenPlaylistInInternalPlayer set, the playlist intent goes through exitStartIntent,
     * and a failure closes the caller. Otherwise only the remote controller is told the internal
     * player was chosen.
     */
    private void openPlaylistInInternalPlayerTv() {
        if(mOpenPlaylistInInternalPlayer) {
            try {
                Logger.v(TAG, "openPlaylistInInternalPlayerTv: starting playlist in internal player");
                SelectedPlayer selectedPlayer = SelectedPlayer.getOurPlayer();
                Intent intent = PlaylistIntentHelper.startPlaylistIntent(
                        this,
                        mPlaylistUri,
                        selectedPlayer);
                notifyRemoteDevicePlaybackStartedIfNeeded(selectedPlayer);
                exitStartIntent(intent);
            }
            catch (Throwable e) {
                Log.e(TAG, "openPlaylistInInternalPlayerTv: error starting playlist with internal player: " + e.getMessage(), e);
                exitCloseCaller();
            }
        }
        else {
            Logger.v(TAG, "openPlaylistInInternalPlayerTv: starting playlist in internal player - just notify remote controller");
            notifyRemoteDevicePlaybackStartedIfNeeded(SelectedPlayer.getOurPlayer());
            exitCloseCaller();
        }
    }

    private boolean isPlaylist() {
        return mPlaylistUri != null;
    }

    /**
     * Item types are 0 for an installed app, 1 or 2 for a remote device (2 is AceCast), 3 for the
     * app's own player, 4 for a button and 5 for an app notification. Branches that pick a player
     * fall through to the end to be remembered and returned; others return early.
     */
    protected void onItemClicked(ResolveItem item) {
        SelectedPlayer selectedPlayer;

        Logger.v(TAG, "onItemClicked: type=" + item.getType() + " name=" + item.getLabel());

        // android apps and acecast devices need premium for playlists
        if(item.getType() == 0 || item.getType() == 2) {
            if(isPlaylist() && !getHasPremium()) {
                // ignore
                return;
            }
        }

        if("open_in_ixritra".equals(item.getTag())) {
            handleOpenInIxriTra();
            return;
        }

        // On TV, a premium playlist opened in the app's own player skips the normal result path
        // and starts the playlist directly.
        if(item.getType() == 3 && isPlaylist() && IxriTra.isAndroidTv()) {
            if(getHasPremium()) {
                openPlaylistInInternalPlayerTv();
            }
            else {
                Logger.e(TAG, "onItemClicked: should not be here");
            }
            return;
        }

        if(item.getType() == 0) {
            // android app
            Log.d(TAG, "onClick: name=" + item.getClassName());
            selectedPlayer = new SelectedPlayer(
                    item.getType(),
                    item.getPackageName(),
                    item.getClassName()
            );
        }
        else if(item.getType() == 3) {
            // our player
            Log.d(TAG, "onClick: our player");

            selectedPlayer = SelectedPlayer.getOurPlayer();
        }
        else if(item.getType() == 2 || item.getType() == 1) {
            // remote device
            IRemoteDevice device = item.getRemoteDevice();

            // Sending prefers the local file over the URL. The transfer runs in the background and
            // the activity closes at once, so its outcome is reported only by toast.
            if(displayMode == DisplayMode.REMOTE_DEVICE_SEND) {
                // selectedPlayer is null
                Objects.requireNonNull(mDescriptor);
                File file = mDescriptor.getLocalFile();
                String url = mDescriptor.getUrl();

                if(file != null) {
                    sendToRemoteDevice(device, file);
                }
                else if(url != null) {
                    sendToRemoteDevice(device, Uri.parse(url));
                }
                else {
                    Logger.e(TAG, "Missing both file and URL");
                }

                exitCloseCaller();
                return;
            }
            else if(displayMode == DisplayMode.REMOTE_DEVICE_PLAY) {
                selectedPlayer = SelectedPlayer.fromDevice(device);
            }
            else {
                throw new IllegalStateException("Invalid display mode: " + displayMode.name());
            }
        }
        else if(item.getType() == 5) {
            // app notification
            AppNotification appNotification = item.getAppNotification();
            if(appNotification != null) {
                appNotificationManager.notificationClicked("resolver", appNotification, null);
            }
            exitCloseCaller();
            return;
        }
        else if(item.getType() == 4) {
            // button
            Log.d(TAG, "onClick: button: tag=" + item.getTag());
            if(TextUtils.equals(item.getTag(), BUTTON_TAG_REMOTE_DEVICE_PLAY)) {
                showRemoteDevices(DisplayMode.REMOTE_DEVICE_PLAY);
            }
            else if(TextUtils.equals(item.getTag(), BUTTON_TAG_REMOTE_DEVICE_SEND)) {
                showRemoteDevices(DisplayMode.REMOTE_DEVICE_SEND);
            }
            else if(TextUtils.equals(item.getTag(), BUTTON_TAG_LOCAL_PLAYERS)) {
                showLocalPlayers();
            }
            else if(TextUtils.equals(item.getTag(), BUTTON_TAG_SHARE)) {
                // The share chooser is started, and the caller then gets result code 3, even if no
                // descriptor was there to share.
                if(mDescriptor != null) {
                    share(mDescriptor.getBaseMrl(new DescriptorOptions(true)));
                }
                exitContentShared();
            }
            else if(TextUtils.equals(item.getTag(), BUTTON_TAG_DOWNLOAD)) {
                showDownloadableStreams();
            }
            else if(TextUtils.equals(item.getTag(), BUTTON_TAG_DOWNLOAD_STREAM)) {
                // selectedPlayer is null

                if(mDescriptor == null) {
                    Logger.e(TAG, "download-stream: missing descriptor");
                    IxriTra.toast("Internal error");
                    exitCloseCaller();
                    return;
                }

                String streamName = item.getValue().getString("streamName");
                MediaStream stream = findStreamByName(streamName);
                if(stream == null) {
                    Logger.e(TAG, "download-stream: missing stream: name=" + streamName);
                    IxriTra.toast("Internal error");
                    exitCloseCaller();
                    return;
                }

                // A stream with both tracks is sent as the video stream alone, audio-only as the
                // audio stream. Video-only is paired with the best audio, if any. For example, a
                // video-only "v1" with audio "a1" gives both names, while "a1" alone gives only
                // the audio name.
                String audioStreamName = null;
                String videoStreamName = null;
                if(stream.hasVideo() && stream.hasAudio()) {
                    videoStreamName = stream.name;
                }
                else if(stream.hasAudio()) {
                    audioStreamName = stream.name;
                }
                else if(stream.hasVideo()) {
                    videoStreamName = stream.name;
                    MediaStream audio = pickBestAudioForVideo(stream);
                    if (audio != null) {
                        audioStreamName = audio.name;
                    }
                }

                EngineApi engineApi = EngineApi.getInstance();
                String filename = stream.suggestedFilename != null
                        ? stream.suggestedFilename
                        : fallbackDownloadFilename(stream);
                String downloadUrl;
                if(stream.proxyDownload) {
                    StringBuilder sb = new StringBuilder();
                    String query = mDescriptor.getQueryString();
                    if(TextUtils.isEmpty(query)) {
                        // Fall back to infohash when the descriptor has no query string.
                        String infohash = mDescriptor.getInfohash();
                        if(TextUtils.isEmpty(infohash)) {
                            Logger.e(TAG, "cannot download: missing both query string and infohash");
                            IxriTra.toast(R.string.internal_error);
                            exitCloseCaller();
                            return;
                        }
                        query = "infohash=" + Uri.encode(infohash);
                    }
                    sb.append(String.format(Locale.US, "http://%s:%d/ace/getstream?%s", engineApi.getHost(), engineApi.getPort(), query));
                    sb.append("&mux=1");
                    if(videoStreamName != null) {
                        sb.append("&video_stream_name=");
                        sb.append(Uri.encode(videoStreamName));
                    }
                    if(audioStreamName != null) {
                        sb.append("&audio_stream_name=");
                        sb.append(Uri.encode(audioStreamName));
                    }
                    downloadUrl = sb.toString();
                    Logger.v(TAG, "download stream via engine: type=" + stream.type
                            + " videoStream=" + videoStreamName
                            + " audioStream=" + audioStreamName
                            + " downloadUrl=" + downloadUrl
                            + " suggestedFilename=" + stream.suggestedFilename
                            + " filename=" + filename);
                }
                else {
                    // Non-proxied streams download from their own URL without the engine.
                    downloadUrl = stream.url;
                    Logger.v(TAG, "download stream via direct link: url=" + downloadUrl);
                }

                Util.downloadFile(this, downloadUrl, filename, stream.type, true);
                exitCloseCaller();
            }
            else if(TextUtils.equals(item.getTag(), BUTTON_TAG_DOWNLOAD_TORRENT)) {
                // selectedPlayer is null

                EngineApi engineApi = EngineApi.getInstance();
                Bundle v = item.getValue();
                int fileIndex = v.getInt("index");
                String filename = v.getString("name");

                if(mDescriptor == null) {
                    Logger.e(TAG, "download-torrent: missing descriptor");
                }
                else if(filename == null) {
                    Logger.e(TAG, "download-torrent: missing filename");
                }
                else {
                    String url = String.format(
                            Locale.US,
                            "http://%s:%d/ace/getstream?_idx=%d&%s",
                            engineApi.getHost(),
                            engineApi.getPort(),
                            fileIndex,
                            mDescriptor.getQueryString());

                    Util.downloadFile(
                            this,
                            url,
                            filename,
                            "video",
                            true);
                }
                exitCloseCaller();
            }
            else if(TextUtils.equals(item.getTag(), BUTTON_TAG_DOWNLOAD_DIRECT)) {
                // selectedPlayer is null

                Bundle v = item.getValue();
                String url = v.getString("url");
                String suggestedFilename = v.getString("suggestedFilename");

                if(url == null) {
                    Logger.e(TAG, "download: missing url");
                }
                else if(suggestedFilename == null) {
                    Logger.e(TAG, "download: missing suggested filename");
                }
                else {
                    Util.downloadFile(this, url, suggestedFilename, "video", true);
                }
                exitCloseCaller();
            }
            else if(TextUtils.equals(item.getTag(), BUTTON_TAG_MENU_ACECAST)) {
                // The first use opens the about screen, which leaves the activity; later uses show
                // the AceCast menu. Usage is recorded after the check so the first tap still sees
                // "first".
                if(CommonPreferences.isFirstAceCastUsage(this)) {
                    showAceCastAbout();
                }
                else {
                    showAceCastMenu();
                }
                CommonPreferences.updateAceCastUsage(this);
            }
            else if(TextUtils.equals(item.getTag(), BUTTON_TAG_ACECAST_ABOUT)) {
                showAceCastAbout();
            }
            else if(TextUtils.equals(item.getTag(), BUTTON_TAG_ACECAST_TROUBLESHOOT)) {
                Intent intent = IntentHelper.getMainActivityIntent(this, "org.ixritra.action.ACECAST_TROUBLESHOOTING", mDescriptor != null ? mDescriptor.getBaseMrl() : null, null);
                exitStartIntent(intent);
            }
            else if(TextUtils.equals(item.getTag(), BUTTON_TAG_ACECAST_MANUAL_CONNECT)) {
                Intent intent = IntentHelper.getMainActivityIntent(this, "org.ixritra.action.ACECAST_MANUAL_CONNECT", mDescriptor != null ? mDescriptor.getBaseMrl() : null, null);
                exitStartIntent(intent);
            }
            else if(TextUtils.equals(item.getTag(), BUTTON_TAG_PLAYER_SETTINGS)) {
                Intent intent = IntentHelper.getMainActivityIntent(this, "org.ixritra.action.ACTION_OPEN_PLAYER_SETTINGS", null, null);
                exitStartIntent(intent);
            }
            else {
                Log.e(TAG, "onClick: unknown button tag: " + item.getTag());
            }
            return;
        }
        else {
            Log.e(TAG, "onClick: unknown item type: " + item.getType());
            return;
        }

        // Remember the explicitly selected player.
        IxriTra.setLastSelectedPlayer(selectedPlayer);
        exitPlayerSelected(selectedPlayer);
    }

    private void showAceCastAbout() {
        Intent intent = IntentHelper.getMainActivityIntent(this, "org.ixritra.action.ACECAST_ABOUT", mDescriptor != null ? mDescriptor.getBaseMrl() : null, null);
        exitStartIntent(intent);
    }

    protected void showMainMenu() {
        setDisplayMode(DisplayMode.MAIN_MENU);
        render();
    }

    /**
     * Opens the add-device screen without finishing, so the chooser stays underneath.
     */
    private void addDevice() {
        Intent intent = new Intent(this, IxriTraEngineBaseApplication.getMainWebViewActivityClass());
        intent.putExtra("ixritra.action", "add_remote_device");
        if(mDescriptor != null) {
            intent.putExtra("ixritra.descriptor", mDescriptor.getBaseMrl());
        }
        IntentHelper.startActivityPipSafe(this, intent);
    }

    /**
     * The mode is set first because startDiscoveryIfNeeded checks displayMode; the list is filled
     * before render so the status text is already correct.
     */
    protected void showRemoteDevices(DisplayMode mode) {
        setDisplayMode(mode);
        initRemoteDeviceList(mode);
        startDiscoveryIfNeeded();
        render();
    }

    private void showLocalPlayers() {
        setDisplayMode(DisplayMode.LOCAL_PLAYERS);
        initLocalPlayers();
        render();
    }

    /**
     * No list work is needed here: initStreamsList or initFileList filled the list in onCreate.
     */
    private void showDownloadableStreams() {
        setDisplayMode(DisplayMode.DOWNLOADABLE_STREAMS);
        render();
    }

    private void showAceCastMenu() {
        setDisplayMode(DisplayMode.ACECAST_MENU);
        render();
    }

    /**
     * Setting the current mode again leaves prevDisplayMode alone. For example, MAIN_MENU, then
     * REMOTE_DEVICE_PLAY, then ACECAST_MENU records REMOTE_DEVICE_PLAY, so back returns to the
     * device list.
     */
    private void setDisplayMode(DisplayMode newMode) {
        if(newMode != displayMode) {
            prevDisplayMode = displayMode;
            displayMode = newMode;
        }
    }

    /**
     * renderTv handles only MAIN_MENU and LOCAL_PLAYERS and throws for the rest; the phone and
     * landscape renderers cover all six.
     */
    private enum DisplayMode {
        MAIN_MENU,
        LOCAL_PLAYERS,
        REMOTE_DEVICE_PLAY,
        REMOTE_DEVICE_SEND,
        DOWNLOADABLE_STREAMS,
        ACECAST_MENU,
    }

    /**
     * Known players are added before installed ones so filterItems keeps the known entry when a
     * package appears twice. Non-premium playlists get a visible but disabled list.
     */
    private void initLocalPlayers() {
        if (isNotificationMode()) {
            return;
        }

        List<ResolveItem> itemList = new ArrayList<>();
        if(isPlaylist()) {
            List<ResolveInfo> knownPlayers = IxriTra.getKnownPlaylistPlayers();
            if(!knownPlayers.isEmpty()) {
                for(ResolveInfo r : knownPlayers) {
                    Logger.v(TAG, "add known playlist player: " + r.activityInfo.packageName);
                    itemList.add(new ResolveItem(this, mUseDarkIcons, r));
                }
            }
            List<ResolveInfo> players = IxriTra.getInstalledPlaylistPlayers();
            if(!players.isEmpty()) {
                for(ResolveInfo r : players) {
                    Logger.v(TAG, "add installed playlist player: id=" + r.activityInfo.packageName + " class=" + r.activityInfo.name + " is_our=" + IxriTra.isIxriTraApp(r.activityInfo.packageName));
                    itemList.add(new ResolveItem(this, mUseDarkIcons, r));
                }
            }
        }
        else {
            List<ResolveInfo> knownPlayers = IxriTra.getKnownPlayers();
            if(!knownPlayers.isEmpty()) {
                for(ResolveInfo r : knownPlayers) {
                    Logger.v(TAG, "add known player: " + r.activityInfo.packageName);
                    itemList.add(new ResolveItem(this, mUseDarkIcons, r));
                }
            }
            List<ResolveInfo> players = IxriTra.getInstalledPlayers();
            if(!players.isEmpty()) {
                for(ResolveInfo r : players) {
                    Logger.v(TAG, "add installed player: id=" + r.activityInfo.packageName + " class=" + r.activityInfo.name + " is_our=" + IxriTra.isIxriTraApp(r.activityInfo.packageName));
                    itemList.add(new ResolveItem(this, mUseDarkIcons, r));
                }
            }
        }
        boolean disable = isPlaylist() && !getHasPremium();
        localPlayersAdapter = new MyAdapter(itemList, disable);
        localPlayersList.setAdapter(localPlayersAdapter);
    }

    /**
     * goHome, goPremium and goAccount leave through exitStartIntent, so with mReturnIntent set the
     * caller receives the main-activity intent instead.
     */
    private void goHome() {
        Logger.v(TAG, "goHome: task=" + getTaskId() + " root=" + isTaskRoot());
        Intent intent = IntentHelper.getMainActivityIntent(this, "org.ixritra.action.SHOW_HOME", null, null);
        exitStartIntent(intent);
    }

    private void goPremium() {
        Intent intent = IntentHelper.getMainActivityIntent(this, "org.ixritra.action.SHOW_PREMIUM", null, null);
        exitStartIntent(intent);
    }

    private void goAccount() {
        Intent intent = IntentHelper.getMainActivityIntent(this, "org.ixritra.action.SHOW_ACCOUNT", null, null);
        exitStartIntent(intent);
    }

    /**
     * Uses the same TV/landscape test as getLayoutResource, so the renderer always matches the
     * inflated views.
     */
    private void render() {
        Logger.v(TAG, "render: tv=" + IxriTra.isAndroidTv() + " landscape=" + isLandscapeOrientation() + " mode=" + displayMode.name());
        if(IxriTra.isAndroidTv()) {
            renderTv();
        }
        else if(isLandscapeOrientation()) {
            renderLandscape();
        }
        else {
            renderSmartphone();
        }
    }

    /**
     * The premium banner can appear only on the local-players or remote-play screen; it is never
     * shown in send mode. When shown, the title is hidden. Notification mode swaps to a black
     * background and hides the back button, leaving close as the way out.
     */
    private void renderSmartphone() {
        boolean showPremiumBanner = (isPlaylist() && !getHasPremium()) || isNotificationMode();
        Logger.v(TAG, "renderSmartphone: mode=" + displayMode.name() + " needPremiumBanner=" + showPremiumBanner);

        String title = null;
        String subtitle = null;

        if(displayMode == DisplayMode.LOCAL_PLAYERS) {
            showPremiumBannerLocalPlayers(showPremiumBanner);
            showPremiumBannerRemoteDevices(false);
        }
        else if(displayMode == DisplayMode.REMOTE_DEVICE_PLAY) {
            showPremiumBannerLocalPlayers(false);
            showPremiumBannerRemoteDevices(showPremiumBanner);
        }
        else {
            showPremiumBannerLocalPlayers(false);
            showPremiumBannerRemoteDevices(false);
            showPremiumBanner = false;
        }

        // In notification mode this hides the player list and shows the playable items instead.
        updatePlayableItemsContainer(localPlayersList);

        if(showPremiumBanner) {
            title = null;
            subtitle = null;
            hideMainTitle();
        }
        else {
            switch(displayMode) {
                case MAIN_MENU:
                    if(isPlaylist()) {
                        title = getString(R.string.resolver_main_menu_playlist_title);
                        subtitle = getString(R.string.resolver_main_menu_playlist_subtitle);
                    }
                    else {
                        title = getString(R.string.resolver_main_menu_content_title);
                        subtitle = getString(R.string.resolver_main_menu_content_subtitle);
                    }
                    break;
                case LOCAL_PLAYERS:
                    title = getString(R.string.select_player);
                    break;
                case REMOTE_DEVICE_PLAY:
                case REMOTE_DEVICE_SEND:
                    title = getString(R.string.device_discovery_select_device);
                    break;
                case DOWNLOADABLE_STREAMS:
                    title = getString(mDescriptor != null && mDescriptor.isTorrent() ? R.string.select_file : R.string.select_stream);
                    break;
                case ACECAST_MENU:
                    title = "Ace Cast";
                    break;
            }
            showMainTitle(title, subtitle);
        }

        mainMenuContainer.setVisibility(displayMode == DisplayMode.MAIN_MENU ? View.VISIBLE : View.GONE);
        localPlayersContainer.setVisibility(displayMode == DisplayMode.LOCAL_PLAYERS ? View.VISIBLE : View.GONE);
        if(displayMode == DisplayMode.REMOTE_DEVICE_PLAY || displayMode == DisplayMode.REMOTE_DEVICE_SEND) {
            remoteDeviceListContainer.setVisibility(View.VISIBLE);
        }
        else {
            remoteDeviceListContainer.setVisibility(View.GONE);
        }
        downloadableStreamsContainer.setVisibility(displayMode == DisplayMode.DOWNLOADABLE_STREAMS ? View.VISIBLE : View.GONE);
        aceCastMenuContainer.setVisibility(displayMode == DisplayMode.ACECAST_MENU ? View.VISIBLE : View.GONE);

        View testButtonsContainer = findViewById(R.id.test_buttons_container);
        if(testButtonsContainer != null) {
            testButtonsContainer.setVisibility(View.GONE);
        }

        boolean isNotification = isNotificationMode();
        View rootView = findViewById(R.id.root_view);
        if (isNotification) {
            rootView.setBackground(ResourcesCompat.getDrawable(
                    getResources(),
                    R.drawable.resolver_activity_background_gradient_black,
                    null
            ));
            if (buttonBackPortrait != null) {
                buttonBackPortrait.setVisibility(View.GONE);
                buttonBackPortrait.setBackground(ResourcesCompat.getDrawable(
                        getResources(),
                        R.drawable.button_background_semi_transparent_grey,
                        null
                ));
            }
            if (buttonClosePortrait != null) {
                buttonClosePortrait.setVisibility(View.VISIBLE);
                buttonClosePortrait.setBackground(ResourcesCompat.getDrawable(
                        getResources(),
                        R.drawable.button_background_semi_transparent_grey,
                        null
                ));
            }
        } else {
            rootView.setBackground(ResourcesCompat.getDrawable(
                    getResources(),
                    R.drawable.resolver_activity_background_gradient,
                    null
            ));
            if (buttonBackPortrait != null) {
                buttonBackPortrait.setVisibility(displayMode != DisplayMode.MAIN_MENU ? View.VISIBLE : View.GONE);
                buttonBackPortrait.setBackground(ResourcesCompat.getDrawable(
                        getResources(),
                        R.drawable.button_background_semi_transparent,
                        null
                ));
            }
            if (buttonClosePortrait != null) {
                buttonClosePortrait.setVisibility(View.VISIBLE);
                buttonClosePortrait.setBackground(ResourcesCompat.getDrawable(
                        getResources(),
                        R.drawable.button_background_semi_transparent,
                        null
                ));
            }
        }
    }

    /**
     * The back button is made unfocusable while views change, so it cannot take initial focus.
     * Focus is then moved in a posted task that runs after layout. Modes other than MAIN_MENU and
     * LOCAL_PLAYERS throw.
     */
    private void renderTv() {
        Logger.v(TAG, "render: mode=" + displayMode.name()
                + " tv=" + IxriTra.isAndroidTv()
                + " playlist=" + isPlaylist()
                + " premium=" + getHasPremium()
        );

        topButtonBack.setFocusable(false);

        switch(displayMode) {
            case MAIN_MENU:
                topButtonBackLabel.setText(mFromMainActivity ? R.string.back : R.string.go_home);
                // Playlists and notification mode share the playlist container. The "select
                // player" label is hidden while the premium banner is shown.
                if(isPlaylist() || isNotificationMode()) {
                    // playlist
                    openPlaylistContainer.setVisibility(View.VISIBLE);
                    openContentContainer.setVisibility(View.GONE);

                    boolean needBanner = (isPlaylist() && !getHasPremium()) || isNotificationMode();
                    showTvPremiumBanner(needBanner);
                    findViewById(R.id.open_playlist_select_player_label).setVisibility(needBanner ? View.GONE : View.VISIBLE);
                }
                else {
                    // content (direct link, infohash, magnet, ...)
                    openPlaylistContainer.setVisibility(View.GONE);
                    openContentContainer.setVisibility(View.VISIBLE);

                    // Single content shows only the combined list; the free, premium and other
                    // lists are filled by initMainMenu but stay hidden.
                    openContentAllPlayers.setVisibility(View.VISIBLE);
                    openContentFreePlayers.setVisibility(View.GONE);
                    openContentPremiumPlayers.setVisibility(View.GONE);
                    openContentOtherOptions.setVisibility(View.GONE);
                    openContentOtherPlayers.setVisibility(View.GONE);
                }
                break;
            case LOCAL_PLAYERS:
                topButtonBackLabel.setText(R.string.back);
                showTvPremiumBanner(false);
                if(premiumBannerContainerLocalPlayers != null) {
                    // Only notification mode shows the local-players banner on this TV screen.
                    premiumBannerContainerLocalPlayers.setVisibility(isNotificationMode() ? View.VISIBLE : View.GONE);
                }
                openPlaylistContainer.setVisibility(View.GONE);
                openContentContainer.setVisibility(View.VISIBLE);
                openContentAllPlayers.setVisibility(View.GONE);
                openContentFreePlayers.setVisibility(View.GONE);
                openContentPremiumPlayers.setVisibility(View.GONE);
                openContentOtherOptions.setVisibility(View.GONE);
                openContentOtherPlayers.setVisibility(View.VISIBLE);
                break;
            default:
                throw new IllegalStateException("mode not supported: " + displayMode.name());
        }

        // In notification mode this hides the playlist list and shows the playable items.
        updatePlayableItemsContainer(mainMenuListPlaylist);

        // Move focus to the first view below the back button, then make the back button focusable again
        topButtonBack.post(() -> {
            View next = topButtonBack.focusSearch(View.FOCUS_DOWN);
            if (next != null) {
                next.requestFocus();
            }
            topButtonBack.setFocusable(true);
        });
    }

    /**
     * The main banner appears in notification mode or on the local or remote-play screens of a
     * non-premium playlist. In notification mode the close button is hidden and back is shown even
     * on the main menu; goBack closes in that mode.
     */
    private void renderLandscape() {
        Logger.v(TAG, "render: mode=" + displayMode.name()
                + " landscape=true"
                + " playlist=" + isPlaylist()
                + " premium=" + getHasPremium()
        );

        boolean needBanner = isNotificationMode() ||
                ((displayMode == DisplayMode.LOCAL_PLAYERS || displayMode == DisplayMode.REMOTE_DEVICE_PLAY) &&
                (isPlaylist() && !getHasPremium()));

        showTvPremiumBanner(needBanner);

        mainMenuContainer.setVisibility(displayMode == DisplayMode.MAIN_MENU ? View.VISIBLE : View.GONE);
        localPlayersContainer.setVisibility(displayMode == DisplayMode.LOCAL_PLAYERS ? View.VISIBLE : View.GONE);
        if(displayMode == DisplayMode.REMOTE_DEVICE_PLAY || displayMode == DisplayMode.REMOTE_DEVICE_SEND) {
            remoteDeviceListContainer.setVisibility(View.VISIBLE);
        }
        else {
            remoteDeviceListContainer.setVisibility(View.GONE);
        }
        downloadableStreamsContainer.setVisibility(displayMode == DisplayMode.DOWNLOADABLE_STREAMS ? View.VISIBLE : View.GONE);
        aceCastMenuContainer.setVisibility(displayMode == DisplayMode.ACECAST_MENU ? View.VISIBLE : View.GONE);

        boolean showBackButton = isNotificationMode() ||
                displayMode != DisplayMode.MAIN_MENU;
        boolean showCloseButton = !isNotificationMode();

        topButtonBack.setVisibility(showBackButton ? View.VISIBLE : View.GONE);

        if(topButtonClose != null) {
            topButtonClose.setVisibility(showCloseButton ? View.VISIBLE : View.GONE);
        }

        String title = null;
        String subtitle = null;

        if(needBanner) {
            title = null;
            subtitle = null;
            hideMainTitle();
        }
        else {
            switch (displayMode) {
                case MAIN_MENU:
                    if (isPlaylist()) {
                        title = getString(R.string.resolver_main_menu_playlist_title);
                        subtitle = getString(R.string.resolver_main_menu_playlist_subtitle);
                    } else {
                        title = getString(R.string.resolver_main_menu_content_title);
                        subtitle = getString(R.string.resolver_main_menu_content_subtitle);
                    }
                    break;
                case LOCAL_PLAYERS:
                    title = getString(R.string.select_player);
                    break;
                case REMOTE_DEVICE_PLAY:
                case REMOTE_DEVICE_SEND:
                    title = getString(R.string.device_discovery_select_device);
                    break;
                case DOWNLOADABLE_STREAMS:
                    title = getString(mDescriptor != null && mDescriptor.isTorrent() ? R.string.select_file : R.string.select_stream);
                    break;
                case ACECAST_MENU:
                    title = "Ace Cast";
                    break;
            }
            showMainTitle(title, subtitle);
        }

        updatePlayableItemsContainer(localPlayersList);
    }

    /**
     * Gathers banner views from whichever of the three banner containers exist and applies one
     * title, text and button set to all of them. Example: not signed in, MODE_NOTIFICATION, type
     * mod_detected, premium enabled gives title premium_required, text
     * mod_detected_player_need_premium_or_sign_in, and both buttons.
     */
    private void setupPremiumBanners() {
        List<TextView> titles = new ArrayList<>();
        List<TextView> texts = new ArrayList<>();
        List<View> buttonsSignIn = new ArrayList<>();
        List<View> buttonsPremium = new ArrayList<>();

        if(premiumBannerContainerMain != null) {
            titles.add((TextView)premiumBannerContainerMain.findViewById(R.id.premiumPromoTitle));
            texts.add((TextView)premiumBannerContainerMain.findViewById(R.id.premiumPromoText));
            buttonsSignIn.add(premiumBannerContainerMain.findViewById(R.id.buttonSignIn));
            buttonsPremium.add(premiumBannerContainerMain.findViewById(R.id.buttonBuyPremium));
        }
        if(premiumBannerContainerLocalPlayers != null) {
            titles.add((TextView)premiumBannerContainerLocalPlayers.findViewById(R.id.premiumPromoTitle));
            texts.add((TextView)premiumBannerContainerLocalPlayers.findViewById(R.id.premiumPromoText));
            buttonsSignIn.add(premiumBannerContainerLocalPlayers.findViewById(R.id.buttonSignIn));
            buttonsPremium.add(premiumBannerContainerLocalPlayers.findViewById(R.id.buttonBuyPremium));
        }
        if(premiumBannerContainerRemoteDevices != null) {
            titles.add((TextView)premiumBannerContainerRemoteDevices.findViewById(R.id.premiumPromoTitle));
            texts.add((TextView)premiumBannerContainerRemoteDevices.findViewById(R.id.premiumPromoText));
            buttonsSignIn.add(premiumBannerContainerRemoteDevices.findViewById(R.id.buttonSignIn));
            buttonsPremium.add(premiumBannerContainerRemoteDevices.findViewById(R.id.buttonBuyPremium));
        }

        String title;
        String text;
        boolean showSignIn;
        boolean showPremium;

        if(mFromAcecast) {
            title = getString(R.string.premium_feature);
            text = getString(R.string.premium_feature_need_sign_in);
            showSignIn = true;
            showPremium = false;
        }
        else {
            title = getString(R.string.premium_feature);

            if(IxriTraEngineBaseApplication.isSignedIn()) {
                text = getString(R.string.premium_feature_need_premium);
                showSignIn = false;
                showPremium = true;
            }
            else {
                text = getString(R.string.premium_feature_need_premium_or_sign_in);
                showSignIn = true;
                showPremium = true;
            }
        }

        if(MODE_NOTIFICATION.equals(mMode)) {
            if(IxriTra.isPremiumEnabled()) {
                title = getString(R.string.premium_required);

                if(NOTIFICATION_EXTERNAL_PLAYER.equals(mNotificationType)) {
                    text = getString(IxriTraEngineBaseApplication.isSignedIn() ?
                            R.string.external_player_need_premium :
                            R.string.external_player_need_premium_or_sign_in
                    );
                }
                else if(NOTIFICATION_MOD_DETECTED.equals(mNotificationType)) {
                    text = getString(IxriTraEngineBaseApplication.isSignedIn() ?
                            R.string.mod_detected_need_premium :
                            R.string.mod_detected_player_need_premium_or_sign_in
                    );
                }
                else {
                    text = getString(IxriTraEngineBaseApplication.isSignedIn() ?
                            R.string.premium_feature_need_premium :
                            R.string.premium_feature_need_premium_or_sign_in
                    );
                }
            }
            else {
                title = getString(R.string.unsupported_feature_title);

                if(NOTIFICATION_MOD_DETECTED.equals(mNotificationType)) {
                    text = getString(R.string.mod_detected_no_premium);
                }
                else {
                    text = getString(R.string.unsupported_feature_description);
                }
            }
        }

        // Without premium support, both buttons are hidden regardless of the branches above.
        if(!IxriTra.isPremiumEnabled()) {
            showSignIn = false;
            showPremium = false;
        }

        for(TextView t: titles) {
            t.setText(title);
        }
        for(TextView t: texts) {
            t.setText(text);
        }
        for(View b: buttonsSignIn) {
            b.setVisibility(showSignIn ? View.VISIBLE : View.GONE);
            b.setOnClickListener(v -> goAccount());
        }
        for(View b: buttonsPremium) {
            b.setVisibility(showPremium ? View.VISIBLE : View.GONE);
            b.setOnClickListener(v -> goPremium());
        }

        // For playlists the first player notification becomes a promo button; its click is
        // reported, but no impression is recorded here.
        TextView buttonTrackingPromo = findViewById(R.id.buttonPromo);
        if(buttonTrackingPromo != null) {
            if(isPlaylist()) {
                List<AppNotification> notifications = appNotificationManager.getPlayerNotifications();
                if(!notifications.isEmpty()) {
                    AppNotification notification = notifications.get(0);
                    buttonTrackingPromo.setVisibility(View.VISIBLE);
                    buttonTrackingPromo.setText(notification.getTitle());
                    buttonTrackingPromo.setOnClickListener(v -> appNotificationManager.notificationClicked("resolver", notification, null));
                }
                else {
                    buttonTrackingPromo.setVisibility(View.GONE);
                }
            }
            else {
                buttonTrackingPromo.setVisibility(View.GONE);
            }
        }
    }

    private void showTvPremiumBanner(boolean show) {
        Logger.v(TAG, "showTvPremiumBanner: visible=" + show);
        // premiumBannerContainerMain is set only by the TV and landscape init methods, so only
        // their renderers call this.
        premiumBannerContainerMain.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showPremiumBannerLocalPlayers(boolean show) {
        if(show) {
            premiumBannerContainerLocalPlayers.setVisibility(View.VISIBLE);
        }
        else {
            premiumBannerContainerLocalPlayers.setVisibility(View.GONE);
        }
    }

    private void showPremiumBannerRemoteDevices(boolean show) {
        // The device-list footer is hidden while the banner occupies the space.
        View footer = findViewById(R.id.remote_device_list_footer);

        if(show) {
            premiumBannerContainerRemoteDevices.setVisibility(View.VISIBLE);
            footer.setVisibility(View.GONE);
        }
        else {
            premiumBannerContainerRemoteDevices.setVisibility(View.GONE);
            footer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shares the URI as plain text through the system chooser; the caller then closes with result
     * 3.
     */
    private void share(Uri uri) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, uri.toString());
        shareIntent.setType("text/plain");

        Intent shareIntentLauncher = Intent.createChooser(shareIntent, null);
        startActivity(shareIntentLauncher);
    }

    /**
     * Runs only on the device screens and when the playback manager exists. The old timeout is
     * removed before a new one is posted, so retries restart the 30 s window instead of stacking
     * timeouts.
     */
    protected void startDiscoveryIfNeeded() {
        if(displayMode == DisplayMode.REMOTE_DEVICE_PLAY || displayMode == DisplayMode.REMOTE_DEVICE_SEND) {
            if(mPlaybackManager != null) {
                setDiscoveryInProgress(true);

                mPlaybackManager.discoverDevices(false);
                mHandler.removeCallbacks(mFinishDiscoveryTask);
                mHandler.postDelayed(mFinishDiscoveryTask, REMOTE_DEVICE_DISCOVERY_TIMEOUT);
            }
        }
    }

    protected void setDiscoveryInProgress(boolean value) {
        mDiscoveryInProgress = value;
        updateStatus();
    }

    protected void retryRemoteDeviceDiscovery() {
        startDiscoveryIfNeeded();
    }

    /**
     * Switches between progress bar and retry button, then manages the AceCast helper button.
     * Because that button counts as a row, the "nothing found" text can appear only when
     * canPlayAceCast is false and no devices are listed.
     */
    protected void updateStatus() {
        App.v(TAG, "updateStatus: progress=" + mDiscoveryInProgress + " count=" + remoteDeviceAdapter.getCount());

        if(mDiscoveryInProgress) {
            mProgressBar.setVisibility(View.VISIBLE);
            mButtonRetry.setVisibility(View.GONE);
        }
        else {
            mProgressBar.setVisibility(View.GONE);
            mButtonRetry.setVisibility(View.VISIBLE);
        }

        if(canPlayAceCast) {
            boolean needAdd = false;
            String aboutTitle;
            String buttonTag;
            String replaceTag;
            int buttonIcon;

            // type 2: acecast device
            ResolveItem alreadyAdded = remoteDeviceAdapter.getFirstOfType(2);
            if(alreadyAdded == null) {
                needAdd = true;
                buttonTag = BUTTON_TAG_MENU_ACECAST;
                replaceTag = BUTTON_TAG_ACECAST_ABOUT;
                buttonIcon = R.drawable.acecast_48dp;

                // The "(Free)" label appears for premium-only single content, matching the free
                // flag given to device rows in addDevice.
                if(externalPlayerRequirePremium && mPlaylistUri == null) {
                    aboutTitle = "Ace Cast (Free)";
                }
                else {
                    aboutTitle = "Ace Cast";
                }
            }
            else {
                buttonTag = BUTTON_TAG_ACECAST_ABOUT;
                replaceTag = BUTTON_TAG_MENU_ACECAST;
                buttonIcon = R.drawable.help_24px;
                aboutTitle = "About Ace Cast";
            }

            remoteDeviceAdapter.removeByTag(replaceTag);
            ResolveItem add = remoteDeviceAdapter.getFirstOfTag(buttonTag);
            if(add == null) {
                remoteDeviceAdapter.addItem(ResolveItem.createButton(
                        this,
                        buttonTag,
                        null,
                        aboutTitle,
                        ResourcesCompat.getDrawable(
                                getResources(),
                                buttonIcon,
                                getTheme()
                        )
                ), needAdd);
            }
        }

        if(remoteDeviceAdapter.getCount() == 0) {
            mStatusText.setText(getString(mDiscoveryInProgress ? R.string.device_discovery_searching : R.string.device_discovery_nothing_found));
            mStatusText.setVisibility(View.VISIBLE);
        }
        else {
            mStatusText.setText("");
            mStatusText.setVisibility(View.GONE);
        }
    }

    private void sendToRemoteDevice(IRemoteDevice device, File file) {
        // Network transfers run on a background thread because Android forbids network I/O on the
        // main thread.
        ThreadManager.getInstance().runBackground(() -> {
            uploadFileToRemoteDevice(device, file);
        });
    }

    private void sendToRemoteDevice(IRemoteDevice device, Uri uri) {
        ThreadManager.getInstance().runBackground(() -> {
            downloadOnRemoteDevice(device, uri);
        });
    }

    /**
     * Asks an AceCast device to fetch the URI itself. It sends a POST with transfer id, action and
     * download_url as query parameters and no body. Other device types fail with a toast. Only the
     * connect timeout is set to 30 s.
     */
    private void downloadOnRemoteDevice(IRemoteDevice device, Uri uri) {
        try {
            if(!device.isAceCast()) {
                throw new Exception("Can only send to acecast device");
            }

            int enginePort = ((IxriTraRemoteDevice) device).getEnginePort();
            String transferId = UUID.randomUUID().toString();
            URL url = new URL("http", device.getIpAddress(),
                    enginePort, "/api/v1/upload?transfer_id=" + URLEncoder.encode(transferId, "UTF-8") +
                    "&action=" + URLEncoder.encode("download", "UTF-8") +
                    "&download_url=" + URLEncoder.encode(uri.toString(), "UTF-8")
            );
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("POST");
            connection.setConnectTimeout(30 * 1000);
            connection.setDoInput(true);

            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String output;
            while((output = br.readLine()) != null) {
                sb.append(output);
            }
            br.close();

            Log.d(TAG, "response: " + sb.toString());
            IxriTra.toast("Download finished");
        }
        catch(Throwable e) {
            IxriTra.toast("Failed to download file on a remote device");
            Logger.e(TAG, "Failed to download file on a remote device", e);
        }
    }

    /**
     * Streams the file as the POST body in 8 KiB chunks with an explicit Content-Length. Filename
     * and MIME type travel as query parameters. Any failure, including a missing file or a
     * non-AceCast device, ends in a failure toast.
     */
    private void uploadFileToRemoteDevice(IRemoteDevice device, File file) {
        try {
            if(!file.exists()) {
                throw new Exception("File does not exist: " + file.getAbsolutePath());
            }
            if(!device.isAceCast()) {
                throw new Exception("Can only send to acecast device");
            }

            int enginePort = ((IxriTraRemoteDevice)device).getEnginePort();
            String transferId = UUID.randomUUID().toString();
            String filename = file.getName();
            URL url = new URL("http", device.getIpAddress(),
                    enginePort, "/api/v1/upload?transfer_id=" + URLEncoder.encode(transferId, "UTF-8") +
                    "&action=" + URLEncoder.encode("download", "UTF-8") +
                    "&filename=" + URLEncoder.encode(filename, "UTF-8") +
                    "&mime=" + URLEncoder.encode(mMime, "UTF-8")
            );
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("POST");
            connection.setConnectTimeout(30 * 1000);
            connection.setDoInput(true);
            connection.setRequestProperty("Content-Length", Long.toString(file.length()));
            connection.setRequestProperty("Content-Type", "application/octet-stream");

            // upload
            byte[] buf = new byte[8192];
            OutputStream os = connection.getOutputStream();
            FileInputStream input = new FileInputStream(file);
            BufferedInputStream bufferedInput = new BufferedInputStream(input, 8192);
            int bytesRead;
            while((bytesRead = bufferedInput.read(buf, 0, buf.length)) != -1) {
                os.write(buf, 0, bytesRead);
            }

            bufferedInput.close();
            os.flush();
            os.close();

            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String output;
            while((output = br.readLine()) != null) {
                sb.append(output);
            }
            br.close();

            Log.d(TAG, "response: " + sb.toString());

            IxriTra.toast("File transferred");
        }
        catch (Throwable e) {
            IxriTra.toast("Failed to send file");
            Logger.e(TAG, "Failed to send file", e);
        }
    }

    private void initAds() {
        // Refreshes the consent state before asking, so requestConsentIfNeeded decides from
        // current data.
        if (IxriTra.shouldRequestGDPRConsent()) {
            Logger.v(TAG, "initAds: check consent");

            ConsentManager consentManager = IxriTra.getConsentManager();
            consentManager.refresh(this);
            consentManager.requestConsentIfNeeded(this);
        }
        else {
            Logger.v(TAG, "initAds: skip consent");
        }
    }

    /**
     * Skips players whose intents must be proxied when this content may not be proxied. Only the
     * first matching app is used. Non-premium users see whether the player is free or
     * premium-only.
     */
    private void addSpecificPlayer(List<ResolveItem> itemList, String packageName, String className, boolean requiresPremium) {
        if(IxriTra.shouldProxyIntent(packageName)) {
            if(!canProxyIntent) {
                return;
            }
        }

        List<ResolveInfo> apps = IxriTra.getSpecificPlayer(packageName);
        if(!apps.isEmpty()) {
            ResolveItem item = new ResolveItem(this, mUseDarkIcons, apps.get(0), className);
            // This lets filterItems keep the entry even when the package is an IxriTra app.
            item.setAllowIxriTraApp(true);
            if(!getHasPremium()) {
                if(requiresPremium) {
                    item.setSubtitle(getString(R.string.for_premium_users));
                }
                else {
                    item.setSubtitle(getString(R.string.for_free));
                }
            }

            itemList.add(item);
        }
    }

    private boolean getHasPremium() {
        return IxriTraEngineBaseApplication.hasPremium();
    }

    /**
     * Reads the playlist; local content is saved with savePlaylistToFile and that file's URI is
     * used. The playlist is then recorded in history, parsed, set as current with no remote
     * device, and opened in the app. Finishing sets no result, and Android's default result is
     * RESULT_CANCELED. An empty parse or error leaves the chooser open.
     */
    private void handleOpenInIxriTra() {
        if(mPlaylistUri == null) {
            Logger.e(TAG, "handleOpenInIxriTra: missing playlist URI");
            return;
        }

        try {
            PlaylistIntentHelper.ReadPlaylistResult result = PlaylistIntentHelper.readPlaylist(
                    this,
                    mPlaylistUri
            );

            String playlistUri;
            if(result.isLocalFile) {
                // save local file
                playlistUri = PlaylistIntentHelper.savePlaylistToFile(this, result.playlistContent, false).toString();
            }
            else {
                playlistUri = mPlaylistUri;
            }

            PlaylistIntentHelper.addPlaylistToHistory(this, playlistUri);

            List<M3uPlaylistItem> m3uItems = M3uPlaylistParser.INSTANCE.parse(result.playlistContent);
            if(m3uItems.isEmpty()) {
                Logger.e(TAG, "handleOpenInIxriTra: no items parsed from playlist");
                return;
            }

            PlaybackManager mgr = PlaybackManager.getInstance();
            if(mgr != null) {
                mgr.setCurrentRemoteDevice(null, false, false);
            }

            M3uPlaylistManager.INSTANCE.setCurrentPlaylist(playlistUri, m3uItems, null);

            IntentHelper.showPlaylist(this);

            finish();
        }
        catch(Exception e) {
            Logger.e(TAG, "handleOpenInIxriTra: error: " + e.getMessage(), e);
        }
    }

    /**
     * Posted by startDiscoveryIfNeeded; it only clears the progress state and does not stop
     * discovery.
     */
    private final Runnable mFinishDiscoveryTask = new Runnable() {
        @Override
        public void run() {
            Logger.v(TAG, "discovery finished: found=" + remoteDeviceAdapter.getCount());
            setDiscoveryInProgress(false);
        }
    };

    /**
     * Clears the window background and dim so only the layout's own backgrounds show. On phones
     * the system bars become transparent, while TV gets a black navigation bar.
     */
    private void setupBackground() {
        android.view.Window window = getWindow();
        if (window != null) {
            // Make the window background fully transparent so the content below shows through
            window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
            
            // Remove dim overlay
            window.setDimAmount(0f);
            
            // Ensure window allows drawing behind system bars
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            
            if (!IxriTra.isAndroidTv()) {
                // Make status bar and navigation bar transparent
                window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
                window.setNavigationBarColor(android.graphics.Color.TRANSPARENT);
            } else {
                window.setNavigationBarColor(androidx.core.content.ContextCompat.getColor(this, R.color.black));
            }
        }
    }

    /**
     * Every layout is made full size. Portrait phones also anchor the window to the bottom so the
     * menu sits like a sheet; landscape keeps default gravity.
     */
    private void setupLayout() {
        android.view.Window window = getWindow();
        if (window != null) {
            if (IxriTra.isAndroidTv()) {
                window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                window.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                window.addFlags(android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                window.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT);
                if (!isLandscapeOrientation()) {
                    window.setGravity(android.view.Gravity.BOTTOM);
                }
            }
        }
    }

    /**
     * Acts only for premium playlists that arrive with a player in the extras. An auto player
     * becomes the app's own player. The own player opens internally on TV or in the app elsewhere,
     * other local apps open externally, and remote players lead to no automatic action, so the
     * menu is shown.
     */
    private void checkSelectedPlayer() {
        if(!isPlaylist()) {
            // not a playlist
            return;
        }

        if(!getHasPremium()) {
            return;
        }

        SelectedPlayer preferredPlayer = null;
        if(getIntent().hasExtra("org.ixritra.EXTRA_SELECTED_PLAYER")) {
            Log.v(TAG, "checkSelectedPlayer: got selected player from extras");
            preferredPlayer = SelectedPlayer.fromIntentExtra(getIntent());
        }

        if(preferredPlayer != null && preferredPlayer.isAutoPlayer()) {
            preferredPlayer = SelectedPlayer.getOurPlayer();
            Logger.v(TAG, "checkSelectedPlayer: selected auto player: " + preferredPlayer);
        }

        if(preferredPlayer != null) {
            if(preferredPlayer.isOurPlayer()) {
                if(IxriTra.isAndroidTv()) {
                    Logger.v(TAG, "checkSelectedPlayer: open in internal player on tv");
                    openPlaylistInInternalPlayerTv();
                }
                else {
                    Logger.v(TAG, "checkSelectedPlayer: open in app");
                    handleOpenInIxriTra();
                }
            }
            else if(!preferredPlayer.isRemotePlayer()) {
                Logger.v(TAG, "checkSelectedPlayer: open in external player: " + preferredPlayer);
                openPlaylistInExternalPlayer(preferredPlayer);
            }
        }
    }

    /**
     * Draws behind system bars and reapplies insets as padding. In portrait, the top inset goes to
     * the dismiss area and the sides and bottom to the root, so the sheet clears the navigation
     * bar while the tap-to-close area clears the status bar.
     */
    private void initEdgeToEdge() {
        View rootContainer = findViewById(R.id.root_container);
        
        // Enable edge-to-edge
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        
        // Lay out content behind the system bars
        if (!IxriTra.isAndroidTv()) {
            getWindow().getDecorView().setSystemUiVisibility(
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        
            // For API 28+, also allow drawing into the display cutout area
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode = android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(lp);
            }
        }

        // Pad the root container by the system bar insets
        ViewCompat.setOnApplyWindowInsetsListener(rootContainer, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            if (IxriTra.isAndroidTv() || isLandscapeOrientation()) {
                // TV and landscape overlays: apply full padding to edges
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            } else {
                // Portrait smartphone: the top inset is applied by the dismiss area container
                v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            }
            return insets;
        });

        if(!IxriTra.isAndroidTv() && !isLandscapeOrientation()) {
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.dismiss_area_container), (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, 0);
                return insets;
            });
        }
    }

    /**
     * Looks up views found in all three layouts; buttons missing from a layout are skipped.
     */
    private void initViewsCommon() {
        localPlayersList = (ListView) findViewById(R.id.local_players_list);
        playableItemsContainer = findViewById(R.id.playable_items_container);
        playableItemsList = (ListView) findViewById(R.id.playable_items_list);
        premiumBannerContainerLocalPlayers = findViewById(R.id.premium_banner_container_local_players);
        premiumBannerContainerRemoteDevices = findViewById(R.id.premium_banner_container_remote_devices);
        remoteDeviceListContainer = findViewById(R.id.remote_device_list_container);
        remoteDeviceList = (ListView) findViewById(R.id.remote_device_list);
        downloadableStreamsContainer = findViewById(R.id.downloadable_streams_container);
        downloadableStreamsList = (ListView) findViewById(R.id.downloadable_streams_list);
        aceCastMenuContainer = findViewById(R.id.acecast_menu_container);
        aceCastMenuList = (ListView) findViewById(R.id.acecast_menu_list);

        mProgressBar = (ProgressBar) findViewById(R.id.progress);
        mStatusText = (TextView) findViewById(R.id.status_text);
        mButtonRetry = (Button) findViewById(R.id.button_retry);
        mButtonBack = (Button) findViewById(R.id.button_back);
        mButtonAddDevice = (Button) findViewById(R.id.button_add_device);

        if(mButtonRetry != null) {
            mButtonRetry.setOnClickListener(this);
        }
        if(mButtonBack != null) {
            mButtonBack.setOnClickListener(this);
        }
        if(mButtonAddDevice != null) {
            mButtonAddDevice.setOnClickListener(this);
        }
    }

    /**
     * Item clicks are forwarded to performClick so D-pad selection reaches the row listener set in
     * getView. The back button uses goBackOrHome rather than goBack.
     */
    private void initViewsTv() {
        premiumBannerContainerMain = findViewById(R.id.premium_banner_container_main);
        openPlaylistContainer = findViewById(R.id.open_playlist_container);
        openContentContainer = findViewById(R.id.open_content_container);
        openContentAllPlayers = findViewById(R.id.open_content_all_players);
        openContentFreePlayers = findViewById(R.id.open_content_free_players);
        openContentPremiumPlayers = findViewById(R.id.open_content_premium_players);
        openContentOtherOptions = findViewById(R.id.open_content_other_options);
        openContentOtherPlayers = findViewById(R.id.open_content_other_players);
        mainMenuListPlaylist = (ListView) findViewById(R.id.main_menu_list_playlist);
        mainMenuListAll = (ListView) findViewById(R.id.main_menu_list_all);
        mainMenuListFree = (ListView) findViewById(R.id.main_menu_list_free);
        mainMenuListPremium = (ListView) findViewById(R.id.main_menu_list_premium);
        mainMenuListOther = (ListView) findViewById(R.id.main_menu_list_other);
        topButtonBack = findViewById(R.id.top_button_back);
        topButtonBackLabel = (TextView)findViewById(R.id.top_button_back_label);

        // forward list item clicks to the item view
        mainMenuListPlaylist.setOnItemClickListener((parent, view, position, id) -> view.performClick());
        mainMenuListAll.setOnItemClickListener((parent, view, position, id) -> view.performClick());
        mainMenuListFree.setOnItemClickListener((parent, view, position, id) -> view.performClick());
        mainMenuListPremium.setOnItemClickListener((parent, view, position, id) -> view.performClick());
        mainMenuListOther.setOnItemClickListener((parent, view, position, id) -> view.performClick());
        localPlayersList.setOnItemClickListener((parent, view, position, id) -> view.performClick());

        topButtonBack.setOnClickListener((View v) -> {
            performVibration();
            goBackOrHome();
        });
    }

    /**
     * Landscape has its own back and close buttons; close exits with result 2 like the portrait
     * close button.
     */
    private void initViewsLandscape() {
        premiumBannerContainerMain = findViewById(R.id.premium_banner_container_main);
        mainTitle = (TextView) findViewById(R.id.main_title);
        mainSubtitle = (TextView) findViewById(R.id.main_subtitle);
        topButtonBack = findViewById(R.id.top_button_back);
        topButtonClose = findViewById(R.id.top_button_close);
        mainMenuContainer = findViewById(R.id.main_menu_container);
        mainMenuList = (ListView) findViewById(R.id.main_menu_list);
        localPlayersContainer = findViewById(R.id.local_players_container);

        topButtonBack.setOnClickListener((View v) -> {
            performVibration();
            goBack();
        });

        topButtonClose.setOnClickListener((View v) -> {
            performVibration();
            exitCloseCaller();
        });
    }

    /**
     * On the main menu, a chooser not opened from the main activity goes home instead of closing;
     * every other case uses goBack.
     */
    private void goBackOrHome() {
        if(mFromMainActivity || !(displayMode == DisplayMode.MAIN_MENU)) {
            goBack();
        }
        else {
            goHome();
        }
    }

    /**
     * A tap on the dismiss area outside the sheet closes the chooser with result 2. The test
     * buttons and their container are hidden.
     */
    private void initViewsSmartphone() {
        mainTitle = (TextView) findViewById(R.id.main_title);
        mainSubtitle = (TextView) findViewById(R.id.main_subtitle);
        mainMenuContainer = findViewById(R.id.main_menu_container);
        mainMenuList = (ListView) findViewById(R.id.main_menu_list);
        localPlayersContainer = findViewById(R.id.local_players_container);
        View dismissArea = findViewById(R.id.dismiss_area);
        if (dismissArea != null) {
            dismissArea.setOnClickListener((View v) -> {
                performVibration();
                exitCloseCaller();
            });
        }
        buttonBackPortrait = (ImageButton) findViewById(R.id.button_back_portrait);
        buttonClosePortrait = (ImageButton) findViewById(R.id.button_close_portrait);
        if (buttonBackPortrait != null) {
            buttonBackPortrait.setOnClickListener((View v) -> {
                performVibration();
                goBack();
            });
        }
        if (buttonClosePortrait != null) {
            buttonClosePortrait.setOnClickListener((View v) -> {
                performVibration();
                exitCloseCaller();
            });
        }
        mTestButtonHome = (Button) findViewById(R.id.test_button_home);
        mTestButtonPremium = (Button) findViewById(R.id.test_button_premium);
        mTestButtonAccount = (Button) findViewById(R.id.test_button_account);

        if(mTestButtonHome != null) {
            mTestButtonHome.setVisibility(View.GONE);
        }
        if(mTestButtonPremium != null) {
            mTestButtonPremium.setVisibility(View.GONE);
        }
        if(mTestButtonAccount != null) {
            mTestButtonAccount.setVisibility(View.GONE);
        }

        View testButtonsContainer = findViewById(R.id.test_buttons_container);
        if(testButtonsContainer != null) {
            testButtonsContainer.setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("unused") private void goHomeFromSmartphone(View v) { goHome(); }

    @SuppressWarnings("unused") private void goPremiumFromSmartphone(View v) { goPremium(); }

    @SuppressWarnings("unused") private void goAccountFromSmartphone(View v) { goAccount(); }

    /**
     * An empty subtitle is made INVISIBLE rather than GONE, so its space stays and the title does
     * not shift between screens.
     */
    private void showMainTitle(String title, String subtitle) {
        mainTitle.setText(title);
        mainTitle.setVisibility(View.VISIBLE);
        if(TextUtils.isEmpty(subtitle)) {
            mainSubtitle.setVisibility(View.INVISIBLE);
        }
        else {
            mainSubtitle.setText(subtitle);
            mainSubtitle.setVisibility(View.VISIBLE);
        }
    }

    private void hideMainTitle() {
        mainTitle.setVisibility(View.GONE);
        mainSubtitle.setVisibility(View.GONE);
    }

    /**
     * Normally shows the player list and the container while hiding playable items. Notification
     * mode hides the player list and shows container and items only when items exist.
     */
    private void updatePlayableItemsContainer(View playerListView) {
        boolean showPlayerList = true;
        boolean showContainer = true;
        boolean showPlayableItems = false;

        // notification mode shows playable items instead of the player list
        if (isNotificationMode()) {
            showPlayerList = false;
            showContainer = hasPlayableItems();
            showPlayableItems = showContainer;
        }

        if (playerListView != null) {
            playerListView.setVisibility(showPlayerList ? View.VISIBLE : View.GONE);
        }
        if (playableItemsContainer != null) {
            playableItemsContainer.setVisibility(showContainer ? View.VISIBLE : View.GONE);
        }
        if (playableItemsList != null) {
            playableItemsList.setVisibility(showPlayableItems ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Keeps the list it is given rather than a copy, so filterItems, clear and add change the
     * caller's list as well. That matters where one list object is shared, such as
     * mDownloadableItems.
     */
    private class MyAdapter extends BaseAdapter {
        private final List<ResolveItem> mItems;
        private boolean mDisableItems;

        MyAdapter() {
            mItems = new ArrayList<>();
            mDisableItems = false;
        }

        MyAdapter(List<ResolveItem> items) {
            mItems = items;
            mDisableItems = false;

            // Filtering at construction removes duplicates and app-owned packages before the first
            // draw.
            filterItems();
        }

        MyAdapter(List<ResolveItem> items, boolean disable) {
            mItems = items;
            mDisableItems = disable;

            filterItems();
        }

        /**
         * Does not refresh the list; the flag takes effect when rows are next drawn and is read
         * again on each click.
         */
        void setDisableItems(boolean value) {
            mDisableItems = value;
        }

        /**
         * No refresh here; callers follow with addDevice or updateStatus, which refresh or add
         * rows.
         */
        void clear() {
            mItems.clear();
        }

        void addItem(ResolveItem item) {
            addItem(item, false);
        }

        /**
         * Inserting at position 0 places the AceCast menu button above the discovered devices.
         */
        void addItem(ResolveItem item, boolean top) {
            if(top) {
                mItems.add(0, item);
            }
            else {
                mItems.add(item);
            }
            notifyDataSetChanged();
        }

        /**
         * Removes only the first row with the tag. It breaks right after removing, so the for-each
         * loop never continues over a changed list. It does not refresh; callers rely on a later
         * addItem or notifyDataSetChanged.
         */
        void removeByTag(String tag) {
            for(ResolveItem item : mItems) {
                if(TextUtils.equals(item.getTag(), tag)) {
                    mItems.remove(item);
                    break;
                }
            }
        }

        /**
         * Skips null devices and any device whose id is already listed. The row gets a free flag
         * for premium-only single content. filterItems affects only app rows, so device rows stay.
         */
        void addDevice(IRemoteDevice device) {
            if(device == null) {
                return;
            }

            boolean found = false;
            for (ResolveItem item : mItems) {
                IRemoteDevice existingDevice = item.getRemoteDevice();
                if(existingDevice != null && existingDevice.getId().equals(device.getId())) {
                    found = true;
                    break;
                }
            }

            if(!found) {
                mItems.add(new ResolveItem(ResolverActivity.this, mUseDarkIcons, device, externalPlayerRequirePremium && mPlaylistUri == null));
                filterItems();
                notifyDataSetChanged();
            }
        }

        /**
         * The loop keeps the last row with a matching id; one row is removed per call.
         */
        void removeDevice(IRemoteDevice device) {
            if(device == null) {
                return;
            }

            ResolveItem toRemove = null;
            for (ResolveItem item : mItems) {
                IRemoteDevice existingDevice = item.getRemoteDevice();
                if(existingDevice != null && existingDevice.getId().equals(device.getId())) {
                    toRemove = item;
                }
            }
            if(toRemove != null) {
                mItems.remove(toRemove);
                filterItems();
                notifyDataSetChanged();
            }
        }

        /**
         * Drops IxriTra packages unless the item allows them, and keeps only the first entry per
         * package. Because callers add known players before installed ones, a known entry wins
         * over an installed duplicate of the same package. Example: [known com.x, installed com.x,
         * installed com.y] becomes [known com.x, installed com.y].
         */
        private void filterItems() {
            Set<String> packages = new HashSet<>();
            List<ResolveItem> toRemove = new ArrayList<>();

            for(ResolveItem item: mItems) {
                // only android apps are filtered
                if(item.getType() != 0)
                    continue;

                String packageName = item.getPackageName();
                if(packageName == null)
                    continue;

                if(IxriTra.isIxriTraApp(packageName) && !item.getAllowIxriTraApp()) {
                    Log.d(TAG, "filterItems: remove our player from resolved: packageName=" + packageName);
                    toRemove.add(item);
                }
                else if(packages.contains(packageName)) {
                    Log.d(TAG, "filterItems: remove player: packageName=" + packageName);
                    toRemove.add(item);
                }
                else {
                    packages.add(packageName);
                }
            }

            // Removal happens after the loop so the list is not changed while it is being
            // iterated.
            if(!toRemove.isEmpty()) {
                for (ResolveItem item : toRemove) {
                    mItems.remove(item);
                }
            }
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int i) {
            return mItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is just the position, so ids change when rows are inserted or removed.
            return i;
        }

        /**
         * updateStatus uses type 2 here to tell whether an AceCast device is listed.
         */
        public ResolveItem getFirstOfType(int type) {
            for(ResolveItem item: mItems) {
                if(item.getType() == type) {
                    return item;
                }
            }
            return null;
        }

        public ResolveItem getFirstOfTag(String tag) {
            for(ResolveItem item: mItems) {
                if(Objects.equals(item.getTag(), tag)) {
                    return item;
                }
            }
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            ResolveItem item = mItems.get(position);

            if (null == convertView && null != inflater) {
                convertView = inflater.inflate(R.layout.resolver_item, parent, false);

                convertView.setOnClickListener(v -> {
                    ResolveItem i = (ResolveItem)v.getTag(R.id.tag_resolver_item);
                    if(i != null && !mDisableItems) {
                        performVibration();
                        onItemClicked(i);
                    }
                });
            }

            if(null != convertView) {
                convertView.setTag(R.id.tag_resolver_item, item);

                TextView title = (TextView) convertView.findViewById(R.id.title);
                TextView subtitleView = (TextView) convertView.findViewById(R.id.subtitle);

                title.setText(item.getLabel());

                String subtitle = item.getSubtitle();
                if(TextUtils.isEmpty(subtitle)) {
                    subtitleView.setVisibility(View.GONE);
                }
                else {
                    subtitleView.setText(subtitle);
                    subtitleView.setVisibility(View.VISIBLE);
                }

                ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
                Drawable iconDrawable = item.getIconDrawable();
                String iconUrl = item.getIconUrl();

                if(icon != null) {
                    // Clearing cancels a pending image load for the row's previous item, which
                    // could otherwise replace the new icon after recycling.
                    Glide.with(ResolverActivity.this).clear(icon);

                    if(iconDrawable != null) {
                        icon.setVisibility(View.VISIBLE);
                        icon.setImageDrawable(iconDrawable);
                    }
                    else if(iconUrl != null) {
                        icon.setVisibility(View.VISIBLE);
                        Glide.with(ResolverActivity.this)
                                .load(iconUrl)
                                .into(icon);
                    }
                    else {
                        icon.setVisibility(View.GONE);
                    }
                }

                // Disabled rows get 0.75 alpha and grey 0xFF808080 titles. The else branch resets
                // alpha, state and text appearance because a reused row may have been disabled
                // before.
                if(mDisableItems) {
                    convertView.setAlpha(0.75f);
                    convertView.setEnabled(false);
                    convertView.setClickable(false);
                    title.setTextColor(0xFF808080);

                    if(icon != null) {
                        icon.setAlpha(0.75f);
                    }
                }
                else {
                    convertView.setAlpha(1f);
                    convertView.setEnabled(true);
                    convertView.setClickable(true);
                    title.setTextAppearance(ResolverActivity.this, android.R.style.TextAppearance_Small);

                    if(icon != null) {
                        icon.setAlpha(1f);
                    }
                }
            }

            return convertView;
        }

        @Override
        public int getItemViewType(int pos) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }
    }
}
