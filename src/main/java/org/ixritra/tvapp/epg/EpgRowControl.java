/*
 * Runs one row of the EPG grid: the channel header (number, title, small and big logo), a
 * horizontal RecyclerView of program cells, and a description panel that opens while the row has
 * focus. getProgramsForChannel turns loaded programs into a gap-free EPGEvent list, and
 * bindNewData copies that list into mEpgEvents, which the adapter reads directly. On a full bind,
 * the row scrolls to the grid's shared offset after the next layout. Focus changes resize the
 * description panel and swap the small logo. selectItem marks a cell, feeds the inner description
 * holder, and returns a time for it. The horizontal position and the time range are shared with
 * other rows through static fields of EpgViewControl.
 */
package org.ixritra.tvapp.epg;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.ixritra.sdk.controller.Callback;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.tvapp.EPGChannel;
import org.ixritra.tvapp.EPGEvent;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.dvr.DvrInfoLoaderAsync;
import org.ixritra.tvapp.main.MainActivity;
import org.ixritra.tvapp.model.Channel;
import org.ixritra.tvapp.model.Program;

public class EpgRowControl {
    private final static String TAG = "AS/EpgRowControl";

    private final static boolean VERBOSE = false;

    private EpgRow mEpgRow;
    MainActivity mContext;
    private TextView mChannelNum;
    private ImageView mChannelLogoSmall;
    private ImageView mChannelLogoBig;
    private TextView mChannelTitleSmall;
    private View desc;
    private RecyclerView programsRecycler;
    /**
     * The adapter holds this same list instance, so it is only changed in place with clear and
     * addAll; assigning a new list would leave the adapter showing the old one.
     */
    private ArrayList<EPGEvent> mEpgEvents = new ArrayList<>();
    private EpgRowAdapter adapter;
    /**
     * False from a full (non-refresh) bind until its post-layout scroll has run; syncScroll
     * ignores calls during that window.
     */
    private boolean inited;
    private ProgramDescriptionHolder pdHolder;
    private Picasso mPicasso;

    private boolean isFocused;
    private ValueAnimator valueAnimatorHide;
    private ValueAnimator valueAnimatorShow;
    private int descHideShowDuration;
    private float descHeight;
    /**
     * Cell view currently drawn as selected. It is null when the selected item had no view holder
     * or after the row lost focus.
     */
    private FilledTextView lastSelected;
    /**
     * Adapter position last passed to selectItem, clamped to at least 0; it is -1 until the first
     * selection.
     */
    private int lastSelectedItemPosition = -1;
    private DvrInfoLoaderAsync dvrInfoLoaderAsync;
    /**
     * Guard shared by the four show/hide methods, so each method acts only when the panel state
     * actually changes.
     */
    private boolean isShowingDescription;
    private EPGChannel mChannel;
    private int mPos = -1;
    /**
     * True when the last bind carried a real event list; together with keepRefreshedData it lets
     * bindNewData keep those events.
     */
    private boolean mEpgEventsBound = false;
    /**
     * Set once refreshLogo runs for the current channel and cleared by a fast-scroll bind, so the
     * next normal bind reloads the logo.
     */
    private boolean mLogoBound = false;

    /**
     * Only a MainActivity is accepted, because the row later calls its promo list and channel data
     * manager. init runs after mEpgRow is set, because it looks up views inside the row.
     */
    public EpgRowControl(Context context, EpgRow epgRow) {
        if(!(context instanceof MainActivity)) {
            throw new IllegalStateException("Context must be MainActivity");
        }

        this.mContext = (MainActivity)context;
        this.mEpgRow = epgRow;
        this.init();
    }

    /**
     * Applies the grid's latest horizontal step so that this row scrolls with the others. Before
     * the post-layout scroll has applied EpgViewControl.totalOffset, the call does nothing.
     */
    public void syncScroll() {
        if(!inited) {
            return;
        }
        programsRecycler.scrollBy(EpgViewControl.offset, 0);
    }

    /**
     * Prefers the first fully visible cell and falls back to the first partly visible one when
     * none is complete, for example when one wide program covers the whole row.
     */
    public int getFirstVisibleOrCompleteVisibleItemPosition() {
        int firstVisible = ((LinearLayoutManager) programsRecycler.getLayoutManager())
                .findFirstCompletelyVisibleItemPosition();
        if(firstVisible != RecyclerView.NO_POSITION) {
            return firstVisible;
        } else {
            return ((LinearLayoutManager) programsRecycler.getLayoutManager())
                    .findFirstVisibleItemPosition();
        }
    }

    public int getFirstVisibleItemPosition() {
        return ((LinearLayoutManager) programsRecycler.getLayoutManager())
                .findFirstVisibleItemPosition();
    }

    public int getLastVisibleItemPosition() {
        return ((LinearLayoutManager) programsRecycler.getLayoutManager())
                .findLastVisibleItemPosition();
    }

    /**
     * Right pixel edge of the cell at pos; returns 0 when that position has no laid-out view
     * holder.
     */
    public int getLastItemOffset(int pos) {
        RecyclerView.ViewHolder vh = programsRecycler.findViewHolderForAdapterPosition(pos);
        return vh == null ? 0 : vh.itemView.getRight();
    }

    /**
     * Left pixel edge of the cell at pos; returns 0 when that position has no laid-out view
     * holder.
     */
    public int getFirstItemOffset(int pos) {
        RecyclerView.ViewHolder vh = programsRecycler.findViewHolderForAdapterPosition(pos);
        return vh == null ? 0 : vh.itemView.getLeft();
    }

    /**
     * Maps a time to a visible cell index. Starting from the first visible cell, it picks the
     * first event whose width range ends after time, or the first visible cell itself when time is
     * before its start. The result is capped at the last visible cell. Example: first=3, event 3
     * spans 10:00-11:00, event 4 spans 11:00-12:00, time 11:30; i=3 fails both tests, i=4 has
     * 11:30<12:00, so it returns min(4, last).
     */
    public int getPositionForTime(long time) {
        if(time == -1) {
            return -1;
        }

        int res = -1;

        int first = getFirstVisibleItemPosition();
        int last = getLastVisibleItemPosition();
        if(first < 0) {
            // not visible
            return -1;
        }

        // A visible position beyond the event list has no event to test against.
        if(mEpgEvents.size() <= first) {
            return -1;
        }

        for(int i = first; i < mEpgEvents.size(); i++) {
            EPGEvent program = mEpgEvents.get(i);
            if(program == null) {
                continue;
            }

            // && binds tighter than ||, so the start test applies only to the first visible cell,
            // while the end test applies to every cell.
            if(i == first && program.getWidthCountStart() > time ||
                    time < program.getWidthCountEnd()) {
                res = i;
                break;
            }
        }

        // If no event ends after time, the last visible cell is used.
        if(res == -1) {
            return last;
        } else {
            return Math.min(res, last);
        }
    }

    private void init() {
        mPicasso = Picasso.with(mContext);

        // Must be read before initAnimation and before the description holder is created, because
        // both use it as an animation duration.
        descHideShowDuration = mContext.getResources().getInteger(R.integer.desc_hide_show_duration);

        initAnimation();

        pdHolder = new ProgramDescriptionHolder(mEpgRow);

        mChannelNum = mEpgRow.findViewById(R.id.channel_num);
        mChannelLogoSmall = mEpgRow.findViewById(R.id.channel_logo_small);
        mChannelLogoBig = mEpgRow.findViewById(R.id.channel_logo_big);
        mChannelTitleSmall = mEpgRow.findViewById(R.id.channel_title_small);
        desc = mEpgRow.findViewById(R.id.desc);
        programsRecycler = mEpgRow.findViewById(R.id.row_programs_recycler);
        LinearLayoutManager rvLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);

        programsRecycler.setLayoutManager(rvLayoutManager);

        this.adapter = new EpgRowAdapter(mContext, mEpgEvents);
        programsRecycler.setAdapter(this.adapter);

        // Adds 1 px on the left of every cell, plus 1 px on the right of every cell after the
        // first, leaving thin gaps between programs.
        RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view,
                                       RecyclerView parent, RecyclerView.State state) {
                int position = parent.getChildLayoutPosition(view);
                outRect.left = 1;
                if (position > 0) {
                    outRect.right = 1;
                }
            }
        };

        programsRecycler.addItemDecoration(itemDecoration);

    }

    /**
     * With fastScroll the panel jumps to full height instead of animating.
     */
    public void onRecieveRowFocus(boolean fastScroll) {
        this.isFocused = true;
        if(!fastScroll) {
            showDesc();
        } else {
            showDescQuick();
        }
    }

    /**
     * Besides closing the panel, it hides the description content and deselects the highlighted
     * cell, so the next time the row gets focus it starts with no stale selection.
     */
    public void onLostRowFocus(boolean fastScroll) {
        this.isFocused = false;
        if(!fastScroll) {
            hideDesc();
        } else {
            hideDescQuick();
        }
        pdHolder.clearData();
        if(lastSelected != null) {
            lastSelected.setSelected(false);
            lastSelected = null;
        }
    }

    /**
     * Two fixed animators over 0..descHeight drive the same height setter; each always starts from
     * its own end of the range, not from the current height.
     */
    private void initAnimation() {
        this.descHeight = this.mContext.getResources().getDimension(R.dimen.row_desc_height);
        this.valueAnimatorShow = ValueAnimator.ofFloat(0, descHeight);
        this.valueAnimatorHide = ValueAnimator.ofFloat(descHeight, 0);
        valueAnimatorShow.setDuration(descHideShowDuration);
        valueAnimatorHide.setDuration(descHideShowDuration);

        valueAnimatorHide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setHewDescHeight((float) animation.getAnimatedValue());
            }
        });

        valueAnimatorShow.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setHewDescHeight((float) animation.getAnimatedValue());
            }
        });
    }

    /**
     * Height is applied in whole pixels, with the fraction dropped.
     */
    private void setHewDescHeight(float height) {
        ViewGroup.LayoutParams descParams = desc.getLayoutParams();
        descParams.height = (int) height;
        desc.setLayoutParams(descParams);
    }

    public void showDesc() {
        if(isShowingDescription) {
            return;
        }
        valueAnimatorShow.start();
        hideSmallLogo(true);
        isShowingDescription = true;
    }

    private void hideDesc() {
        if(!isShowingDescription) {
            return;
        }
        valueAnimatorHide.start();
        showSmallLogo(true);
        isShowingDescription = false;
    }

    /**
     * The hide animator is cancelled first, so that its later frames cannot shrink the panel again
     * after the jump to full height.
     */
    private void showDescQuick() {
        if(isShowingDescription) {
            return;
        }
        valueAnimatorHide.cancel();
        setHewDescHeight(descHeight);
        hideSmallLogo(false);
        isShowingDescription = true;
    }

    private void hideDescQuick() {
        if(!isShowingDescription) {
            return;
        }
        setHewDescHeight(0);
        showSmallLogo(false);
        isShowingDescription = false;
    }

    /**
     * Animated: starts from alpha 0 and fades in over 250 ms. Immediate: alpha is reset to 1 in
     * case an earlier fade left it at 0.
     */
    private void showSmallLogo(boolean animate) {
        if(animate) {
            // show small logo
            mChannelLogoSmall.setAlpha(0f);
            mChannelLogoSmall.setVisibility(View.VISIBLE);
            mChannelLogoSmall.animate().alpha(1.0f)
                    .setDuration(250)
                    .start();
        } else {
            mChannelLogoSmall.setVisibility(View.VISIBLE);
            mChannelLogoSmall.setAlpha(1f);
        }
    }

    /**
     * Animated: fades to alpha 0 but the view stays VISIBLE. Immediate: sets INVISIBLE without
     * touching alpha.
     */
    private void hideSmallLogo(boolean animate) {
        if(animate) {
            // hide small logo
            mChannelLogoSmall.animate().alpha(0f)
                    .setDuration(250)
                    .start();
        } else {
            mChannelLogoSmall.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Delivers the event list for a channel through cb. A missing channel gives an empty list, and
     * a promo channel gets the activity's promo list. Any other channel is loaded from
     * EpgViewControl.sMinTime and normalised into back-to-back cells.
     */
    public void getProgramsForChannel(final EPGChannel channelWrapper, final Callback<List<EPGEvent>> cb) {
        Channel channel = channelWrapper.getChannel();
        if(channel == null) {
            Logger.e(TAG, "trying to get programs without channel");
            cb.onSuccess(new ArrayList<EPGEvent>());
            return;
        }

        if(channel.isPromo()) {
            // special handling for promo channel
            cb.onSuccess(mContext.getPromoChannelEpgList());
            return;
        }

        // Grid start time; cells before it are dropped or trimmed to begin here.
        final long startTime = EpgViewControl.sMinTime;

        mContext.getChannelDataManager().getEpgEvents(channel, startTime, new Callback<List<Program>>() {
            @Override
            public void onSuccess(List<Program> programs) {
                List<EPGEvent> finalPrograms = new ArrayList<>();
                long latestProgramEndTime = 0;
                EPGEvent prevItem = null;

                for (Program program : programs) {
                    // ts is where the next cell must begin: the grid start for the first kept
                    // program, otherwise the real end of the previous kept program. Gaps and
                    // overlaps are measured only against that program.
                    long ts = prevItem == null ? startTime : prevItem.getEnd();
                    EPGEvent curItem = EPGEvent.fromProgram(program);

                    // A program that ends exactly at startTime passes this check, but the overlap
                    // branch below then drops it, because ts >= its end.
                    if (curItem.getEnd() < startTime) {
                        // skip programs which already ended
                        continue;
                    }

                    // calc start width count
                    long start = curItem.getStart();
                    long end = curItem.getEnd();

                    // non continous programs? Add empty program!
                    long dtMillis = start - ts;
                    // Worked example with startTime 10:00. A 09:30-10:30 overlaps ts by 30 min and
                    // becomes the cell 10:00-10:30. B 10:45-11:30 leaves a 15 min gap, so a filler
                    // cell 10:30-10:45 is added before it. C 11:15-11:20 ends before ts=11:30 and
                    // is skipped.
                    if (dtMillis > 0) {
                        // from ts to start
                        EPGEvent noInfo = new EPGEvent(channel.getId(), -1,
                                ts, start, "", "", null, ts, start, true);

                        finalPrograms.add(noInfo);
                        ts = start;
                    } else {
                        // The program starts before ts. If it also ends by ts, nothing is left to
                        // draw. Otherwise its cell is trimmed to start at ts, while its real start
                        // stays unchanged.
                        long inter = ts - start;
                        if (inter > 0) {
                            // overlapping program: starts at the end of the previous one
                            if (ts >= curItem.getEnd()) {
                                continue;
                            }
                        } else {
                            ts = start;
                        }
                    }

                    if (latestProgramEndTime < end) {
                        latestProgramEndTime = end;
                    }
                    // The width range (ts to end) decides cell size and position; it can differ
                    // from the program's own start.
                    curItem.setWidthCount(ts, end);
                    finalPrograms.add(curItem);
                    prevItem = curItem;
                }

                // This static value is shared by all rows and only ever raised.
                if(EpgViewControl.sLatestProgramEndTime < latestProgramEndTime) {
                    EpgViewControl.sLatestProgramEndTime = latestProgramEndTime;
                }

                cb.onSuccess(finalPrograms);
            }

            @Override
            public void onError(String errorMessage) {
                cb.onError(errorMessage);
            }
        });
    }

    boolean areEpgEventsBound() {
        return mEpgEventsBound;
    }

    EPGChannel getCurrentChannel() {
        return mChannel;
    }

    /**
     * Rebinds this reused row to a channel. The logo is cleared on fast scroll; otherwise it is
     * reloaded unless keepRefreshedData is set and the logo is already bound. Events: a list marks
     * the row bound; null with refreshData binds an empty list and leaves the row unbound for a
     * later fill; null otherwise throws. When kept data returns early, the header text is not
     * updated and onFinished is not run.
     */
    void bindNewData(int pos,
                     EPGChannel channel,
                     List<EPGEvent> epgEvents,
                     boolean fastScroll,
                     boolean refreshData,
                     boolean keepRefreshedData,
                     final Runnable onFinished) {
        mChannel = channel;
        mPos = pos;

        if(fastScroll) {
            // do not preserve old logo
            mLogoBound = false;
            resetLogo(pos);
        } else {
            if(!keepRefreshedData || !mLogoBound) {
                refreshLogo(pos);
            }
        }

        if(keepRefreshedData && mEpgEventsBound) {
            // preserve old data
            return;
        }

        refreshData(pos);

        if(dvrInfoLoaderAsync != null) {
            dvrInfoLoaderAsync.cancel(true);
            dvrInfoLoaderAsync = null;
        }

        if(epgEvents != null) {
            mEpgEventsBound = true;
        } else if(refreshData) {
            epgEvents = new ArrayList<>();
            mEpgEventsBound = false;
        } else {
            throw new IllegalStateException("missing both fast scroll and epg events");
        }

        pdHolder.clearData();

        // When both the old and new lists are empty, the relayout is skipped and onFinished runs
        // right away.
        if(mEpgEvents.size() == 0 && epgEvents.size() == 0) {
            // no need to refresh data - it's already empty
            if (onFinished != null) {
                onFinished.run();
            }
            return;
        }

        programsRecycler.removeAllViews();
        mEpgEvents.clear();
        mEpgEvents.addAll(epgEvents);

        // A refresh keeps the current scroll position and runs onFinished at once. A full bind
        // clears inited and waits for the next global layout, so the shared offset is applied once
        // the new cells exist.
        if (refreshData) {
            if (onFinished != null) {
                onFinished.run();
            }
        } else {
            inited = false;
            ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        // The listener removes itself so it fires only once. If several binds came
                        // before one layout, each added its own listener; the first to run sets
                        // inited and the others return.
                        programsRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if(inited) {
                            return;
                        }

                        scroll();
                        inited = true;
                        if (onFinished != null) {
                            onFinished.run();
                        }
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };

            programsRecycler.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        }

        // Called after the listener is registered; the layout it triggers is what fires the
        // listener.
        adapter.notifyDataSetChanged();
    }

    /**
     * Moves the row by the grid's total horizontal offset so it lines up with the other rows.
     */
    private synchronized void scroll() {
        programsRecycler.scrollBy(EpgViewControl.totalOffset, 0);
    }

    /**
     * Updates only the header text; the logo and events are handled separately.
     */
    private void refreshData(final int pos) {
        if(mChannel != null) {
            mChannelNum.setText(mChannel.getDisplayNumber());
            mChannelTitleSmall.setText(mChannel.getName());
            mChannelTitleSmall.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears both logos, so the previous channel's image is not shown while the new one loads.
     */
    private void resetLogo(int pos) {
        mChannelLogoBig.setVisibility(View.INVISIBLE);
        hideSmallLogo(false);
        mChannelLogoSmall.setImageDrawable(null);
        mChannelLogoBig.setImageDrawable(null);
    }

    /**
     * Loads the same URL into both logo views. The big logo is shown on success. The small one is
     * shown only if the description is closed, because an open panel keeps it hidden. An empty URL
     * leaves both cleared, yet mLogoBound stays true.
     */
    private void refreshLogo(final int pos) {
        if(mChannel != null) {
            mLogoBound = true;
            resetLogo(pos);

            if (!TextUtils.isEmpty(mChannel.getImageUrl())) {
                mPicasso.load(mChannel.getImageUrl())
                        .into(mChannelLogoBig, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                if (mChannelLogoBig != null) {
                                    mChannelLogoBig.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onError() {
                            }
                        });

                mPicasso.load(mChannel.getImageUrl())
                        .into(mChannelLogoSmall, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                if (mChannelLogoSmall != null && !isShowingDescription) {
                                    showSmallLogo(false);
                                }
                            }

                            @Override
                            public void onError() {
                            }
                        });
            }
        }
    }

    /**
     * An out-of-range position binds nulls, which makes the holder show its no-info view.
     */
    private void showInfoForPos(int position) {
        if (position >= 0 && position < mEpgEvents.size()) {
            EPGEvent epgEvent = mEpgEvents.get(position);
            pdHolder.bind(mChannel, epgEvent, true);
        } else {
            pdHolder.bind(null, null, true);
        }
    }

    /**
     * Highlights the cell and returns a time for it: now for the current program, the cell start
     * for other programs, or a projected time for a position past the end of the list. If the item
     * has no view holder, the previous highlight is still cleared.
     */
    public long selectItem(int position) {
        if(position <= 0) {
            position = 0;
        }
        lastSelectedItemPosition = position;
        long timestamp = -1;

        showInfoForPos(position);

        if(lastSelected != null) {
            lastSelected.setSelected(false);
        }

        // The holder is null when the item is off-screen. In that case no view is kept in
        // lastSelected and nothing is redrawn as selected.
        RecyclerView.ViewHolder holder = programsRecycler.findViewHolderForAdapterPosition(position);
        if(holder != null) {
            lastSelected = (FilledTextView) holder.itemView;
        } else {
            lastSelected = null;
        }
        redrawLastItemSelected();

        if(mEpgEvents.size() > position) {
            EPGEvent event = mEpgEvents.get(position);
            if(event != null) {
                timestamp = event.isCurrent() ? System.currentTimeMillis() : event.getWidthCountStart();
            }
        } else {
            // no program here
            timestamp = countSuggestedStartTime(position);
        }

        return timestamp;
    }

    /**
     * Only reached when position >= event count. Example: 5 events, last cell ends 14:00, position
     * 7, so extraProgs=2 and the result is 14:00 + 2 x 120 min = 18:00. With no events it counts
     * from sCalendar.
     */
    private long countSuggestedStartTime(int position) {
        long res;

        int extraProgs = position - mEpgEvents.size();
        final int progsCount = mEpgEvents.size();
        res = EpgViewControl.sCalendar.getTimeInMillis();
        if(progsCount != 0) {
            EPGEvent prog = mEpgEvents.get(mEpgEvents.size() - 1);
            if(prog != null) {
                res = prog.getWidthCountEnd();
            }
        }

        res += 120 * 60 * 1000L * Math.max(0, extraProgs);
        return res;
    }

    public void reinitLastSelectedItemDvrState() {
        pdHolder.reinitDvrStateInfo();
    }

    /**
     * Passes the selected cell the pixel width of the part of its program already elapsed. That
     * span runs from the later of the grid start and the cell start up to now, capped at the cell
     * end. It is 0 for future programs or before pixelsInHour is known. Returns false when no cell
     * view is selected.
     */
    public boolean redrawLastItemSelected() {
        if(lastSelected == null) {
            return false;
        }

        float widthLeft = 0;

        if(lastSelectedItemPosition >= 0 && lastSelectedItemPosition < mEpgEvents.size() && EpgRowAdapter.pixelsInHour != null) {
            EPGEvent program = mEpgEvents.get(lastSelectedItemPosition);

            long startTime = Math.max(EpgViewControl.sCalendar.getTimeInMillis(), program.getWidthCountStart());
            long currentTime = System.currentTimeMillis();

            if(currentTime > startTime) {
                long dtMillis = Math.abs(Math.min(currentTime, program.getWidthCountEnd()) - startTime);
                widthLeft = Utils.convertMillisToPixels(dtMillis, EpgRowAdapter.pixelsInHour);
            }
        }

        lastSelected.setSelected(widthLeft);
        return true;
    }

    /**
     * Same as losing focus without fast scroll: an animated close plus deselection.
     */
    public void removeSelection() {
        onLostRowFocus(false);
    }

    /**
     * Shows the selected program in the row's description area. It reads the outer mContext,
     * descHideShowDuration and dvrInfoLoaderAsync, and its own mChannel hides the outer field of
     * the same name.
     */
    class ProgramDescriptionHolder {

        private EpgRow epgRow;
        private ImageView image;
        private TextView title;
        private TextView time;
        private TextView desc;
        private View info;
        private View noInfo;
        private View infoContainer;
        private ValueAnimator replaceAnimation;
        private float replaceInfoTransition;
        private EPGEvent epgEvent;
        private EPGChannel mChannel;

        View dvrState;
        TextView dvrStateDesc;
        ImageView dvrStateImage;

        public ProgramDescriptionHolder(EpgRow epgRow) {
            if(epgRow == null) return;
            this.epgRow = epgRow;
            this.image = epgRow.findViewById(R.id.prog_image);
            this.title = epgRow.findViewById(R.id.prog_title);
            this.time = epgRow.findViewById(R.id.prog_time);
            this.desc = epgRow.findViewById(R.id.prog_desc);
            this.info = epgRow.findViewById(R.id.program_info);
            this.noInfo = epgRow.findViewById(R.id.no_info_desc);
            this.infoContainer = epgRow.findViewById(R.id.info_container);
            this.dvrState = epgRow.findViewById(R.id.dvr_state);
            this.dvrStateDesc = epgRow.findViewById(R.id.dvr_state_desc);
            this.dvrStateImage = epgRow.findViewById(R.id.dvr_state_image);

            replaceInfoTransition = mContext.getResources().getDimension(R.dimen.replace_program_info_transition_x);

            // In the first half, the container slides by replaceInfoTransition and fades out. At
            // the midpoint setInfo swaps the content, and in the second half the container slides
            // in from the opposite side and fades in. Example: at 0.25 it is half moved with alpha
            // 0.5; at 0.75 it is at -0.5 x transition with alpha 0.5.
            replaceAnimation = ValueAnimator.ofFloat(0, 1f);
            replaceAnimation.setInterpolator(new AccelerateInterpolator());
            replaceAnimation.setDuration(descHideShowDuration);
            replaceAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                // Makes setInfo run once per pass. It is reset whenever a new run is back in the
                // first half.
                private boolean replaced;

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float val = (float) animation.getAnimatedValue();
                    if (val < 0.5) {
                        if (replaced) {
                            replaced = false;
                        }
                        val = val * 2;

                        infoContainer.setTranslationX(replaceInfoTransition * val);
                        infoContainer.setAlpha(1 - val);

                    } else {
                        if (val >= 0.5 && !replaced) {
                            setInfo();
                            replaced = true;
                        }
                        if (val > 0.5) {
                            val = (val - 0.5f) * 2;

                            infoContainer.setTranslationX(replaceInfoTransition * (val - 1));
                            infoContainer.setAlpha(val);
                        }
                    }
                }
            });
        }

        MainActivity getContext() {
            return mContext;
        }

        /**
         * Each new bind cancels any pending DVR load. With replace, the content swaps midway
         * through the slide animation; otherwise setInfo runs at once.
         */
        public void bind(EPGChannel channel, EPGEvent item, boolean replace) {
            if (dvrInfoLoaderAsync != null) {
                dvrInfoLoaderAsync.cancel(true);
                dvrInfoLoaderAsync = null;
            }

            epgEvent = item;
            mChannel = channel;

            if (replace) {
                replaceAnimation.start();
            } else {
                setInfo();
            }
        }

        private void setInfo() {
            // A null or no-info event shows the no-info view. Otherwise the program image is used,
            // or the channel logo when the program has none.
            if (epgEvent == null || epgEvent.isNoInfo()) {
                info.setVisibility(View.GONE);
                noInfo.setVisibility(View.VISIBLE);
            } else {
                info.setVisibility(View.VISIBLE);
                noInfo.setVisibility(View.GONE);
                image.setImageDrawable(null);
                String imageUrl = epgEvent.getImage();
                if (TextUtils.isEmpty(imageUrl)) {
                    if (mChannel != null) {
                        imageUrl = mChannel.getImageUrl();
                    }
                }
                if (!TextUtils.isEmpty(imageUrl)) {
                    Utils.loadImage(mContext, image, imageUrl);
                }

                title.setText(epgEvent.getSpannableTitle(mContext));
                desc.setText(epgEvent.getDescription());

                time.setText(Utils.createTimeString(epgEvent.getStart(), epgEvent.getEnd()));

                // The DVR block is hidden until the DVR state is filled in.
                dvrState.setVisibility(View.INVISIBLE);

                setDvrStateInfo();
            }
        }

        /**
         * Hides both the info and no-info views, so after focus loss nothing is shown until the
         * next bind.
         */
        public void clearData() {
            info.setVisibility(View.GONE);
            noInfo.setVisibility(View.GONE);
        }

        public void reinitDvrStateInfo() {
            setDvrStateInfo();
        }

        private void setDvrStateInfo() {
        }
    }

    /**
     * Tracks only the panel height animators, not the content swap or the logo fades.
     */
    public boolean animatorIsRunning() {
        return valueAnimatorHide.isRunning() || valueAnimatorShow.isRunning();
    }

    /**
     * Cancels a pending DVR load so it does not complete after the row is detached.
     */
    public void onDetach() {
        if (dvrInfoLoaderAsync != null) {
            dvrInfoLoaderAsync.cancel(true);
            dvrInfoLoaderAsync = null;
        }
    }

    /**
     * mEpgEvents is never reassigned here, so the live list shared with the adapter is returned;
     * changing it changes the row's data.
     */
    public ArrayList<EPGEvent> getEpgEvents() {
        return mEpgEvents == null ? new ArrayList<>() : mEpgEvents;
    }
}
