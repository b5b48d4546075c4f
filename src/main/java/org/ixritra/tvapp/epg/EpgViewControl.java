/*
 * Drives a TV programme guide: a vertical RecyclerView of channel rows, each a horizontal strip of
 * programmes, kept in step with a horizontal time ruler. Data comes either from
 * GenerateProgramAsyncOptimized in guide mode (update) or from search results plus paged loading
 * through a SearchDataProvider (setSearchResults, down). setDataOptimized copies that data into
 * the mChannels and mAllEvents lists, which the program adapter also holds, and selects a row
 * after the next layout pass. Remote-key handlers (up, down, left, right) move selectedRowPosition
 * and selectedItemPosition and scroll rows and ruler through the static offset and totalOffset
 * fields. Enter either starts DVR scheduling through dialogs or switches channel. The static
 * sLastSelectedProgramTime outlives any one instance, so the selected time carries across rows.
 */
package org.ixritra.tvapp.epg;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.api.response.GrouppedSearchResponse;
import org.ixritra.sdk.controller.api.response.SearchEpgResponse;
import org.ixritra.sdk.controller.api.response.SearchGroupResponse;
import org.ixritra.sdk.controller.api.response.SearchItemResponse;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.tvapp.EPGChannel;
import org.ixritra.tvapp.EPGEvent;
import org.ixritra.tvapp.NewRowPositionHolder;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.dvr.DvrDbHelper;
import org.ixritra.tvapp.dvr.DvrPermissions;
import org.ixritra.tvapp.dvr.DvrPresenter;
import org.ixritra.tvapp.dvr.DvrRecorder;
import org.ixritra.tvapp.dvr.dialogs.ScheduleSeriesDialog;
import org.ixritra.tvapp.dvr.dialogs.ScheduleSeriesSuccessDialog;
import org.ixritra.tvapp.dvr.items.DvrEpgInfo;
import org.ixritra.tvapp.dvr.seriesrecordsettings.SeriesRecordSettingsDialog;
import org.ixritra.tvapp.main.MainActivity;
import org.ixritra.tvapp.main.MainPresenter;
import org.ixritra.tvapp.model.Channel;
import org.ixritra.tvapp.search.SelectChannelDialog;

public class EpgViewControl {
    private static final String TAG = "AS/EpgViewControl";
    /**
     * Start time of the last selected programme. setRow uses it to pick the matching item in a
     * newly focused row, and NO_ITEM means nothing has been chosen yet.
     */
    private static long sLastSelectedProgramTime = EpgViewControl.NO_ITEM;
    /**
     * Index of the selected programme inside mCurrentRow. setDataOptimized resets it to 0 and
     * setRow recomputes it.
     */
    private int selectedItemPosition;
    /**
     * Sentinel for "no programme". selectedItemPosition is an int, so it is widened to long when
     * compared with this, and a row that returns -1 matches.
     */
    public static final long NO_ITEM = -1L;
    /**
     * Pending channel lookup. moveToChannel cancels it before starting a new one, so only the
     * latest request moves the selection.
     */
    private MoveToChannelAsync moveToChannelAsync;
    private CustomEpgView epgView;
    /**
     * Set by attach and cleared by detach. isFastScroll reports false while it is null.
     */
    private FastScrollHelper mFastScrollHelper;

    private MainActivity mActivity;
    /**
     * programsRecycler holds the vertical list of channel rows. timeRecycler is the horizontal
     * time ruler that syncScroll moves by the same offset as the rows.
     */
    private RecyclerView programsRecycler, timeRecycler;
    private TextView timeTitle;

    private EpgProgramRecyclerAdapter programAdapter;
    private EpgTimeAdapter timeAdapter;
    /**
     * Control of the focused row. It stays null until setRow or setUseProgram finds a bound
     * holder, and left treats null as the focus being outside the grid.
     */
    private EpgRowControl mCurrentRow;
    /**
     * Adapter index of the focused channel row. It can become -1 when setDataOptimized copies a
     * reset holder position, and setUseProgram turns that back into 0.
     */
    private int selectedRowPosition;
    /**
     * Per-row event lists, matched to mChannels by index. The adapter receives these same list
     * objects in init, so they are only cleared and refilled, never reassigned. In guide mode the
     * list stays empty and rows fetch their own programmes in postScroll.
     */
    private ArrayList<ArrayList<EPGEvent>> mAllEvents = new ArrayList<>();
    private ArrayList<EPGChannel> mChannels = new ArrayList<>();
    /**
     * Current time with minutes rounded down to :00 or :30 by updateCalendar. notifyTime measures
     * elapsed time against it.
     */
    public static Calendar sCalendar;
    /**
     * Epoch millis of sCalendar truncated to a whole 30-minute multiple.
     */
    public static long sMinTime;
    /**
     * reachedLastProgram compares the end of the last fully visible time slot with this value to
     * stop scrolling right.
     */
    public static long sLatestProgramEndTime;
    /**
     * Run when left moves focus out of the grid from the first programme of a row.
     */
    private Runnable backToGuideCallback;
    /**
     * Guide load in flight. update cancels it before starting another, so a stale result does not
     * overwrite a newer one.
     */
    private GenerateProgramAsyncOptimized generateProgramAsync;
    private DvrRecorder dvrRecorder;
    /**
     * The single dialog this class shows at a time. The show methods dismiss the previous one
     * first, while schedule returns early if one is already added.
     */
    private DialogFragment dialog;
    /**
     * Passed to GenerateProgramAsyncOptimized. A non-empty genre also makes update reset the row
     * selection.
     */
    private String genre;

    /**
     * offset is the pixel step of the current horizontal move and totalOffset the running sum.
     * Both are reset to 0 on new data, and callers update totalOffset before syncScroll applies
     * offset.
     */
    public static volatile int totalOffset;
    public static volatile int offset;

    /**
     * Limits mMode to the three constants below. Source retention means only tooling sees it, not
     * runtime code.
     */
    @IntDef({MODE_UNKNOWN, MODE_EPG, MODE_SEARCH})
    @Retention(RetentionPolicy.SOURCE)
    private @interface Mode
    {

    }
    private final static int MODE_UNKNOWN = 0;
    private final static int MODE_EPG = 1;
    private final static int MODE_SEARCH = 2;

    /**
     * Spinner shown while the next search page loads. It is found in onParentViewCreated, so
     * before that call the show and hide methods do nothing.
     */
    private View mBottomProgressContainer;
    /**
     * right stops once selectedItemPosition + 1 reaches this. It is private and never lowered in
     * this class, so in practice it never limits movement.
     */
    private int maxItemCount = Integer.MAX_VALUE;
    /**
     * Source of further search pages. When it is null, down at the last row just stops.
     */
    private SearchDataProvider mDataProvider;

    /**
     * Stays MODE_UNKNOWN until update or setSearchResults runs. Only MODE_EPG enables wrap-around
     * and the periodic refresh in notifyTime.
     */
    @Mode private int mMode = 0;

    /**
     * Requires the hosting MainActivity and throws for any other context. It then refreshes the
     * shared calendar and wires the recyclers.
     */
    public EpgViewControl(Context context, CustomEpgView epgView) {
        if(context instanceof MainActivity)
            this.mActivity = (MainActivity) context;
        else
            throw new IllegalStateException("bad context");

        this.epgView = epgView;
        this.dvrRecorder = DvrRecorder.getInstance();

        updateCalendar();

        init();
    }

    /**
     * Enables paged loading in search mode. Without a provider, loadNextPage returns false.
     */
    void setDataProvider(SearchDataProvider dataProvider)
    {
        mDataProvider = dataProvider;
    }

    /**
     * Looks up the two recyclers and the title under epgView. The program adapter shares
     * mAllEvents and mChannels by reference, which is why later code mutates those lists in place.
     */
    private void init() {
        programsRecycler = epgView.findViewById(R.id.program_recycler);
        timeRecycler = epgView.findViewById(R.id.time_recycler);
        timeTitle = epgView.findViewById(R.id.time_title);

        LinearLayoutManager lmRow = new LinearLayoutManager(mActivity);
        programAdapter = new EpgProgramRecyclerAdapter(mActivity, mAllEvents, mChannels, this);
        programsRecycler.setLayoutManager(lmRow);
        programsRecycler.setAdapter(programAdapter);
        programsRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                // Adds a gap above every row except the first, so rows are separated without an
                // extra margin at the top.
                if(parent.getChildLayoutPosition(view) > 0)
                    outRect.top = (int) mActivity.getResources().getDimension(R.dimen.epg_row_decoration_height);
            }
        });

        timeAdapter = new EpgTimeAdapter(mActivity);
        LinearLayoutManager lmTime = new LinearLayoutManager(mActivity);
        lmTime.setOrientation(LinearLayoutManager.HORIZONTAL);
        timeRecycler.setLayoutManager(lmTime);
        timeRecycler.setAdapter(timeAdapter);

        initFocusChangeListener();
    }

    /**
     * The progress views live in the parent root, not in epgView. Until this is called,
     * showProgress and the bottom-spinner methods do nothing.
     */
    public void onParentViewCreated(View rootView) {
        progress = rootView.findViewById(R.id.epg_table_progress);
        mBottomProgressContainer = rootView.findViewById(R.id.bottom_progress_container);
    }

    /**
     * sizeChanged is true only for a non-null channel list whose count differs. Only then is
     * selectedRowPosition taken from the holder. For example, a refresh from 50 rows to 50 rows
     * keeps row 7 focused, while 50 to 20 adopts the holder's position, which is -1 after a genre
     * change or search.
     */
    private void setDataOptimized(ArrayList<EPGChannel> channels, ArrayList<ArrayList<EPGEvent>> list, NewRowPositionHolder newRowPositionHolder) {
        boolean sizeChanged = channels != null && mChannels.size() != channels.size();
        mChannels.clear();
        if(channels != null) {
            mChannels.addAll(channels);
        }
        mAllEvents.clear();
        if (list != null) {
            mAllEvents.addAll(list);
        }

        // Clears the old row's highlight before its view is rebound to new data.
        if (mCurrentRow != null) {
            mCurrentRow.removeSelection();
        }
        
        if (sizeChanged) {
            selectedRowPosition = newRowPositionHolder.position;
        }
        
        // New data starts at the first programme with no horizontal scroll, for both rows and
        // ruler.
        selectedItemPosition = 0;
        
        EpgViewControl.offset = 0;
        EpgViewControl.totalOffset = 0;
        timeAdapter.notifyDataSetChanged();
        programsRecycler.removeAllViews();
        // One-shot listener, registered before notifyDataSetChanged, so selectRow runs after the
        // relayout when the focused row's holder exists. It unregisters itself first, so it runs
        // once even if selectRow throws.
        final ViewTreeObserver vto = programsRecycler.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try
                {
                    EpgViewControl.this.programsRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    EpgViewControl.this.selectRow(false, true);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        programAdapter.notifyDataSetChanged();
    }

    /**
     * Creates the shared calendar once and afterwards only resets its time, so other readers keep
     * the same object.
     */
    private void updateCalendar()
    {
        if (sCalendar == null) {
            sCalendar = Calendar.getInstance();
        } else {
            sCalendar.setTimeInMillis(Calendar.getInstance().getTimeInMillis());
        }
        // Only MINUTE is changed, so seconds stay. For example, 14:47:12 becomes 14:30:12.
        sCalendar.set(Calendar.MINUTE, sCalendar.get(Calendar.MINUTE) < 30 ? 0 : 30);

        long millis = sCalendar.getTimeInMillis();
        // Truncating the epoch millis to a 30-minute multiple drops the leftover seconds, so
        // 14:30:12 gives 14:30:00.000. This matches local time only in zones whose UTC offset is a
        // multiple of 30 minutes.
        sMinTime = millis - (millis % (TimeUnit.MINUTES.toMillis(30)));
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    /**
     * Switches to guide mode, cancels any earlier load and shows the spinner until the task calls
     * back. The callback passes null events, so mAllEvents ends empty and each row fetches its own
     * programmes in postScroll. The caller's callback runs after the data is set and the spinner
     * hidden.
     */
    public void update(final Callback callback) {
        mMode = MODE_EPG;
        if(generateProgramAsync != null) {
            generateProgramAsync.cancel(true);
        }

        showProgress();

        final NewRowPositionHolder newRowPositionHolder = new NewRowPositionHolder();
        generateProgramAsync = new GenerateProgramAsyncOptimized(mActivity.getChannelTuner(),
                new GenerateProgramAsyncOptimized.Callback() {
                    @Override
                    public void callback(ArrayList<EPGChannel> channels) {
                        // Time is refreshed when the data arrives, not when the request starts, so
                        // sCalendar matches the moment the grid is rebuilt.
                        updateCalendar();
                        timeAdapter.notifyDataSetChanged();

                        /*
                         * We can reset selectedRowPosition only if we know that the number of rows stays the same
                         * setDataOptimized method resets it only if size changed.
                         * But in case of genre changing size usually changes and therefore
                         * we need to reset selectedRowPosition manually.
                         */
                        if(!TextUtils.isEmpty(genre))
                            newRowPositionHolder.position = -1;

                        setDataOptimized(channels, null, newRowPositionHolder);
                        hideProgress();

                        if(callback != null)
                            callback.callback();
                    }
                }, newRowPositionHolder);

        // The genre string is the task's only input. Its value at call time decides which channels
        // come back.
        generateProgramAsync.execute(genre);
    }

    /**
     * Search results arrive with their events per row, so rows bind directly without fetching.
     * minStartTime and maxStopTime are accepted but not read here.
     */
    public void setSearchResults(ArrayList<EPGChannel> channels, ArrayList<ArrayList<EPGEvent>> list, long minStartTime, long maxStopTime)
    {
        mMode = MODE_SEARCH;

        NewRowPositionHolder newRowPositionHolder = new NewRowPositionHolder();
        // reset selectedRowPosition
        // see comments for update()::callback
        newRowPositionHolder.position = -1;

        updateCalendar();
        timeAdapter.notifyDataSetChanged();

        setDataOptimized(channels, list, newRowPositionHolder);
        hideProgress();
    }

    /**
     * At the top row, guide mode wraps to the last row and search mode stays put. With one row or
     * none, count > 1 fails and nothing moves.
     */
    public void up(boolean fastScroll) {
        if(selectedRowPosition == 0) {
            if(canWrap()) {
                // If there are at least two rows then move selection to the last row
                final int count = mChannels.size();
                if (count > 1) {
                    moveToPositionInstant(count - 1);
                }
            }

            return;
        }

        // Ignored while the current row animates, so a new focus change does not start
        // mid-animation.
        if (mCurrentRow != null && mCurrentRow.animatorIsRunning()) {
            return;
        }

        // The old row loses focus before the index changes, because selectRow and setRow look up
        // rows by selectedRowPosition.
        if(mCurrentRow != null)
            mCurrentRow.onLostRowFocus(fastScroll);

        selectedRowPosition--;
        selectRow(true, fastScroll);
    }

    /**
     * Returns false only when the last row is reached without wrap (search mode), after possibly
     * starting a next-page load. Every other path returns true, including a press ignored during
     * an animation.
     */
    public boolean down(final boolean fastScroll) {
        if (mCurrentRow != null && mCurrentRow.animatorIsRunning()) {
            return true;
        }

        // For example, with 10 rows at position 9, 10 >= 10 marks the end.
        boolean reachedEnd = selectedRowPosition + 1 >= mChannels.size();
        if(reachedEnd) {
            //enable infinite scrolling for main screen
            if(canWrap()) {
                // setRow itself removes focus from the old row, because the row-0 holder differs
                // from mCurrentRow.
                selectedRowPosition = 0;
                // Row 0 may not have a holder until the scroll below lays it out, so setRow waits
                // for the next layout pass.
                ViewTreeObserver vto = programsRecycler.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        EpgViewControl.this.setRow(fastScroll);
                        EpgViewControl.this.programsRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
                programsRecycler.scrollToPosition(selectedRowPosition);
                return true;
            }
            else {
                // try to load next page
                boolean loading = loadNextPage(new org.ixritra.sdk.controller.Callback<GrouppedSearchResponse>() {
                    @Override
                    public void onSuccess(GrouppedSearchResponse result) {
                        processNextPageData(result);
                        hideBottomProgress(true);
                    }

                    @Override
                    public void onError(String errmsg) {
                        Logger.e(TAG, "failed to load next page");
                        hideBottomProgress(true);
                    }
                });

                if(loading) {
                    showBottomProgress(true);
                }

                return false;
            }
        }

        selectedRowPosition += 1;
        selectRow(false, fastScroll);
        return true;
    }

    /**
     * Appends one search page. Each group becomes an EPGChannel plus its event list, focus moves
     * to the first appended row, and an empty page changes nothing.
     */
    private void processNextPageData(GrouppedSearchResponse r) {
        if(r.results.length == 0) {
            return;
        }

        ArrayList<EPGChannel> channels = new ArrayList<>();
        ArrayList<ArrayList<EPGEvent>> list = new ArrayList<>();
        int currentCount = mChannels.size();
        long maxStopTime = 0;
        long minStartTime = 0;

        for(SearchGroupResponse item : r.results) {
            ArrayList<EPGEvent> singleList = new ArrayList<>();
            if(item.epg != null) {
                for (SearchEpgResponse itemResponse : item.epg) {
                    // Response times are seconds and are multiplied by 1000L in long arithmetic to
                    // get milliseconds.
                    long start = itemResponse.start * 1000L;
                    long stop = itemResponse.stop * 1000L;
                    if(maxStopTime == 0 || maxStopTime < start) {
                        maxStopTime = start;
                    }
                    if(minStartTime == 0 || minStartTime > stop) {
                        minStartTime = stop;
                    }

                    EPGEvent epgEvent = new EPGEvent(0,
                            0,
                            start,
                            stop,
                            itemResponse.name,
                            itemResponse.description,
                            itemResponse.poster_uri,
                            start,
                            stop,
                            false);
                    singleList.add(epgEvent);
                }
            }

            // Channel numbers continue after existing rows. With 20 rows already present, the
            // third new group gets "23".
            EPGChannel epgChannel = EPGChannel.fromSearchGroupResponse(item, String.valueOf(channels.size() + currentCount + 1));
            channels.add(epgChannel);
            list.add(singleList);
        }

        // Appended in place to the lists the adapter shares, so notifyDataSetChanged below sees
        // them.
        mChannels.addAll(channels);
        mAllEvents.addAll(list);

        // Same one-shot pattern as setDataOptimized: selectRow runs once, after the relayout
        // triggered by the notify below.
        ViewTreeObserver vto = programsRecycler.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try
                {
                    EpgViewControl.this.programsRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    EpgViewControl.this.selectRow(false, true);
                }
                catch(Exception e)
                {
                    Logger.e(TAG, "error", e);
                }
            }
        });

        // Focus goes to the first new row. With 20 existing rows that is index 20, directly below
        // the previous last row.
        selectedRowPosition = currentCount;
        programAdapter.notifyDataSetChanged();
    }

    /**
     * Only guide mode wraps around. Search results stop at their ends so that down can request the
     * next page.
     */
    private boolean canWrap() {
        return mMode == MODE_EPG;
    }

    /**
     * Returns false with no provider, otherwise whatever the provider reports about starting a
     * request.
     */
    private boolean loadNextPage(org.ixritra.sdk.controller.Callback<GrouppedSearchResponse> callback) {
        if(mDataProvider == null) {
            return false;
        }

        return mDataProvider.loadNextPage(callback);
    }

    /**
     * Rebinds every visible row in place, reading positions from the layout manager. The loop
     * returns at the first visible position without a holder, so later rows are left as they were.
     */
    public void postScroll(final boolean fromOutside) {
        final LinearLayoutManager lm = (LinearLayoutManager) programsRecycler.getLayoutManager();
        if(lm == null) {
            return;
        }

        int firstVisible = lm.findFirstVisibleItemPosition();
        int lastVisible = lm.findLastVisibleItemPosition();

        for(int rowPos = firstVisible; rowPos <= lastVisible; rowPos++) {
            RecyclerView.ViewHolder holder = programsRecycler.findViewHolderForAdapterPosition(rowPos);
            if(holder == null) {
                return;
            }

            EpgRow rowView = (EpgRow)holder.itemView;
            final EpgRowControl rowControl = rowView.getEpgRowControl();

            // Only the focused row gets a completion action, and it calls setRow to restore the
            // selection once the rebind finishes.
            Runnable onFinished = rowPos == selectedRowPosition ? ()->{ setRow(false); } : null;
            final EPGChannel channel = mChannels.get(rowPos);

            // Search mode has events per row. In guide mode mAllEvents is empty, so rows are bound
            // without events and then fetch their own.
            if(mAllEvents != null && mAllEvents.size() > rowPos) {
                rowControl.bindNewData(
                        rowPos,
                        channel,
                        mAllEvents.get(rowPos),
                        false,
                        false,
                        !fromOutside,
                        onFinished
                );
            } else {
                rowControl.bindNewData(
                        rowPos,
                        channel,
                        null,
                        false,
                        true,
                        !fromOutside,
                        onFinished
                );

                // Fetches only when the row has no events bound, avoiding repeat requests on every
                // scroll. pos copies rowPos because the loop variable cannot be captured by the
                // callback.
                if(!rowControl.areEpgEventsBound()) {
                    final int pos = rowPos;
                    rowControl.getProgramsForChannel(channel,
                        new org.ixritra.sdk.controller.Callback<List<EPGEvent>>() {
                            @Override
                            public void onSuccess(List<EPGEvent> programList) {
                                rowControl.bindNewData(
                                        pos,
                                        channel,
                                        programList,
                                        false,
                                        false,
                                        !fromOutside,
                                        onFinished
                                );
                            }

                            @Override
                            public void onError(String errmsg) {
                                Logger.e(TAG, "postScroll: " + errmsg);
                            }
                        });
                }
            }
        }
    }

    /**
     * Four cases. With no focused row it resets the offset and leaves the grid. At the first item
     * with a partly hidden start, it scrolls that amount and still calls backToGuideCallback. At
     * an aligned first item with a callback, it resets the offset, leaves and unfocuses. Otherwise
     * it scrolls left or steps left.
     */
    public void left() {	
        if(mCurrentRow == null) {
            EpgViewControl.totalOffset = 0;
            if(backToGuideCallback != null) {
                backToGuideCallback.run();
            }
            cancelUseProgram();
            return;
        }
        
        // A non-zero value means the first programme's start lies outside the row's left edge, so
        // scrolling by it aligns the row before focus leaves.
        int startOffset = mCurrentRow.getFirstItemOffset(selectedItemPosition);
        if(selectedItemPosition == 0 && startOffset != 0) {
            EpgViewControl.offset = startOffset;
            EpgViewControl.totalOffset += EpgViewControl.offset;
            syncScroll();
            if(backToGuideCallback != null)
                backToGuideCallback.run();
            
            return;
        }
        else if(selectedItemPosition == 0 && backToGuideCallback != null) {
            EpgViewControl.totalOffset = 0;
            backToGuideCallback.run();
            cancelUseProgram();
            return;
        }
        
        int firstPosition = mCurrentRow.getFirstVisibleItemPosition();
        if(selectedItemPosition > 0) {
            // The selected item is at or past the left edge, so the view scrolls instead of moving
            // the selection. A non-negative item offset would not move left, so a quarter row
            // width is used, for example -480 px for a width of 1920.
            if(firstPosition >= selectedItemPosition) {
                EpgViewControl.offset = mCurrentRow.getFirstItemOffset(selectedItemPosition);
                if(EpgViewControl.offset >= 0)
                    EpgViewControl.offset = -(int)EpgRowAdapter.width / 4;
                
                EpgViewControl.totalOffset += EpgViewControl.offset;
                syncScroll();
            }
            else {
                // The previous item is visible, so selection steps back and its start time becomes
                // the one later rows align to.
                selectedItemPosition -= 1;
                setLastSelectedProgramTime(mCurrentRow.selectItem(selectedItemPosition));
            }
        }
    }

    /**
     * Selection moves right while the next item is visible. At the last visible item the view
     * scrolls a quarter row width right, for example 480 px for 1920, unless the ruler already
     * shows the latest programme end.
     */
    public void right() {
        if(mCurrentRow == null) {
            return;
        }

        if(selectedItemPosition + 1 >= maxItemCount) {
            return;
        }

        int lastPosition = mCurrentRow.getLastVisibleItemPosition();
        // select next program if it is already visible in row
        if(selectedItemPosition != lastPosition) {
            selectedItemPosition += 1;
            setLastSelectedProgramTime(mCurrentRow.selectItem(selectedItemPosition));

            return;
        }

        if(reachedLastProgram()) {
            return;
        }

        EpgViewControl.offset = (int)EpgRowAdapter.width / 4;
        EpgViewControl.totalOffset += EpgViewControl.offset;
        syncScroll();
    }

    /**
     * Takes the start of the last fully visible ruler slot and adds 30 minutes for its end. For
     * example, a 22:00 slot ends at 22:30, which is at or past a latest end of 22:15, so scrolling
     * stops. With no fully visible slot (-1), the method returns false.
     */
    private boolean reachedLastProgram() {
        /* check if we have already reached the last program */
        LinearLayoutManager lm = (LinearLayoutManager) timeRecycler.getLayoutManager();
        int lastVisibleItemPosition = lm.findLastCompletelyVisibleItemPosition();
        if(lastVisibleItemPosition < 0) {
            return false;
        }

        Calendar cal = timeAdapter.getCalendarForPosition(lastVisibleItemPosition);
        cal.add(Calendar.MINUTE, 30);
        long lastVisibleItemTime = cal.getTimeInMillis();
        return lastVisibleItemTime >= sLatestProgramEndTime;
    }

    /**
     * Scrolls the row list only when the target row is at or beyond the visible edge, then focuses
     * it with setRow after layout. Otherwise setRow runs at once.
     */
    private void selectRow(boolean up, final boolean fastScroll) {
        if(up) {
            int firstPosition = ((LinearLayoutManager) programsRecycler.getLayoutManager()).findFirstVisibleItemPosition();
            // For example, with first visible 5, the threshold is 4. Selecting row 4 scrolls to
            // max(min(4,4),0) = 4, and the clamp keeps the target at or above 0.
            firstPosition -= 1;
            if(selectedRowPosition <= firstPosition) {
                final int tPos = Math.max(Math.min(firstPosition, selectedRowPosition), 0);
                ViewTreeObserver vto = programsRecycler.getViewTreeObserver();
                // The focused row's holder may not exist until the scroll is laid out. The
                // listener scrolls again and calls setRow in that pass.
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        EpgViewControl.this.programsRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        EpgViewControl.this.programsRecycler.scrollToPosition(tPos);
                        setRow(fastScroll);
                    }
                });
                programsRecycler.scrollToPosition(tPos);
            } else {
                setRow(fastScroll);
            }
        } else {
            int lastVisible = ((LinearLayoutManager) programsRecycler.getLayoutManager()).findLastVisibleItemPosition();
            int lastPosition = lastVisible + 1;
            // For example, with last visible 8 and 20 rows, selecting row 7 gives 8 >= 8 and 9 <
            // 20, so the view scrolls to max(8, 9) = 9. That keeps a row of lookahead below the
            // focus.
            if(selectedRowPosition + 1 >= lastVisible && lastPosition < mChannels.size()) {
                final int nextPos;
                if(selectedRowPosition + 1 < mChannels.size()) {
                    nextPos = selectedRowPosition + 1;
                }
                else {
                    nextPos = selectedRowPosition;
                }
                final int tPos = Math.max(nextPos, lastPosition);
                ViewTreeObserver vto = programsRecycler.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        EpgViewControl.this.programsRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        EpgViewControl.this.programsRecycler.scrollToPosition(tPos);
                        setRow(fastScroll);
                    }
                });
                programsRecycler.scrollToPosition(tPos);
            } else {
                setRow(fastScroll);
            }
        }
    }
    
    /**
     * Does nothing if the selected row has no holder yet. Otherwise it moves focus from the
     * previous row control to this one and picks the item that best matches the shared
     * last-selected time.
     */
    void setRow(boolean fastScroll) {
        final RecyclerView.ViewHolder rowHolder = programsRecycler.findViewHolderForAdapterPosition(selectedRowPosition);
        if(rowHolder == null) {
            return;
        }

        EpgRow rowView = (EpgRow) rowHolder.itemView;
        EpgRowControl prevRow = mCurrentRow;
        mCurrentRow = rowView.getEpgRowControl();
        
        // When the same row control is still focused, it neither loses nor regains focus; only the
        // item is reselected.
        boolean changed = prevRow == null || prevRow != mCurrentRow;
        if(changed && prevRow != null)
            prevRow.onLostRowFocus(fastScroll);
        
        if(mCurrentRow != null) {
            if (changed) {
                mCurrentRow.onRecieveRowFocus(fastScroll);
            }

            // For example, if the last choice started at 20:00 and this row has a 19:30–20:30
            // show, that show's index is chosen. With no match, the first visible item is used.
            selectedItemPosition = mCurrentRow.getPositionForTime(sLastSelectedProgramTime);
            if (selectedItemPosition == NO_ITEM) {
                selectedItemPosition = mCurrentRow.getFirstVisibleOrCompleteVisibleItemPosition();
            }
            long startTime = mCurrentRow.selectItem(selectedItemPosition);
            // The time is recorded only when none is stored, so moving between rows keeps aligning
            // to the first chosen time.
            if (sLastSelectedProgramTime == NO_ITEM) {
                setLastSelectedProgramTime(startTime);
            }
        }
    }

    public void setBackToGuideCallback(Runnable r) {
        this.backToGuideCallback = r;
    }

    /**
     * Focuses the grid from outside, for example when returning from the channel list. A reset
     * position of -1 becomes 0 when channels exist. With no bound holder it returns without
     * focusing, and unlike setRow it keeps the current selectedItemPosition.
     */
    public void setUseProgram() {
        if(selectedRowPosition == -1 && mChannels.size() > 0) {
            selectedRowPosition = 0;
        }
        if(mChannels.size() > selectedRowPosition) {
            final RecyclerView.ViewHolder rowHolder = programsRecycler.findViewHolderForAdapterPosition(selectedRowPosition);
            if (rowHolder == null) {
                return;
            }

            EpgRow rowView = (EpgRow) rowHolder.itemView;
            mCurrentRow = rowView.getEpgRowControl();
        }

        if(mCurrentRow != null) {
            mCurrentRow.onRecieveRowFocus(false);
            long startTime = mCurrentRow.selectItem(selectedItemPosition);
            if (sLastSelectedProgramTime == NO_ITEM) {
                setLastSelectedProgramTime(startTime);
            }
        }
    }

    /**
     * Removes the row highlight when focus leaves the grid. The row and item indexes are kept for
     * the next setUseProgram.
     */
    public void cancelUseProgram() {
        if(mCurrentRow != null) {
            mCurrentRow.onLostRowFocus(false);
        }
    }

    /**
     * The adapter scrolls the rows and the time ruler scrolls by the same offset, keeping both
     * aligned. Callers add offset to totalOffset first.
     */
    private void syncScroll() {
        programAdapter.syncScrollHorizontal();
        timeRecycler.scrollBy(offset, 0);
    }

    /**
     * Periodic tick: refreshes the first three ruler items and the clock title. In guide mode it
     * reloads once 35 minutes have passed since sCalendar; for example, with sCalendar at 14:30
     * the reload happens from 15:05 on.
     */
    public void notifyTime() {
        if(timeAdapter.getItemCount() <= 0) {
            return;
        }

        timeAdapter.notifyItemRangeChanged(0, 3);
        updateCurrentTime();

        // if time has increased by at least 35 minutes then update epg
        if(mMode == MODE_EPG &&
                System.currentTimeMillis() - sCalendar.getTimeInMillis() >= 35*60*1000) {
            update(null);
        }
    }

    /**
     * Writes the current time into the header as abbreviated month, day and 24-hour time in the
     * default locale.
     */
    private void updateCurrentTime()
    {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault());
        Date date = new Date(c.getTimeInMillis());

        timeTitle.setText(df.format(date));
    }

    /**
     * selectedRowPosition can be -1 after a reset, hence the bounds check. OK on a selected
     * programme goes to its recording (enterPressedOnChannel); on a channel without one, it
     * switches to the channel.
     */
    public void enterPressed() {
        if(selectedRowPosition >= 0 && selectedRowPosition < mChannels.size()) {
            EPGChannel channel = mChannels.get(selectedRowPosition);
            if(channel == null) {
                return;
            }

            // The row can be scrolled away with no holder. events is then null and the press falls
            // through to switchChannel.
            RecyclerView.ViewHolder rowHolder = programsRecycler.findViewHolderForAdapterPosition(selectedRowPosition);
            List<EPGEvent> events = rowHolder == null ? null : ((EpgRow) rowHolder.itemView).getEpgRowControl().getEpgEvents();
            if(events != null && selectedItemPosition >= 0 && selectedItemPosition < events.size() && !events.get(selectedItemPosition).isNoInfo()) {
                enterPressedOnChannel((EpgRow) rowHolder.itemView, channel, events.get(selectedItemPosition));
            }
            else {
                switchChannel(channel);
            }
        }
    }

    /**
     * Shown for channels built from search results. play starts the chosen item. addToPlaylist
     * returns true only when checkPremium(4) fails, and false on every other path, including after
     * the asynchronous add has started.
     */
    private void showSelectChannelDialog(final EPGChannel epgChannel) {
        if(dialog != null && dialog.isAdded()) {
            dialog.dismiss();
        }

        dialog = SelectChannelDialog.getInstance(epgChannel, new SelectChannelDialog.ViewModel() {
            @Override
            public void play(int index) {
                mActivity.startChannelFromSearch(epgChannel, index);
            }

            @Override
            public boolean addToPlaylist(int index) {
                if(!mActivity.checkPremium(4)) {
                    return true;
                }

                SearchGroupResponse sgr = epgChannel.getSearchGroupResponse();
                SearchItemResponse itemResponse = sgr.items[index];

                final String what;
                final String value;
                // An infohash takes precedence over a URL. With neither, the user is told and
                // nothing is sent.
                if(!TextUtils.isEmpty(itemResponse.infohash)) {
                    what = "infohash";
                    value = itemResponse.infohash;
                }
                else if(!TextUtils.isEmpty(itemResponse.url)) {
                    what = "video_url";
                    value = itemResponse.url;
                }
                else {
                    Logger.e(TAG, "addToPlaylist: Missing both infohash and URL");
                    IxriTra.toast("Missing both infohash and URL");
                    return false;
                }

                mActivity.withEngineApi(new org.ixritra.sdk.controller.Callback<EngineApi>() {
                    @Override
                    public void onSuccess(EngineApi result) {
                        result.addPlaylistItem(what,
                            value,
                            sgr.name,
                            "tv",
                            null,
                            null,
                            null,
                            1,
                            new org.ixritra.sdk.controller.Callback<Integer>() {
                                @Override
                                public void onSuccess(Integer playlistIndex) {
                                    Logger.v(TAG, "addToPlaylist:done: result=" + playlistIndex);
                                    // On a non-null index the item is marked in_playlist, so the
                                    // dialog's data reflects the add.
                                    if(playlistIndex != null) {
                                        epgChannel.getSearchGroupResponse().items[index].in_playlist = true;
                                        IxriTra.toast(R.string.added_to_playlist);
                                    }
                                }

                                @Override
                                public void onError(String error) {
                                    IxriTra.toast(error);
                                }
                            });
                    }

                    @Override
                    public void onError(String error) {
                        IxriTra.toast(error);
                    }
                });

                return false;
            }

            @Override
            public void removeFromPlaylistClicked() {
            }

            @Override
            public SearchGroupResponse getSearchGroupResponse() {
                return epgChannel.getSearchGroupResponse();
            }
        });
        MainPresenter.getInstance().showFragmentDialog(dialog);
    }

    /**
     * Looks up the programme's DVR state at the current time. A recordable programme is scheduled,
     * a scheduled one is removed from the schedule, one being recorded is left alone, and any
     * other state switches to the channel.
     */
    private void enterPressedOnChannel(EpgRow row, EPGChannel channel, EPGEvent event) {
        if(event.isNoInfo()) {
            return;
        }
        DvrEpgInfo epgInfo = DvrDbHelper.getDvrDpgInfoForProgram(mActivity.getContentResolver(),
                channel.getChannelId(),
                event,
                System.currentTimeMillis());
        boolean isSeries = event.isSeries();
        switch (epgInfo.getState()) {
            case CAN_BE_RECORDED:
                schedule(row, channel.getChannelId(), event, isSeries);
                break;
            case IS_SCHEDULED:
                Uri scheduledProgramUri = epgInfo.getScheduledProgramUri();
                deleteFromSchedule(scheduledProgramUri, event.getTitle(), isSeries);
                break;
            case IS_RECORDING:
                break;
            default:
                switchChannel(channel);
                break;
        }
    }

    /**
     * Without DVR permissions it requests them and calls itself again only if granted. Denial
     * drops the request. A series offers "one" or "all" through a dialog, and a single programme
     * is scheduled directly.
     */
    private void schedule(final EpgRow row, final long channelId, final EPGEvent epgEvent, final boolean isSeries) {
        if (!DvrPermissions.checkPermissions(mActivity)) {	
            DvrPermissions.getInstance().requestPermissions(EpgPresenter.getInstance().getActivity(), new DvrPermissions.DvrPermissionCallbackListener() {
                @Override
                public void result(boolean ok) {
                    if(ok) {
                        schedule(row, channelId, epgEvent, isSeries);
                    }
                }
            });
            return;
        }

        if (isSeries) {
            // An open dialog blocks a second series prompt instead of replacing it.
            if(dialog != null && dialog.isAdded()) {
                return;
            }
            dialog = ScheduleSeriesDialog.getInstance(new ScheduleSeriesDialog.ScheduleRecordingClickListener() {
                        @Override
                        public void oneClicked() {
                            dvrRecorder.scheduleSeriesOne(channelId, epgEvent);
                            if(row != null) {
                                // Refreshes the row's DVR indicator for the selected item once the
                                // recording is scheduled.
                                row.reinitLastSelectedItemDvrState();
                            }
                        }

                        @Override
                        public void allClicked() {
                            showSeriesSettingsDialog(row, channelId, epgEvent.getTitle());
                        }
                    }, epgEvent.getTimeInterval(), epgEvent.getTitle()
            );
            EpgPresenter.getInstance().showFragmentDialog(dialog);
        } else {
            dvrRecorder.scheduleProgram(channelId, epgEvent);
        }
    }

    /**
     * Opens series settings for the title and channel. On OK it refreshes the row's DVR state and
     * then shows the success dialog with the returned series URI.
     */
    private void showSeriesSettingsDialog(final EpgRow row, long channelId, final String title) {
        if(dialog != null && dialog.isAdded()) {
            dialog.dismiss();
        }

        Bundle args = DvrPresenter.BundleFactory.createBundleForSeriesSettingsDialog(title, channelId);
        dialog = SeriesRecordSettingsDialog.getInstance(args, new SeriesRecordSettingsDialog.Callback() {
                    @Override
                    public void okClicked(String seriesUri) {
                        if(row != null) {
                            row.reinitLastSelectedItemDvrState();
                        }
                        showSeriesScheduledSuccessDialog(title, seriesUri);
                    }
                }
        );
        EpgPresenter.getInstance().showFragmentDialog(dialog);
    }

    /**
     * watchSchedule closes the guide and opens the DVR series schedule screen for this title. ok
     * leaves everything as it is.
     */
    private void showSeriesScheduledSuccessDialog(final String title, final String seriesUri) {
        if(dialog != null && dialog.isAdded()) {
            dialog.dismiss();
        }
        
        dialog = ScheduleSeriesSuccessDialog.getInstance(seriesUri, true, new ScheduleSeriesSuccessDialog.ScheduleSuccessClickListener() {
            @Override
            public void watchSchedule() {
                EpgPresenter.getInstance().hideEpg();
                Bundle args = DvrPresenter.BundleFactory.createBundleForSeriesScheduleFragment(title);
                DvrPresenter.getInstance().showDvr(DvrPresenter.Screen.SERIES_SCHEDULE_SCREEN, args);
            }

            @Override
            public void ok() {
            }
        });
        EpgPresenter.getInstance().showFragmentDialog(dialog);
    }

    /**
     * Removes the scheduled entry identified by its URI and title.
     */
    private void deleteFromSchedule(Uri scheduledProgramUri, String title, boolean isSeries) {
        dvrRecorder.deleteProgramFromSchedule(scheduledProgramUri, title);
    }

    /**
     * Search groups open the selection dialog, channels from the database start from the guide,
     * and anything else starts the first search item.
     */
    public void switchChannel(EPGChannel epgChannel) {
        if(epgChannel.getSearchGroupResponse() != null) {
            showSelectChannelDialog(epgChannel);
        }
        else if(epgChannel.isFromDb()){
            mActivity.startChannelFromEpg(epgChannel);
        }
        else {
            mActivity.startChannelFromSearch(epgChannel, 0);
        }
    }

    /**
     * Walks the attached row views and stops at the first that reports a successful redraw. Any
     * exception during the walk is caught and ignored.
     */
    public void redrawLastSelectedItem() {
        if(this.programsRecycler == null) {
            return;
        }

        try {
            for (int i = 0; i < this.programsRecycler.getChildCount(); i++) {
                EpgRow rowForPosition = (EpgRow) this.programsRecycler.getChildAt(i);
                if (rowForPosition == null) {
                    continue;
                }

                boolean success = rowForPosition.redrawLastSelectedItem();
                if (success) {
                    break;
                }
            }
        }
        catch(Exception e) {

        }
    }
    /**
     * Resolves the channel's row index off the main path. A result of -1 means not found and
     * leaves the selection unchanged.
     */
    public void moveToChannel(final Channel channel) {
        if(this.mChannels != null && channel != null) {
            if(moveToChannelAsync != null)
                moveToChannelAsync.cancel(true);
            moveToChannelAsync = new MoveToChannelAsync(this.mChannels, channel, (pos) -> {
                if(pos == -1){
                    return;
                }

                moveToPositionInstant(pos);
            });
            moveToChannelAsync.execute();
        }
    }

	/**
	 * The direction tells selectRow which edge to scroll toward. For example, moving from row 3 to
	 * 40 takes the down path, and from 40 to 3 the up path.
	 */
	private void moveToPositionInstant(int pos) {
        int prevSelectedRowPosition = selectedRowPosition;
        // if position is already selected - do nothing
        if(prevSelectedRowPosition == pos) {
            return;
        }

        selectedRowPosition = pos;
        if(mCurrentRow != null) {
            mCurrentRow.onLostRowFocus(true);
        }

        selectRow(prevSelectedRowPosition > pos, true);
	}

	/**
	 * Supplies the helper that isFastScroll queries.
	 */
	public void attach(FastScrollHelper fastScrollHelper){
	    this.mFastScrollHelper = fastScrollHelper;
    }

    public void detach(){
	    this.mFastScrollHelper = null;
    }

    public boolean isFastScroll()
    {
        if(this.mFastScrollHelper == null) {
            return false;
        }

        return this.mFastScrollHelper.isFastScroll();
    }

    /**
     * Called once a guide reload has been applied to the grid.
     */
    public interface Callback {
        void callback();
    }

    /**
     * Clears the shared time so the next setRow falls back to the first visible item.
     */
    private static void resetLastSelectedProgramTime() {
        sLastSelectedProgramTime = NO_ITEM;
    }

    private static void setLastSelectedProgramTime(long startTime) {
        sLastSelectedProgramTime = startTime;
    }

    /**
     * Full-screen spinner, assigned in onParentViewCreated and shown during update.
     */
    private View progress;
    private void showProgress() {
        if(progress != null)
            progress.setVisibility(View.VISIBLE);
    }
    private void hideProgress() {
        if(progress != null)
            progress.setVisibility(View.GONE);
    }

    /**
     * With animation it starts fully transparent and fades in over 250 ms. Without it, it simply
     * appears.
     */
    private void showBottomProgress(boolean animate) {
        if(mBottomProgressContainer != null) {
            if(animate) {
                mBottomProgressContainer.setAlpha(0.0f);
                mBottomProgressContainer.setVisibility(View.VISIBLE);
                mBottomProgressContainer
                        .animate()
                        .alpha(1.0f)
                        .setDuration(250)
                        .start();
            }
            else {
                mBottomProgressContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fades out over 250 ms and becomes GONE only when the fade ends, so the view keeps its space
     * during the animation.
     */
    private void hideBottomProgress(boolean animate) {
        if(mBottomProgressContainer != null) {
            if(animate) {
                mBottomProgressContainer
                        .animate()
                        .alpha(0.0f)
                        .setDuration(250)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                mBottomProgressContainer.setVisibility(View.GONE);
                            }
                        })
                        .start();
            }
            else {
                mBottomProgressContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * After this, the next focused row selects its first visible programme instead of aligning to
     * the previous time.
     */
    void resetSelectedProgram() {
        resetLastSelectedProgramTime();
    }

    private void initFocusChangeListener() {
    }
}
