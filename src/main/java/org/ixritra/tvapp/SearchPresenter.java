/*
 * Drives the search screen of MainActivity: it shows and hides the search container, runs queries
 * and hands results to SearchResults. SearchResults calls back through the SearchDataProvider
 * methods for the current query, category and further pages. A query runs either locally through
 * the channel data manager or remotely through MainActivity.doSearch, in pages of PAGE_SIZE.
 * Results outlive the UI: hiding queues an invalidation after SEARCH_RESULTS_MAX_AGE on the
 * activity handler and showing cancels it, so reopening within five minutes shows the last
 * results. mIsActive makes repeated show or hide calls do nothing.
 */
package org.ixritra.tvapp;

import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import java.util.List;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.controller.Callback;
import org.ixritra.sdk.controller.api.response.GrouppedSearchResponse;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.tvapp.epg.SearchDataProvider;
import org.ixritra.tvapp.epg.SearchResults;
import org.ixritra.tvapp.main.MainActivity;
import org.ixritra.tvapp.main.MainPresenter;
import org.ixritra.tvapp.model.Channel;

public class SearchPresenter implements SearchDataProvider {
    private final static String TAG = "AS/SearchPresenter";

    /**
     * Results requested per remote page; loadNextPage also uses it to work out whether more pages
     * remain.
     */
    private final static int PAGE_SIZE = 25;

    private MainActivity mMainActivity;
    private View mSearchContainer;
    private View mSearchProgress;
    private boolean mIsActive = false;
    private SearchResults mSearchResults;
    private boolean mGotSearchResults = false;
    private String mCurrentQuery;
    private String mCurrentCategory;
    /**
     * -1 before any search; doSearch sets it to 0 for the first page and loadNextPage advances it.
     */
    private int mCurrentPage = -1;
    private int mCurrentSearchResultsCount;
    private boolean mIsLocalSearch = true;
    /**
     * Five minutes in milliseconds, counted from the moment the UI is hidden.
     */
    private final static int SEARCH_RESULTS_MAX_AGE = 5 * 60 * 1000;
    /**
     * Kept in a field so removeCallbacks matches the same Runnable instance that postDelayed
     * queued.
     */
    private Runnable mSearchResultsInvalidateTask = this::invalidateSearchResults;

    public SearchPresenter(MainActivity activity) {
        mMainActivity = activity;
        mSearchContainer = activity.findViewById(R.id.search_container);
        mSearchProgress = mMainActivity.findViewById(R.id.search_progress);
        mSearchResults = new SearchResults(mMainActivity, this);
    }

    /**
     * Runs only on the first call while inactive, and cancels any pending invalidation so the
     * results now on screen are not cleared while visible.
     */
    private void showUi() {
        if(!mIsActive) {
            MainPresenter.getInstance().hideMenu(true);
            mSearchContainer.setVisibility(View.VISIBLE);
            mSearchResults.attach();
            mIsActive = true;
            mMainActivity.getHandler().removeCallbacks(mSearchResultsInvalidateTask);
        }
    }

    /**
     * invalidateResults is applied first and clears mGotSearchResults, which sends the call to the
     * form or re-search branch below. closeToTuner adds 4 and fromEpg adds 8 to the actions, so
     * both together give 12.
     */
    public void show(
            boolean showSearchForm,
            boolean invalidateResults,
            boolean fromEpg,
            boolean closeToTuner
    ) {
        if(invalidateResults) {
            resetSearchResults();
        }

        int searchResultsActions = 0;
        if(closeToTuner) {
            searchResultsActions |= 4;
        }

        if(fromEpg) {
            searchResultsActions |= 8;
        }

        if (mGotSearchResults) {
            // show last search results
            showSearchResults(searchResultsActions);
        }
        else if(showSearchForm) {
            // show search form
            showSearchForm(true, fromEpg);
        }
        else {
            // Search for the same query was requested. Immediately show search results UI.
            // Show search form on error.
            showSearchResults(searchResultsActions);
            // After resetSearchResults the saved query is null, which doSearch turns into an empty
            // string; this always re-runs the search remotely, since local is false.
            doSearch(false, mCurrentQuery, mCurrentCategory, false);
        }
    }

    /**
     * closeToEpg is passed straight through, while the second argument to SearchResults is always
     * false here.
     */
    private void showSearchForm(boolean closeToEpg, boolean closeCategoryBackToEpg) {
        showUi();
        mSearchResults.showSearchForm(closeToEpg, false, closeCategoryBackToEpg);
    }

    private void showSearchResults(int actions) {
        showUi();
        mSearchResults.showSearchResults(actions);
    }

    public void hide() {
        hide(true);
    }

    /**
     * checkChannelsCount lets callers skip the activity's channel count check. Scheduling the
     * invalidation here starts the five-minute lifetime of the current results.
     */
    public void hide(boolean checkChannelsCount) {
        if(mIsActive) {
            mSearchResults.resetSelectedProgram();
            mSearchResults.detach();
            mSearchContainer.setVisibility(View.GONE);
            if(checkChannelsCount) {
                mMainActivity.checkChannelsCount();
            }
            mIsActive = false;
            scheduleSearchResultsInvalidate();
        }
    }

    public boolean isActive() {
        return mIsActive;
    }

    public void release() {
    }

    public void onPause() {
        mSearchResults.onPause();
    }

    public int onKeyDown(int keyCode, KeyEvent event) {
        return mSearchResults.onKeyDown(keyCode, event);
    }

    /**
     * When SearchResults answers BACK with 1, the presenter hides itself and reports 2 to the
     * caller; other codes pass through unchanged.
     */
    public int onKeyUp(int keyCode, KeyEvent event) {
        int rv = mSearchResults.onKeyUp(keyCode, event);
        if(keyCode == KeyEvent.KEYCODE_BACK && rv == 1) {
            hide();
            rv = 2;
        }
        return rv;
    }

    /**
     * Saves the query, mode and category and resets the page to 0 before sending the request, so
     * the provider getters and loadNextPage already see the new query while it is in flight.
     * fromSearchResults suppresses the nothing-found toast and shows even an empty list; without
     * it, action bit 2 is added.
     */
    public void doSearch(
            boolean local,
            String query,
            final String category,
            final boolean fromSearchResults
    ) {
        Logger.v(TAG, "doSearch: local=" + local + " query=" + query + " category=" + category);
        if(query == null) {
            query = "";
        }

        mCurrentQuery = query;
        mIsLocalSearch = local;
        mCurrentCategory = category;
        mCurrentPage = 0;
        if(local) {
            showSearchProgress(true);
            String fQuery = query;
            mMainActivity.getChannelDataManager().searchChannels(query, category, new Callback<List<Channel>>() {
                @Override
                public void onSuccess(List<Channel> channels) {
                    showSearchProgress(false);

                    // An empty result from outside the results screen clears the saved state and
                    // only shows a toast, leaving the current UI as it is.
                    if(channels.size() <= 0 && !fromSearchResults) {
                        mGotSearchResults = false;
                        mCurrentSearchResultsCount = 0;
                        IxriTra.toast(R.string.nothing_found);
                    }
                    else {
                        mGotSearchResults = true;
                        mCurrentSearchResultsCount = channels.size();
                        mSearchResults.setSearchResults(fQuery, category, channels);
                        // Local results always carry bit 8, and remote results start from 0.
                        int actions = 8;
                        if(!fromSearchResults) {
                            actions |= 2;
                        }
                        showSearchResults(actions);
                    }
                }

                @Override
                public void onError(String err) {
                    showSearchProgress(false);
                    Logger.e(TAG, "doSearch: " + err);
                }
            });
        }
        else {
            // The start time gives the request duration handed to SearchResults along with the
            // results.
            final long t = System.currentTimeMillis();
            showSearchProgress(true);
            String fQuery = query;
            mMainActivity.doSearch(query, category, 0, PAGE_SIZE, new Callback<GrouppedSearchResponse>() {
                @Override
                public void onSuccess(GrouppedSearchResponse result) {
                    long duration = System.currentTimeMillis() - t;
                    showSearchProgress(false);
                    // The UI may have been hidden while the request ran; progress is cleared
                    // before this check so the indicator never stays on.
                    if(!isActive()) {
                        // don't show results if search is already cancelled
                        return;
                    }

                    if(result.total <= 0 && !fromSearchResults) {
                        mGotSearchResults = false;
                        mCurrentSearchResultsCount = 0;
                        IxriTra.toast(R.string.nothing_found);
                    }
                    else {
                        mGotSearchResults = true;
                        // The server's total, not the page length, is stored so loadNextPage can
                        // tell how many pages exist.
                        mCurrentSearchResultsCount = result.total;
                        mSearchResults.setSearchResults(fQuery, category, result, duration);
                        int actions = 0;
                        if(!fromSearchResults) {
                            actions |= 2;
                        }
                        showSearchResults(actions);
                    }
                }

                @Override
                public void onError(String err) {
                    Logger.e(TAG, "doSearch: failed: " + err);
                    showSearchProgress(false);
                    mGotSearchResults = false;
                    // showSearchForm goes through showUi, so the form reappears even if the UI was
                    // hidden while the request was in flight.
                    showSearchForm(false, false);
                }
            });
        }
    }

    /**
     * While a search runs, focus moves to the speech orb if the form is visible and the submit
     * button is hidden; the button returns when progress ends.
     */
    private void showSearchProgress(boolean enable) {
        mSearchResults.showProgress(enable);
        mSearchProgress.setVisibility(enable ? View.VISIBLE : View.GONE);
        if(enable) {
            // Stop listening now that we're searching....
            if(mSearchResults.isSearchFormVisible()) {
                View speechOrb = mMainActivity.findViewById(R.id.search_bar_speech_orb);
                if(speechOrb != null) {
                    speechOrb.requestFocus();
                }
            }

            mMainActivity.findViewById(R.id.search_button_submit).setVisibility(View.GONE);
        }
        else {
            mMainActivity.findViewById(R.id.search_button_submit).setVisibility(View.VISIBLE);
        }
    }

    public void onRecordAudioPermissionGranted() {
        mSearchResults.onRecordAudioPermissionGranted();
    }

    @Override
    public boolean isLocalSearch() {
        return mIsLocalSearch;
    }

    @Override
    public String getCurrentQuery() {
        return mCurrentQuery == null
                ? ""
                : mCurrentQuery;
    }

    @Override
    public String getCurrentCategory() {
        return mCurrentCategory;
    }

    @Override
    public boolean loadNextPage(final Callback<GrouppedSearchResponse> callback) {
        // Example: total 60 at page 0 gives 25 < 60, so page 1 loads; at page 1, 50 < 60 loads
        // page 2; at page 2, 75 >= 60 stops. On false, no request is sent and the callback is
        // never called.
        if((mCurrentPage + 1) * PAGE_SIZE >= mCurrentSearchResultsCount) {
            Logger.v(TAG, "loadNextPage:skip: query=" + mCurrentQuery
                    + " category=" + mCurrentCategory
                    + " page=" + mCurrentPage
                    + " total=" + mCurrentSearchResultsCount);
            return false;
        }
        Logger.v(TAG, "loadNextPage: query=" + mCurrentQuery
                + " category=" + mCurrentCategory
                + " page=" + mCurrentPage
                + " total=" + mCurrentSearchResultsCount);
        // The page advances before the request is sent, whatever the callback later receives.
        mCurrentPage += 1;
        mMainActivity.doSearch(mCurrentQuery, mCurrentCategory, mCurrentPage, PAGE_SIZE, callback);
        return true;
    }

    /**
     * Removing first keeps at most one pending invalidation, so each hide restarts the five-minute
     * timer.
     */
    private void scheduleSearchResultsInvalidate() {
        Handler handler = mMainActivity.getHandler();
        handler.removeCallbacks(mSearchResultsInvalidateTask);
        handler.postDelayed(mSearchResultsInvalidateTask, SEARCH_RESULTS_MAX_AGE);
    }

    /**
     * The query and category are kept so show can re-run them; resetSearchResults clears those
     * too.
     */
    private void invalidateSearchResults() {
        mGotSearchResults = false;
        mCurrentSearchResultsCount = 0;
        mSearchResults.invalidate();
    }

    private void resetSearchResults() {
        invalidateSearchResults();
        mCurrentQuery = null;
        mCurrentCategory = null;
        mSearchResults.resetResults();
    }
}
