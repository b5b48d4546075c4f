/*
 * Runs a channel sync with a progress display and then offers follow-up buttons. onStart
 * subscribes to engine readiness, which starts a full sync using the account and playlist options
 * from the arguments, and to playlist-updated events, which start a plain reload. Each reload sets
 * the channel count to -1, shows the progress bar and strips every button except OK.
 * onSyncFinished stores the count, hides the progress bar, adds the sign-in and add-content
 * buttons, and schedules an automatic close one minute later if any channels were loaded. A count
 * of -1 marks a sync in progress, and it selects the description and info texts in updateProgress.
 */
package org.ixritra.tvapp.setup;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.controller.Engine;
import org.ixritra.sdk.controller.api.response.AuthData;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.sdk.utils.MiscUtils;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.TvApplication;

public class SyncingFragment extends BaseGuidedStepFragment {
    /**
     * 60*1000 = 60000 ms, so the screen stays up for one minute after a sync that loaded channels.
     */
    private static final int MIN_DISPLAY_TIME_MILLIS = 60*1000;
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_SYNC_ACCOUNT = "sync_account";
    private static final String ARG_SYNC_SINGLE_ITEM = "sync_single_item";
    private static final String ARG_EXTERNAL_PLAYLIST_ID = "external_playlist_id";
    /**
     * Given in dp and converted to pixels before it is subtracted from the title's top edge.
     */
    private static final int PROGRESS_INFO_TOP_MARGIN = 16;
    private static final long ACTION_OK = 0;
    private static final long ACTION_ADD_CONTENT = 1;
    private static final long ACTION_SIGN_IN = 2;
    private static final long ACTION_SEARCH = 3;

    private ProgressBar mProgressBar;
    private TextView mAccountText;
    private TextView mInfoText;
    private CompositeDisposable mSubscriptions;
    private View mProgressInfoContainer;
    /**
     * Set once a delayed close has been posted and never cleared, so later sync completions do not
     * post more closes.
     */
    private boolean mFinishing;
    private boolean mSyncAccount = true;
    private boolean mSyncSingleItem = false;
    /**
     * -1 means no external playlist. Any other value switches the title and description to the
     * import wording and is passed to the sync.
     */
    private int mExternalPlaylistId = -1;
    /**
     * Login and auth state are copied from the engine in updateAccount and read by updateProgress
     * and getDefaultDescription.
     */
    private String mLogin;
    private boolean mAuthInProgress = true;
    /**
     * -1 while a sync is running or before the first one ends; otherwise the number of channels
     * from the last finished sync.
     */
    private int mChannelsCount = -1;

    /**
     * Stores the options as fragment arguments so they survive re-creation. onCreate reads them
     * back with the same defaults as the field initializers.
     */
    public static SyncingFragment newInstance(MainActivityContract activity, boolean syncAccount, boolean syncSingleItem, int playlistId) {
        SyncingFragment frag = new SyncingFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SYNC_ACCOUNT, syncAccount);
        args.putBoolean(ARG_SYNC_SINGLE_ITEM, syncSingleItem);
        args.putInt(ARG_EXTERNAL_PLAYLIST_ID, playlistId);
        frag.setArguments(args);
        return frag;
    }

    private void onSyncFinished(int channels) {
        // Stored before showSyncProgress(false), because that call's updateProgress reads the
        // count; for example, 42 produces the plural "loaded channels" text for 42.
        mChannelsCount = channels;

        showSyncProgress(false);

        Context context = requireContext();
        List<GuidedAction> actions = getButtonActions();

        if(mSyncAccount) {
            // The sign-in button is only offered when account sync was requested and nobody is
            // signed in. The -1 checks keep each button single if it is already present.
            if(!isSignedIn()) {
                if(findButtonActionPositionById(ACTION_SIGN_IN) == -1) {
                    actions.add(new GuidedAction.Builder(context)
                            .id(ACTION_SIGN_IN)
                            .title(R.string.sign_in)
                            .build()
                    );
                }
            }
        }

        if(findButtonActionPositionById(ACTION_ADD_CONTENT) == -1) {
            actions.add(new GuidedAction.Builder(context)
                    .id(ACTION_ADD_CONTENT)
                    .title(R.string.sync_done_button_add_content)
                    .build()
            );
        }

        setButtonActions(actions);

        // With zero channels the screen stays open with its buttons; only a positive count
        // schedules the automatic close.
        if(channels > 0) {
            closeFragmentIfNeeded();
        }
    }

    private void closeFragmentIfNeeded() {
        if(!mFinishing) {
            mFinishing = true;

            // wait a minute before closing the fragment
            new Handler().postDelayed(this::closeFragment, MIN_DISPLAY_TIME_MILLIS);
        }
    }

    private void closeFragment() {
        // only while this step is still the one shown
        if(isResumed()) {
            moveToPrevFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null) {
            // Without arguments the field initializers remain in place: account sync on, single
            // item off, playlist -1.
            mSyncAccount = getArguments().getBoolean(ARG_SYNC_ACCOUNT, true);
            mSyncSingleItem = getArguments().getBoolean(ARG_SYNC_SINGLE_ITEM, false);
            mExternalPlaylistId = getArguments().getInt(ARG_EXTERNAL_PLAYLIST_ID, -1);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if(view != null) {
            mProgressInfoContainer = view.findViewById(R.id.progress_info_container);
            mProgressBar = view.findViewById(R.id.progress);
            mAccountText = view.findViewById(R.id.account);
            mInfoText = view.findViewById(R.id.info);

            // align progress info with the guidance title
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Context context = getContext();
                    Rect titleRect = new Rect();
                    View guidanceTitleView = view.findViewById(R.id.guidance_title);
                    // The title's drawing rect is translated into its parent's coordinates, so
                    // titleRect.top is the title's offset within that parent.
                    guidanceTitleView.getDrawingRect(titleRect);
                    ((ViewGroup)guidanceTitleView.getParent()).offsetDescendantRectToMyCoords(guidanceTitleView, titleRect);

                    // remove listener and do not run it again
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    if(mProgressInfoContainer != null && context != null) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mProgressInfoContainer.getLayoutParams();
                        int offsetPx = MiscUtils.dpToPixels(context, PROGRESS_INFO_TOP_MARGIN);
                        // For example, with the title top at 100 px and 16 dp converting to 32 px
                        // at density 2, the top margin becomes 68.
                        params.topMargin = titleRect.top - offsetPx;
                        mProgressInfoContainer.setLayoutParams(params);
                    }
                }
            });
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs before the subscriptions so the account line and texts are filled in before any
        // sync starts.
        updateAccount();

        // Created anew on every onStart, because the instance disposed in onStop cannot hold new
        // subscriptions.
        mSubscriptions = new CompositeDisposable();

        mSubscriptions.add(
                IxriTra.engineReady()
                        .subscribe(
                                isReady -> {
                                    if(isReady) {
                                        // A ready signal starts a full sync with the configured
                                        // options; a false value is ignored.
                                        reloadPlaylist(true);
                                    }
                                },
                                Logger::e
                        )
        );

        // Receive playlist-updated event
        mSubscriptions.add(
                IxriTra.engineEvent()
                        .subscribe(
                                event -> {
                                    // A playlist update reloads without account sync and with no
                                    // specific playlist (-1).
                                    if(event.getName().equals("playlist-updated")) {
                                        reloadPlaylist(false);
                                    }
                                },
                                Logger::e
                        )
        );
    }

    @Override
    public void onStop() {
        super.onStop();

        // Ends both engine streams until the next onStart.
        mSubscriptions.dispose();
    }

    @NonNull
    @Override
    public GuidedActionsStylist onCreateActionsStylist() {
        return new GuidedActionsStylist() {
            @Override
            public int onProvideLayoutId() {
                return R.layout.lb_custom_guidedactions_syncing;
            }
        };
    }

    private void resetState() {
        mChannelsCount = -1;
    }

    private void reloadPlaylist(boolean sync) {
        boolean syncAccount;
        int playlistId;
        if(sync) {
            // Only the initial sync uses the argument options; reloads pass false and -1.
            syncAccount = mSyncAccount;
            playlistId = mExternalPlaylistId;
        }
        else {
            syncAccount = false;
            playlistId = -1;
        }

        resetState();
        showSyncProgress(true);

        // The sync result is a list of updated channels, and only its size is used. Errors are
        // only logged, so the progress display stays shown.
        addSubscription(TvApplication.getInstance().getChannelDataManager().sync(
                syncAccount,
                playlistId)
                .subscribe(
                        updatedChannels -> {
                            onSyncFinished(updatedChannels.size());
                        },
                        Logger::e
                )
        );
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(
                getFragmentTitle(),
                getDefaultDescription(),
                null,
                null
        );
    }

    private String getFragmentTitle() {
        // Import wording is used when a specific playlist or a single item is being synced;
        // otherwise the account-sync wording is used.
        if(mExternalPlaylistId != -1 || mSyncSingleItem) {
            return getString(R.string.importing_data);
        }
        else {
            return getString(R.string.syncing_account);
        }
    }

    @Override
    protected String getDefaultDescription() {
        if(mExternalPlaylistId != -1 || mSyncSingleItem) {
            if(mChannelsCount == -1) {
                return getString(R.string.data_import_started);
            }
            else {
                return getString(R.string.data_import_finished);
            }
        }
        else {
            if(mChannelsCount == -1) {
                return getString(R.string.sync_started);
            }
            else {
                // After an account sync, an empty login selects the prompt to sign in instead of
                // the finished message.
                if(TextUtils.isEmpty(mLogin)) {
                    return getString(R.string.sync_need_to_sign_in);
                }
                else {
                    return getString(R.string.sync_finished);
                }
            }
        }
    }

    @Override
    public void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        super.onCreateButtonActions(actions, savedInstanceState);

        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_OK)
                .title(R.string.ok)
                .build()
        );
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        if(action.getId() == ACTION_OK) {
            moveToPrevFragment();
        }
        else if(action.getId() == ACTION_ADD_CONTENT) {
            // This step is removed from the back stack first, so going back from the next step
            // skips the syncing screen.
            removeThisFragmentFromBackStack();
            moveToNextFragment(new AddContentFragment());
        }
        else if(action.getId() == ACTION_SIGN_IN) {
            removeThisFragmentFromBackStack();
            moveToNextFragment(new SignInFragment());
        }
        else if(action.getId() == ACTION_SEARCH) {
            // Leaves this step and then opens search through the activity.
            moveToPrevFragment(true, false);
            activity.showSearch(false, true, false, false);
        }
    }

    @Override
    public void onSignIn(AuthData authData) {
        super.onSignIn(authData);

        // Refreshed first, so the account line and description show the new login before the
        // sign-in button is dropped.
        updateAccount();

        if(isSignedIn()) {
            List<GuidedAction> actions = getButtonActions();
            int signInPosition = findButtonActionPositionById(ACTION_SIGN_IN);
            if(signInPosition != -1) {
                actions.remove(signInPosition);
                setButtonActions(actions);
            }
        }
    }

    private void updateAccount() {
        Engine engine = activity.getEngine();
        mLogin = engine.getAuthLogin();
        mAuthInProgress = engine.isAuthInProgress();
        updateProgress();
    }

    private void updateProgress() {
        if(mSyncAccount) {
            // The account line is hidden while auth is running, when no login exists, or when
            // account sync was not requested.
            if(mAuthInProgress || TextUtils.isEmpty(mLogin)) {
                mAccountText.setVisibility(View.GONE);
            }
            else {
                mAccountText.setText(mLogin);
                mAccountText.setVisibility(View.VISIBLE);
            }
        }
        else {
            mAccountText.setVisibility(View.GONE);
        }

        // update description (default)
        getGuidanceStylist().getDescriptionView().setText(getDefaultDescription());

        if(mChannelsCount == -1) {
            mInfoText.setText(getString(R.string.please_wait_etc));
        }
        else {
            // The count is passed twice: once to choose the plural form and once as the format
            // argument.
            mInfoText.setText(getResources().getQuantityString(R.plurals.loaded_channels_count, mChannelsCount, mChannelsCount));
        }
    }

    private void showSyncProgress(boolean show) {
        if(show) {
            // Resetting the count here means any caller that shows progress also gets the waiting
            // texts.
            mChannelsCount = -1;
            mProgressBar.setVisibility(View.VISIBLE);

            // hide all buttons except OK
            List<GuidedAction> actions = getButtonActions();
            Iterator<GuidedAction> iter = actions.iterator();
            while(iter.hasNext()) {
                // Every button except OK is removed, so stale follow-up buttons are not offered
                // during a new sync.
                if(iter.next().getId() != ACTION_OK) {
                    iter.remove();
                }
            }
            setButtonActions(actions);
        }
        else {
            mProgressBar.setVisibility(View.GONE);
        }
        updateProgress();
    }

    @Override
    protected Map<Long, String> getActionDescription() {
        // Descriptions are keyed by action id. The map is empty when no context is attached.
        Map<Long, String> map = new HashMap<>();

        Context context = getContext();
        if(context != null) {
            map.put(ACTION_ADD_CONTENT, context.getString(R.string.menu_desc_sync_add_content));
            map.put(ACTION_SIGN_IN, context.getString(R.string.menu_desc_sync_sign_in));
            map.put(ACTION_SEARCH, context.getString(R.string.menu_desc_sync_search));
        }

        return map;
    }
}
