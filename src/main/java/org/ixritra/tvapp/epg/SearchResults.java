/*
 * Drives the search results screen: a side panel of category positions next to an EPG-style table
 * of matching channels, plus a search form that replaces both. Key events from the activity go to
 * onKeyDown and onKeyUp, which route them by mActiveComponent to the fast-scroll helpers, the
 * table control or panel switches, and return a numeric code. Moving through the side panel
 * updates mPickerValue at once but starts a new search only after a one-second pause, through a
 * delayed handler message. Remote responses whose category no longer matches the picker are
 * dropped. attach and detach must bracket use, since they start and stop a 30-second refresh and
 * the focus locks.
 */
package org.ixritra.tvapp.epg;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.widget.SearchOrbView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.controller.api.response.GrouppedSearchResponse;
import org.ixritra.sdk.controller.api.response.SearchEpgResponse;
import org.ixritra.sdk.controller.api.response.SearchGroupResponse;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.tvapp.EPGChannel;
import org.ixritra.tvapp.EPGEvent;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.epg.epgGrid.FocusLocker;
import org.ixritra.tvapp.main.MainActivity;
import org.ixritra.tvapp.model.Channel;

/**
 * Implements Handler.Callback so the delayed category-change messages from mHandler arrive in
 * handleMessage.
 */
public class SearchResults implements Handler.Callback {
    private final static String TAG = "AS/SearchRes";

    /**
     * Default behaviour.
     */
    public static final int FLAG_SHOW_SEARCH_RESULTS_DEFAULT = 0;
    /**
     * Show left panel.
     */
    public static final int FLAG_SHOW_SEARCH_RESULTS_FORCE_SIDE_PANEL = 1 << 1;
    /**
     * Tune to last watched channel on back pressed in table.
     */
    public static final int FLAG_SHOW_SEARCH_RESULTS_TUNE_ON_EXIT = 1 << 2;
    /**
     * Return to EPG view on back pressed in table.
     */
    public static final int FLAG_SHOW_SEARCH_RESULTS_RETURN_TO_EPG = 1 << 3;

    /**
     * Source-only annotation on showSearchResults's parameter; the constants are distinct bits,
     * each tested with & there, and DEFAULT (0) sets none of them.
     */
    @IntDef({
            FLAG_SHOW_SEARCH_RESULTS_DEFAULT,
            FLAG_SHOW_SEARCH_RESULTS_FORCE_SIDE_PANEL,
            FLAG_SHOW_SEARCH_RESULTS_TUNE_ON_EXIT,
            FLAG_SHOW_SEARCH_RESULTS_RETURN_TO_EPG,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface ShowSearchResultsFlag {}

    /**
     * Values for mActiveComponent, which decides where onKeyDown and onKeyUp send each key.
     */
    private static final int COMPONENT_SIDE_PANEL = 0;
    private static final int COMPONENT_DATA_TABLE = 1;
    private static final int COMPONENT_SEARCH_VIEW = 2;
    /**
     * Period in milliseconds at which mUpdateTimeTask reposts itself.
     */
    private static final int NOTIFY_TIME_DELAY = 30000; /* = 30 sec */
    /**
     * Debounce delay in ms between the last side-panel move and the search it triggers;
     * MSG_SET_CATEGORY shares the number 1000 only as a message code.
     */
    private static final int DELAY_SET_CATEGORY = 1000;
    private static final int MSG_SET_CATEGORY = 1000;
    /**
     * Picker value of the first category: positions 0, 1 and 2 hold the language/country entry,
     * the blank separator and the all entry, so value 5 maps to getCategoryIds()[2].
     */
    private static final int PICKER_CATEGORY_OFFSET = 3;
    private MainActivity mActivity;
    private SearchForm mSearchForm;
    private SearchDataProvider mDataProvider;
    private FocusLocker mFocusLocker;
    /**
     * Labels in picker order, built once by updateGenres so that index i matches picker value i.
     */
    private List<String> mGenresList = new ArrayList<>();
    private SearchOrbView mSearchOrbView;

    /**
     * Category id of the results on screen, null meaning all categories; setCurrentCategory
     * compares it to decide whether a new search is needed.
     */
    @Nullable
    private String mCurrentCategory;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that builds this
     * object.
     */
    private Handler mHandler = new Handler(this);
    /**
     * Last remote response, kept for updateSearchResults to build the table from; null after
     * invalidate.
     */
    private GrouppedSearchResponse mSearchResults = null;

    /**
     * Starts at 0, which equals COMPONENT_SIDE_PANEL, so a first showSidePanel call does nothing
     * until another component has been set.
     */
    private int mActiveComponent;

    // main layout containers
    private View mDataContainer;
    private ViewGroup mSearchViewContainer;

    private CustomEpgView mCustomEpgView;
    private EpgViewControl mEpgViewControl;
    private TextView mSearchQuery;
    private float mTransitionX;
    private int mAnimDuration;
    private ProgressBar mProgress;

    /**
     * Current side-panel position, read and written only through getPickerValue and
     * setPickerValue.
     */
    private int mPickerValue = 0;
    /**
     * Back-press targets that onKeyUp checks in this order; set by showSearchForm and
     * showSearchResults.
     */
    private boolean mShowSearchResultsOnBackPress;
    private boolean mTuneOnBackPress;
    private boolean mShowEpgOnBackPress;

    private void removeScheduledCategoryChange() {
        mHandler.removeMessages(MSG_SET_CATEGORY);
    }

    private void scheduleCategoryChange(String category) {
        // Replaces any pending change, so while the user keeps scrolling only the last position is
        // searched, DELAY_SET_CATEGORY ms after the final move.
        removeScheduledCategoryChange();
        // The category id travels in msg.obj and reaches setCurrentCategory through handleMessage.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_CATEGORY, category), DELAY_SET_CATEGORY);
    }

    /**
     * FastScrollHelper.Holder to back fast scroll in DataTable
     */
    private FastScrollHelper.Holder mFastScrollHolderData = new FastScrollHelper.Holder(){
        @Override
        public void up(boolean scroll) {
            mEpgViewControl.up(scroll);
        }

        @Override
        public void down(boolean scroll) {
            // A false result from the table's down call ends the running vertical fast scroll
            // through the data helper.
            if (!mEpgViewControl.down(scroll)) {
                mFastScrollHelperData.finishVerticalScrollIfNeeded();
            }
        }

        @Override
        public void onFastScrollDone() {
            mEpgViewControl.postScroll(false);
        }
    };

    /**
     * FastScrollHelper.Holder to back fast scroll in side panel.
     */
    private FastScrollHelper.Holder mFastScrollHolderSidePanel = new FastScrollHelper.Holder() {
        @Override
        public void up(boolean scroll) {
            // Steps one position up and jumps over the separator at 1, so from 2 it lands on 0.
            int value = getPickerValue();
            value--;
            if (isPickerSeparator(value)) {
                value--;
            }
            setPickerValue(value, !scroll);
            onPositionChanged(value);
        }

        @Override
        public void down(boolean scroll) {
            int value = getPickerValue();
            value++;
            if (isPickerSeparator(value)) {
                value++;
            }
            // Stops past the last category: with 4 category ids the highest value is 6, and a step
            // to 7 returns without moving.
            if (value >= PICKER_CATEGORY_OFFSET + IxriTra.getCategoryIds().length) {
                return;
            }
            setPickerValue(value, !scroll);
            onPositionChanged(value);
        }

        private void onPositionChanged(int value) {
            // Fades the search orb in at positions up to 4 and out at higher ones.
            showSearchOrb(value <= 4);
            // Debounced: the search for this position starts only after DELAY_SET_CATEGORY ms with
            // no further move; positions 0 to 2 send a null category.
            scheduleCategoryChange(getCategoryId(value));
        }

        @Override
        public void onFastScrollDone() {
        }
    };

    /**
     * Posted by attach and reposting itself every NOTIFY_TIME_DELAY ms until detach removes it, so
     * the table gets notifyTime and a redraw of its last selected item every 30 seconds.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            // update time in epg data table
            if (mEpgViewControl != null) {
                mEpgViewControl.notifyTime();
                mEpgViewControl.redrawLastSelectedItem();
            }

            if (mHandler != null) {
                mHandler.postDelayed(this, NOTIFY_TIME_DELAY);
            }
        }
    };

    /**
     * Helpers that back fast scroll in data table and in side panel.
     */
    private final FastScrollHelper mFastScrollHelperData = new FastScrollHelper(mFastScrollHolderData);
    /**
     * Field initializers run in textual order, so both holders must stay declared above these
     * helpers to be assigned when the helpers are built.
     */
    private final FastScrollHelper mFastScrollHelperSidePanel = new FastScrollHelper(mFastScrollHolderSidePanel);

    /**
     * Needs the activity's layout already inflated, since every view is looked up by id here; the
     * activity also serves as the FocusLocker.
     */
    public SearchResults(@NonNull MainActivity activity, @NonNull SearchDataProvider dataProvider) {
        mActivity = activity;
        mDataProvider = dataProvider;
        mFocusLocker = activity;
        mTransitionX = activity.getResources().getDimension(R.dimen.number_picker_transition);
        mAnimDuration = mActivity.getResources().getInteger(R.integer.desc_hide_show_duration);

        mSearchForm = new SearchForm(activity, dataProvider);

        // side and main panels
        mSearchOrbView = (SearchOrbView) mActivity.findViewById(R.id.side_panel_search_orb);
        mDataContainer = mActivity.findViewById(R.id.data_container);
        mSearchViewContainer = (ViewGroup) mActivity.findViewById(R.id.search_view_container);

        mCustomEpgView = (CustomEpgView) mActivity.findViewById(R.id.search_results_table);
        mCustomEpgView.onParentViewCreated(mDataContainer);
        mSearchQuery = (TextView) mCustomEpgView.findViewById(R.id.info_text);
        mProgress = (ProgressBar) mDataContainer.findViewById(R.id.epg_table_progress);

        mEpgViewControl = mCustomEpgView.getEpgViewControl();
        // The table's back-to-guide callback reopens the side panel.
        mEpgViewControl.setBackToGuideCallback(this::showSidePanel);
        mEpgViewControl.setDataProvider(mDataProvider);

        // The orb opens the search form with showSearchResultsOnBackPress set, so BACK from the
        // form returns to these results.
        mSearchOrbView.setOnOrbClickedListener(v -> {
            showSearchForm(mDataProvider.isLocalSearch(),  true, false);
        });

        // With mCurrentCategory still null, this leaves the picker at 2, the all position.
        updateGenres();
    }

    private void updateGenres() {
        // Order matters: these three entries occupy picker values 0 to 2 ahead of the category
        // names, matching PICKER_CATEGORY_OFFSET and isPickerSeparator.
        mGenresList.add(mActivity.getString(R.string.language) + "/" + mActivity.getString(R.string.country));
        mGenresList.add("");
        mGenresList.add(mActivity.getString(R.string.all));
        mGenresList.addAll(Arrays.asList(IxriTra.getCategoryNames()));
        setPickerToCurrentCategory();
    }

    private void setPickerToCurrentCategory() {
        String[] ids = IxriTra.getCategoryIds();
        // Falls back to 2 (all) when no category is set or its id is not in getCategoryIds;
        // otherwise the id's index plus 3, so the id at index 1 gives 4.
        int value = 2;

        if(mCurrentCategory != null) {
            for (int i = 0; i < ids.length; i++) {
                if(TextUtils.equals(ids[i], mCurrentCategory)) {
                    value = i + PICKER_CATEGORY_OFFSET;
                    break;
                }
            }
        }

        setPickerValue(value, false);
    }

    @Nullable
    private String getCategoryId(int value) {
        // Values below PICKER_CATEGORY_OFFSET give null; value 3 gives the first id.
        int offset = value - PICKER_CATEGORY_OFFSET;
        String[] ids = IxriTra.getCategoryIds();
        return offset >= 0 ? ids[offset] : null;
    }

    private void showSidePanel() {
        // The guard keeps a repeated call from running the slide animation again.
        if (this.mActiveComponent != COMPONENT_SIDE_PANEL) {
            this.mActiveComponent = COMPONENT_SIDE_PANEL;

            // Resyncs the picker to mCurrentCategory before the panel appears.
            setPickerToCurrentCategory();
            this.mSearchOrbView.setVisibility(View.VISIBLE);
            // Slides the table left by the number_picker_transition dimension to make room for the
            // panel.
            mCustomEpgView.animate().translationX(-mTransitionX).setDuration(mAnimDuration).start();
        }
    }

    private void hideSidePanel() {
        hideSidePanel(true);
    }

    private void hideSidePanel(boolean animate) {
        this.mActiveComponent = COMPONENT_DATA_TABLE;
        this.mSearchOrbView.setVisibility(View.GONE);
        // resetResults passes false so the table snaps back to 0 without an animation.
        if(animate) {
            mCustomEpgView.animate().translationX(0).setDuration(mAnimDuration).start();
        } else {
            mCustomEpgView.setTranslationX(0);
        }
        mEpgViewControl.setUseProgram();
    }

    public void attach() {
        this.mSearchForm.attach();
        // views which in other overlay fragments might have focus
        // should be forbidden to get focus
        lockUnwantedViewsFocus(true);
        // Runs the refresh task at once and then every 30 s; each attach posts a new chain, and
        // removeCallbacks in detach drops every pending post of it.
        mHandler.post(mUpdateTimeTask);

        if(this.mEpgViewControl != null) {
            this.mEpgViewControl.attach(mFastScrollHelperData);
        }
    }

    public void detach() {
        this.mSearchForm.detach();
        lockUnwantedViewsFocus(false);
        mHandler.removeCallbacks(mUpdateTimeTask);
        if(this.mEpgViewControl != null) {
            this.mEpgViewControl.detach();
        }
    }

    public void onPause() {
        mFastScrollHelperData.pause();
        mFastScrollHelperSidePanel.pause();
    }

    /**
     * The activity's channel item root layout and channel list are locked from focus while results
     * are attached and unlocked on detach.
     */
    private void lockUnwantedViewsFocus(boolean lock) {
        if(mFocusLocker != null) {
            mFocusLocker.lockChannelItemRootLayout(lock);
            mFocusLocker.lockChannelList(lock);
        }
    }

    /**
     * @param event
     * @return key handling result code
     */
    public int onKeyDown(int keyCode, KeyEvent event) {
        // While the search form is active every key returns 3 without being handled here; every
        // other path returns 2.
        if (this.mActiveComponent == COMPONENT_SEARCH_VIEW) {
            return 3;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                switch (this.mActiveComponent) {
                    case COMPONENT_DATA_TABLE:
                        // Only the first press (repeat count 0) starts a fast scroll; auto-repeat
                        // events are ignored here and onKeyUp ends the scroll.
                        if (event.getRepeatCount() == 0) {
                            mFastScrollHelperData.fastScrollUpPressed();
                        }
                        break;
                    case COMPONENT_SIDE_PANEL:
                        if (event.getRepeatCount() == 0) {
                            mFastScrollHelperSidePanel.fastScrollUpPressed();
                        }
                        break;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                switch (this.mActiveComponent) {
                    case COMPONENT_DATA_TABLE:
                        if (event.getRepeatCount() == 0) {
                            mFastScrollHelperData.fastScrollDownPressed();
                        }
                        break;
                    case COMPONENT_SIDE_PANEL:
                        if (event.getRepeatCount() == 0) {
                            mFastScrollHelperSidePanel.fastScrollDownPressed();
                        }
                        break;
                }
                break;
            // LEFT goes only to the table; in the side panel it does nothing.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                switch (this.mActiveComponent) {
                    case COMPONENT_DATA_TABLE:
                        mEpgViewControl.left();
                        break;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                switch (this.mActiveComponent) {
                    case COMPONENT_SIDE_PANEL:
                        // RIGHT from the side panel hands keys to the table and slides it back.
                        hideSidePanel();
                        break;
                    case COMPONENT_DATA_TABLE:
                        mEpgViewControl.right();
                        break;
                }
                break;
            default:
                break;
        }

        return 2;
    }

    public int onKeyUp(int keyCode, KeyEvent event) {
        // With the form active only BACK continues; every other key returns 3.
        if(this.mActiveComponent == COMPONENT_SEARCH_VIEW) {
            if(keyCode != KeyEvent.KEYCODE_BACK) {
                return 3;
            }
        }

        // Every key release ends both vertical fast scrolls, whichever component started them.
        mFastScrollHelperData.finishVerticalScrollIfNeeded();
        mFastScrollHelperSidePanel.finishVerticalScrollIfNeeded();

        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                switch (this.mActiveComponent) {
                    case COMPONENT_DATA_TABLE:
                        if(mEpgViewControl != null) {
                            mEpgViewControl.enterPressed();
                        }
                        break;
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                // Back targets in priority order: reopen results in side-panel mode, then the EPG,
                // else return 1, tuning to the last channel first when TUNE_ON_EXIT was given.
                if (mShowSearchResultsOnBackPress) {
                    // showSearchResults clears mShowSearchResultsOnBackPress, so the next BACK
                    // from the results takes the other branches.
                    showSearchResults(FLAG_SHOW_SEARCH_RESULTS_FORCE_SIDE_PANEL);
                }
                else if (mShowEpgOnBackPress) {
                    // go to EPG and hide search view
                    mActivity.showEpgFragment();
                    hideSearchForm();
                }
                else {
                    if (mTuneOnBackPress) {
                        mActivity.tuneToLastWatchedChannel();
                    }
                    return 1;
                }
                break;
        }

        return 2;
    }

    /**
     * Local results carry only channels, so the table gets no event lists and a 0 to 0 time range;
     * unlike the remote overload, the category is stored without checking the picker.
     */
    public void setSearchResults(String query, String category, List<Channel> channels) {
        StringBuilder sb = new StringBuilder();
        mCurrentCategory = category;

        // The header is the plural channel count, then the query and the category when non-empty,
        // each after a space.
        sb.append(mActivity.getResources().getQuantityString(R.plurals.local_search_found_channels, channels.size(), channels.size()));
        if(!TextUtils.isEmpty(query)) {
            sb.append(" ");
            sb.append(mActivity.getString(R.string.search_description_query, query));
        }
        if(!TextUtils.isEmpty(category)) {
            sb.append(" ");
            sb.append(mActivity.getString(R.string.search_description_category, IxriTra.getCategoryName(category)));
        }
        mSearchQuery.setText(sb.toString());

        ArrayList<EPGChannel> epgChannels = new ArrayList<>();
        for(Channel channel : channels) {
            epgChannels.add(EPGChannel.fromChannel(channel));
        }

        mEpgViewControl.setSearchResults(epgChannels, null, 0, 0);
    }

    public void setSearchResults(String query, String category, GrouppedSearchResponse data, long requestDuration) {
        // Drops a response whose category differs from the picker selection, such as one arriving
        // after the user scrolled elsewhere; null equals null, so all-category results pass while
        // the picker sits at 0 to 2.
        if(!TextUtils.equals(category, getSelectedCategory())) {
            Logger.v(TAG, "setSearchResults: skip: category=" + category + " selected=" + getSelectedCategory());
            return;
        }

        StringBuilder sb = new StringBuilder();
        mSearchResults = data;
        mCurrentCategory = category;

        // data.total, not the number of groups, drives the plural count.
        sb.append(mActivity.getResources().getQuantityString(R.plurals.remote_search_found_channels, data.total, data.total));
        if(!TextUtils.isEmpty(query)) {
            sb.append(" ");
            sb.append(mActivity.getString(R.string.search_description_query, query));
        }
        if(!TextUtils.isEmpty(category)) {
            sb.append(" ");
            sb.append(mActivity.getString(R.string.search_description_category, IxriTra.getCategoryName(category)));
        }
        mSearchQuery.setText(sb.toString());

        // Times updateSearchResults for the log line below.
        long t1 = System.currentTimeMillis();

        updateSearchResults();

        long t2 = System.currentTimeMillis();
        long updateDuration = t2 - t1;

        // data.time and data.request_time print as given; requestDuration and updateDuration go
        // from ms to seconds, so 1234 ms prints as 1.23 and 1.2340.
        String timing = String.format(Locale.getDefault(), " (time: %.2f/%.2f/%.2f/%.4f)", (double) data.time, (double) data.request_time, requestDuration / 1000d, updateDuration / 1000d);
        if(data.results != null) {
            Logger.v(TAG, "setSearchResults: query=" + query + " category=" + category + " results=" + data.results.length + "/" + data.total + timing);
        }
    }

    /**
     * Builds one table row per non-empty result group, with the epg list at the same index in
     * epgEventsMap as its channel. Times arrive in seconds and are scaled to milliseconds. min
     * ends as the earliest start and max as the latest stop over all events, with 0 meaning none
     * seen yet: events 10:00–11:00 and 10:30–12:00 give min 10:00 and max 12:00.
     */
    private void updateSearchResults() {
        ArrayList<EPGChannel> epgChannels = new ArrayList<>();
        ArrayList<ArrayList<EPGEvent>> epgEventsMap = new ArrayList<>();
        long min = 0;
        long max = 0;

        for(SearchGroupResponse item: mSearchResults.results) {
            if(item.items.length == 0) {
                Logger.v(TAG, "updateSearchResults: skip empty item: name=" + item.name);
                continue;
            }
            ArrayList<EPGEvent> epgEvents = new ArrayList<>();
            if(item.epg != null) {
                for(SearchEpgResponse epg: item.epg) {
                    long start = epg.start * 1000L;
                    long stop = epg.stop * 1000L;

                    if (min == 0 || min > start) {
                        min = start;
                    }
                    if (max == 0 || max < stop) {
                        max = stop;
                    }
                    epgEvents.add(new EPGEvent(0, 0, start, stop,
                            epg.name, epg.description, epg.poster_uri, start, stop, false));
                }
            }
            // Channel numbers run 1, 2, 3 over the rows actually added, so skipped empty groups
            // leave no gaps.
            epgChannels.add(EPGChannel.fromSearchGroupResponse(item, String.valueOf(epgChannels.size() + 1)));
            epgEventsMap.add(epgEvents);
        }

        mEpgViewControl.setSearchResults(epgChannels, epgEventsMap, min, max);
    }

    /**
     * Each call resets all three back-press flags from flags: FORCE_SIDE_PANEL|TUNE_ON_EXIT (2|4 =
     * 6) sets tune, clears EPG and opens the side panel.
     */
    public void showSearchResults(@ShowSearchResultsFlag int flags) {
        mShowSearchResultsOnBackPress = false;
        mTuneOnBackPress = (flags & FLAG_SHOW_SEARCH_RESULTS_TUNE_ON_EXIT) != 0;
        mShowEpgOnBackPress = (flags & FLAG_SHOW_SEARCH_RESULTS_RETURN_TO_EPG) != 0;
        mDataContainer.setVisibility(View.VISIBLE);
        mSearchViewContainer.setVisibility(View.GONE);

        // after search form was dismissed, always show search results
        // in side panel mode.
        if ((flags & FLAG_SHOW_SEARCH_RESULTS_FORCE_SIDE_PANEL) != 0 || mActiveComponent == COMPONENT_SEARCH_VIEW) {
            showSidePanel();
        }
    }

    public void showSearchForm(boolean isLocal, boolean showSearchResultsOnBackPress, boolean showEpgOnBackPress) {
        mShowSearchResultsOnBackPress = showSearchResultsOnBackPress;
        // Tune-on-back is always cleared here; BACK on the form uses only the other two targets.
        mTuneOnBackPress = false;
        mShowEpgOnBackPress = showEpgOnBackPress;
        // Marks the form active so both key handlers return 3 for everything but BACK.
        mActiveComponent = COMPONENT_SEARCH_VIEW;
        mDataContainer.setVisibility(View.GONE);
        mSearchViewContainer.setVisibility(View.VISIBLE);
        mSearchForm.show(isLocal);
    }

    private void hideSearchForm() {
        // Returns to the table rather than the side panel.
        mActiveComponent = COMPONENT_DATA_TABLE;
        mDataContainer.setVisibility(View.VISIBLE);
        mSearchViewContainer.setVisibility(View.GONE);
    }

    public boolean isSearchFormVisible() {
        return mActiveComponent == COMPONENT_SEARCH_VIEW;
    }

    public void onRecordAudioPermissionGranted() {
        mSearchForm.startRecognition();
    }

    private void setCurrentCategory(String category) {
        // Only a real change of category starts a search, so a debounced message for the current
        // category does nothing; the search reuses the provider's current query and local or
        // remote mode.
        if(!TextUtils.equals(mCurrentCategory, category)) {
            mCurrentCategory = category;
            mActivity.doSearch(mDataProvider.isLocalSearch(), mDataProvider.getCurrentQuery(), category, true);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Unknown message codes return false, letting the Handler fall back to its own
        // handleMessage.
        boolean handled = false;

        switch(msg.what) {
            case MSG_SET_CATEGORY:
                setCurrentCategory((String)msg.obj);
                handled = true;
                break;
        }

        return handled;
    }

    public void showProgress(boolean show) {
        mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showSearchOrb(boolean show) {
        // Fades alpha instead of changing visibility, so the orb keeps its layout space.
        mSearchOrbView.animate().alpha(show ? 1f : 0f).setDuration(250).start();
    }

    /**
     * Empties the header and table and forgets the remote response; mCurrentCategory and the
     * picker are left as they are.
     */
    public void invalidate() {
        mSearchResults = null;
        mSearchQuery.setText("");
        mEpgViewControl.setSearchResults(null, null, 0, 0);
    }

    /**
     * Returns to the all position with the table active and no slide animation, then resets the
     * form.
     */
    public void resetResults() {
        mCurrentCategory = null;
        setPickerToCurrentCategory();
        hideSidePanel(false);
        mSearchForm.reset();
    }

    public void resetSelectedProgram() {
        if(mEpgViewControl != null) {
            mEpgViewControl.resetSelectedProgram();
        }
    }

    /**
     * Category id at the picker's position; null for positions 0 to 2.
     */
    private String getSelectedCategory() {
        int value = getPickerValue();
        return getCategoryId(value);
    }

    /**
     * Position 1 is the blank entry between language/country and all.
     */
    private boolean isPickerSeparator(int value) {
        return value == 1;

    }

    private void setPickerValue(int value, boolean scroll) {
        mPickerValue = value;
    }

    private int getPickerValue() {
        return mPickerValue;
    }
}
