/*
 * Drives the TV footer menu and channel banner through a single process-wide instance that is
 * bound to one MainActivity at a time: attach looks up the views and builds the scrollers, and
 * detach drops the activity, banner state and scrollers. The menu has three vertical sections, and
 * up and down step through them in the order player controls, channel list, options, while
 * setCurrentSection shows, fades and slides views and saves or restores their focusability.
 * createFooterMenu fills the options row from the shared action-keyed map, then fills the channel
 * row asynchronously from recent or last-searched channels. The banner shows a channel's number,
 * name, logo and current program, fetching the program through a callback when the channel has
 * none cached.
 */
package org.ixritra.tvapp.main;

import android.graphics.Rect;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.ixritra.sdk.controller.Callback;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.sdk.utils.MiscUtils;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.TvApplication;
import org.ixritra.tvapp.model.Channel;
import org.ixritra.tvapp.model.MenuItem;
import org.ixritra.tvapp.model.Program;

public class MenuPresenter {
    private final static String TAG = "AS/TV/MenuPresenter";

    /**
     * Section ids. SECTION_NONE hides the inner container entirely and is not part of SECTIONS, so
     * vertical moves never reach it.
     */
    static final int SECTION_MENU_1 = 0;
    private static final int SECTION_MENU_2 = 1;
    private static final int SECTION_PLAYER_CONTROLS = 2;
    static final int SECTION_NONE = -1;
    private static final int ANIMATION_DURATION = 250;
    /**
     * Top-to-bottom order used by verticalMove. For example, from SECTION_MENU_1 at index 1, up()
     * selects index 0 (player controls) and down() selects index 2 (SECTION_MENU_2).
     */
    private static final int[] SECTIONS = new int[] { SECTION_PLAYER_CONTROLS, SECTION_MENU_1, SECTION_MENU_2 };

    /**
     * Created lazily by getInstance and shared by every caller.
     */
    private static MenuPresenter menuPresenter;

    /**
     * Null while detached; the banner, footer-item and recent-channel methods return early or fall
     * back to defaults when it is null.
     */
    private MainActivity mActivity;

    private RecyclerView mChannelsRecyclerView;
    private RecyclerView mOptionsRecyclerView;
    private View mPlayerControlsContainer;

    private View mMenuLabelPlayerControlsTmp;
    private View mMenuLabelChannels;
    private View mMenuLabelChannelsTmp;
    private View mMenuLabelTvOptions;
    private View mMenuLabelTvOptionsTmp;
    private View mMenuInnerContainer;

    private TextView mBannerChannelNumber;
    private TextView mBannerChannelName;
    private TextView mBannerProgramText;
    private TextView mBannerProgramTimeText;
    private TextView mBannerProgramDescription;
    private ImageView mBannerChannelLogo;
    private ProgressBar mBannerProgramRemainingTime;

    /**
     * Starts at SECTION_MENU_1, so a first setCurrentSection(SECTION_MENU_1) would return without
     * laying out any view; createFooterMenu resets it to SECTION_NONE first.
     */
    private int mCurrentSection = SECTION_MENU_1;
    /**
     * Channel last drawn on the banner. The asynchronous program lookup compares against it by
     * reference to drop replies for a channel the banner has moved away from.
     */
    private Channel mBannerChannel;
    /**
     * True while the banner shows the fast-tuning placeholder, which makes
     * channelBannerNeedsUpdate report true even for the same channel.
     */
    private boolean mBannerInFastTuningMode;

    /**
     * Built in attach and cleared in detach; scrollToPosition dereferences them, so they must
     * exist before any list reports focus.
     */
    private RecyclerView.SmoothScroller startSmoothScroller;
    private RecyclerView.SmoothScroller endSmoothScroller;

    /**
     * Keyed by MenuItem action, so adding an item whose action is already present replaces the
     * earlier one. ArrayMap keeps entries ordered by key hash, which for Integer keys is ascending
     * action order, and the options adapters are built from values() in that order.
     */
    private Map<Integer,MenuItem> mOptionsItemList = new ArrayMap<>();

    private boolean footerMenuShown;

    /**
     * Needs a non-null channel. equals lets a distinct but equal Channel object count as
     * unchanged, so the banner is redrawn only for a different channel or after fast mode.
     */
    boolean channelBannerNeedsUpdate(Channel channel) {
        return mBannerInFastTuningMode || !channel.equals(mBannerChannel);
    }

    /**
     * A null number clears the text. Longer numbers get a smaller font: "1234" is drawn at 48sp,
     * while "123" stays at 54sp.
     */
    private void updateChannelNumber(String number) {
        if(number != null) {
            mBannerChannelNumber.setText(number);
            mBannerChannelNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, number.length() > 3 ? 48 : 54);
        }
        else {
            mBannerChannelNumber.setText("");
        }
    }

    /**
     * Does nothing while detached. Fast mode hides the logo and shows the program placeholder
     * without any lookup; otherwise the logo is loaded with Picasso and the program comes from the
     * channel or from the data manager.
     */
    public void updateChannelBanner(Channel channel, boolean fastMode) {
        if(mActivity == null)
            return;

        // Saved before any asynchronous lookup starts, so the lookup's callback can tell whether
        // the banner still shows this channel.
        mBannerChannel = channel;
        mBannerInFastTuningMode = fastMode;

        updateChannelNumber(channel.getDisplayNumber());
        mBannerChannelName.setText(channel.getDisplayName());

        // INVISIBLE rather than GONE keeps the logo's space in the layout, so the text beside it
        // does not shift when a channel has no icon.
        if (fastMode || TextUtils.isEmpty(channel.getIcon(1))) {
            mBannerChannelLogo.setVisibility(View.INVISIBLE);
        } else {
            mBannerChannelLogo.setVisibility(View.VISIBLE);
            Picasso.with(mActivity).load(channel.getIcon(1)).into(mBannerChannelLogo);
        }

        if(fastMode) {
            showCurrentProgramShimmer();
        }
        else {
            updateChannelBannerProgram(channel);
        }
    }

    /**
     * Placeholder state: dashes for the title, blank time, and the description and progress bar
     * removed from the layout.
     */
    private void showCurrentProgramShimmer() {
        mBannerProgramText.setText("---");
        mBannerProgramTimeText.setText("");
        mBannerProgramDescription.setVisibility(View.GONE);
        mBannerProgramRemainingTime.setVisibility(View.GONE);
    }

    /**
     * Uses the program cached on the channel when present. Otherwise it shows the placeholder and
     * asks the data manager, and errors are only logged, so the placeholder stays on screen.
     */
    private void updateChannelBannerProgram(final Channel channel) {
        Program currProgram = channel.getCurrentProgram();
        if (currProgram != null) {
            updateChannelBannerProgramView(currProgram);
        }
        else {
            showCurrentProgramShimmer();
            // get current program
            TvApplication.getInstance().getChannelDataManager().getCurrentProgram(channel, new Callback<Program>() {
                @Override
                public void onSuccess(Program currentProgram) {
                    // Reference check: if updateChannelBanner was called for another channel in
                    // the meantime, or detach cleared the field, the late result is discarded
                    // instead of overwriting the newer banner.
                    if(mBannerChannel == channel) {
                        updateChannelBannerProgramView(currentProgram);
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    Logger.e(TAG, "failed to get current program for channel banner: " + errorMessage);
                }
            });
        }
    }

    /**
     * Accepts null. A missing program or empty title shows the stub string and a blank time, an
     * empty short description removes the description view, and the progress bar appears only when
     * both start and end times are positive.
     */
    private void updateChannelBannerProgramView(Program currentProgram) {
        boolean noProgramData = currentProgram == null || TextUtils.isEmpty(currentProgram.getTitle());
        boolean noDescriptionData = currentProgram == null || TextUtils.isEmpty(currentProgram.getShortDescription());

        mBannerProgramText.setText(noProgramData
                ? mActivity.getString(R.string.no_channel_title_stub)
                : currentProgram.getTitle());

        if(!noDescriptionData) {
            mBannerProgramDescription.setVisibility(View.VISIBLE);
            mBannerProgramDescription.setText(currentProgram.getShortDescription());
        }
        else {
            mBannerProgramDescription.setVisibility(View.GONE);
        }
        mBannerProgramTimeText.setText(noProgramData
                ? ""
                : convertTime(currentProgram));

        if (currentProgram == null || currentProgram.getEndTimeUtcMillis() <= 0 || currentProgram.getStartTimeUtcMillis() <= 0) {
            mBannerProgramRemainingTime.setVisibility(View.GONE);
        } else {
            mBannerProgramRemainingTime.setVisibility(View.VISIBLE);
            mBannerProgramRemainingTime.setProgress(noProgramData ? 0 : convertProgress(currentProgram));
        }
    }

    /**
     * Elapsed share of the program as a whole percentage, truncated: (now - start) * 100 / (end -
     * start). For a 60-minute program that began 15 minutes ago, 900000 * 100 / 3600000 gives 25.
     * A zero duration returns 0 so the division is never by zero.
     */
    private int convertProgress(Program program){
        long diff;
        long currentTime;
        diff = program.getEndTimeUtcMillis() - program.getStartTimeUtcMillis();
        if (diff == 0)
            return 0;
        currentTime = System.currentTimeMillis() - program.getStartTimeUtcMillis();
        Log.i("PROGRESS - ", String.valueOf((int) currentTime * 100 / diff));
        return (int) (currentTime * 100 / diff);
    }

    /**
     * Formats start and end as 24-hour HH:mm in the default time zone, for example "20:00 -
     * 21:30".
     */
    private String convertTime(Program program){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return simpleDateFormat.format(new Date(program.getStartTimeUtcMillis())) + " - " + simpleDateFormat.format(new Date(program.getEndTimeUtcMillis()));
    }

    /**
     * Adapters report the focused item position through this, and the presenter then scrolls that
     * row so the neighbouring items stay in view.
     */
    public interface FocusListener{
        void focus(int position);
    }

    /**
     * Private so that getInstance is the only way to obtain the presenter.
     */
    private MenuPresenter(){
    }

    /**
     * Checks once without the lock and again while holding it, so only the first caller to get
     * past both checks creates the instance.
     */
    public static MenuPresenter getInstance() {
        if (menuPresenter == null) {
            synchronized (MenuPresenter.class) {
                if (menuPresenter == null) {
                    menuPresenter = new MenuPresenter();
                }
            }
        }
        return menuPresenter;
    }

    /**
     * Builds the channel row: the program guide item always comes first, a favourites toggle is
     * inserted at index 1 when the current channel is in the playlist, and then last-searched
     * channels (search mode, delivered synchronously) or recent channels (asynchronous) are
     * appended in reverse order. Only the recent-channels path can report an error.
     */
    private void generateFooterChannelsMenuItems(Callback<List<MenuItem>> callback){
        Channel currentChannel = null;
        boolean isSearchMode = false;
        boolean currentChannelInPlaylist = false;
        // While detached, these defaults leave out the favourites item and choose the
        // recent-channels path, which then returns an empty list.
        if(mActivity != null) {
            currentChannel = mActivity.getChannelTuner().getCurrentChannel();
            isSearchMode = mActivity.getChannelTuner().getSearchMode();
            currentChannelInPlaylist = mActivity.getChannelTuner().isCurrentChannelInPlaylist();
        }

        List<MenuItem> footerChannelsList = new ArrayList<>();

        footerChannelsList.add(new MenuItem.Builder(0, mActivity.getString(R.string.program_guide_menu_item_title))
                .setIconId(R.drawable.ic_view_list_68dp_white)
                .build());

        // if current channel is in playlist - show favorites button
        if (currentChannelInPlaylist && currentChannel != null) {

            // The item takes action 8 when the channel is already a favourite and action 7
            // otherwise, with the matching remove or add title and icon.
            if(currentChannel.isFavorite())
                footerChannelsList.add(1, new MenuItem.Builder(8, mActivity.getString(R.string.remove_from_favories))
                        .setIconId(R.drawable.favorites_remove_white_68dp)
                        .build());
            else
                footerChannelsList.add(1, new MenuItem.Builder(7, mActivity.getString(R.string.add_to_favories))
                        .setIconId(R.drawable.favorites_add_white_68dp)
                        .build());
        }

        if (isSearchMode) {
            List<MenuItem> searchedMenuItems = getLastSearchedChannelsList();
            // Null only while detached. The list is freshly built on each call, so reversing it in
            // place affects nothing else.
            if(searchedMenuItems != null) {
                Collections.reverse(searchedMenuItems);
                footerChannelsList.addAll(searchedMenuItems);
            }
            callback.onSuccess(footerChannelsList);
        } else {
            getRecentChannelsList(new Callback<List<MenuItem>>() {
                @Override
                public void onSuccess(List<MenuItem> recentChannelsMenuItems) {
                    // set reverse order of recent channels
                    Collections.reverse(recentChannelsMenuItems);
                    footerChannelsList.addAll(recentChannelsMenuItems);
                    callback.onSuccess(footerChannelsList);
                }

                @Override
                public void onError(String errorMessage) {
                    callback.onError(errorMessage);
                }
            });
        }
    }

    /**
     * Stores the item by action, replacing any item with the same action. If the options row has
     * no adapter yet, one is created from a snapshot of the map's values; attach must have run
     * first, because the options RecyclerView is dereferenced at once.
     */
    public void addOptionsItem(MenuItem item){
        RecyclerView.Adapter adapter = mOptionsRecyclerView.getAdapter();
        mOptionsItemList.put(item.getAction(), item);
        if (adapter == null) {
            adapter = new OptionsMenuAdapter(mActivity, new ArrayList<>(mOptionsItemList.values()), new FocusListener() {
                @Override
                public void focus(int position) {
                    scrollToOptionsPosition(position);
                }
            });
            mOptionsRecyclerView.setAdapter(adapter);
        }

        // the footer menu's next build shows the new item
        adapter.notifyDataSetChanged();
    }

    /**
     * Empties only the map; the adapter on screen keeps the items it was built with until
     * createFooterMenu builds a new one.
     */
    public void clearOptionItems() {
        mOptionsItemList.clear();
    }

    /**
     * The options adapter is rebuilt synchronously from the map. The channel adapter is installed
     * only once its items arrive, and the callback's onSuccess(null) signals that both rows are
     * ready, while an error leaves the previous channel adapter in place.
     */
    void createFooterMenu(final Callback<Void> callback) {
        // fill options list
        OptionsMenuAdapter optionsMenuAdapter = new OptionsMenuAdapter(mActivity, new ArrayList<>(mOptionsItemList.values()),
                new FocusListener() {
                    @Override
                    public void focus(int position) {
                        scrollToOptionsPosition(position);
                    }
                });
        mOptionsRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity, RecyclerView.HORIZONTAL, false));
        mOptionsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mOptionsRecyclerView.setAdapter(optionsMenuAdapter);

        // Hides the inner container and makes sure the next setCurrentSection call is not skipped
        // by its same-section check.
        setCurrentSection(SECTION_NONE, false);

        // fill recent channels
        generateFooterChannelsMenuItems(new Callback<List<MenuItem>>() {
            @Override
            public void onSuccess(List<MenuItem> footerChannelsList) {
                // fill channels list
                ChannelsMenuAdapter channelsMenuAdapter = new ChannelsMenuAdapter(mActivity, footerChannelsList,
                        new FocusListener() {
                            @Override
                            public void focus(int position) {
                                scrollToChannelsPosition(position);
                            }
                        });
                mChannelsRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity, RecyclerView.HORIZONTAL, false));
                mChannelsRecyclerView.setItemAnimator(new DefaultItemAnimator());
                mChannelsRecyclerView.setAdapter(channelsMenuAdapter);
                callback.onSuccess(null);
            }

            @Override
            public void onError(String errorMessage) {
                Logger.e(TAG, "createFooterMenu: " + errorMessage);
                callback.onError(errorMessage);
            }
        });
    }

    private void scrollToOptionsPosition(int position){
        scrollToPosition(mOptionsRecyclerView, position);
    }

    private void scrollToChannelsPosition(int position){
        scrollToPosition(mChannelsRecyclerView, position);
    }

    /**
     * Scrolls only when getSuggestedPosition moves the target. Moving forward uses the
     * end-snapping scroller, so the target lands at the right edge; moving back uses the
     * start-snapping one, so it lands at the left edge.
     */
    private void scrollToPosition(RecyclerView recyclerView, int position){
        int suggestedPosition = getSuggestedPosition(recyclerView, position);
        if(suggestedPosition == position)
            return;

        if(suggestedPosition > position) {
            endSmoothScroller.setTargetPosition(suggestedPosition);
            recyclerView.getLayoutManager().startSmoothScroll(endSmoothScroller);
        }
        else {
            startSmoothScroller.setTargetPosition(suggestedPosition);
            recyclerView.getLayoutManager().startSmoothScroll(startSmoothScroller);
        }
    }

    /**
     * Looks ahead of the selection: at or beyond the last fully visible item it targets two items
     * further, or one if only one remains, and at or before the first fully visible item it
     * targets two back, or one. With 10 items and item 4 the last fully visible, selection 4 gives
     * 6, selection 8 gives 9, and selection 9 stays 9, so there is no scroll. The list must use a
     * LinearLayoutManager; a null list returns the selection unchanged.
     */
    public int getSuggestedPosition(RecyclerView recyclerView, int selectedPosition){
        if(recyclerView == null)
            return  selectedPosition;

        LinearLayoutManager linearLayoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();

        int realFirstVisiblePosition = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
        int realLastVisiblePosition = linearLayoutManager.findLastCompletelyVisibleItemPosition();
        int itemCount = linearLayoutManager.getItemCount();

        if(selectedPosition >= realLastVisiblePosition && selectedPosition + 2 < itemCount){
            return selectedPosition + 2;
        }
        if(selectedPosition >= realLastVisiblePosition && selectedPosition + 1 < itemCount){
            return selectedPosition + 1;
        }
        if(selectedPosition <= realFirstVisiblePosition && selectedPosition - 2 >= 0){
            return selectedPosition - 2;
        }
        if(selectedPosition <= realFirstVisiblePosition && selectedPosition - 1 >= 0){
            return selectedPosition - 1;
        }
        return  selectedPosition;
    }

    void up() {
        verticalMove(-1);
    }

    void down() {
        verticalMove(1);
    }

    /**
     * Clamps to the ends of SECTIONS, so up at the top or down at the bottom selects the same
     * section again and setCurrentSection returns early. From SECTION_NONE the index lookup yields
     * 0, so down() lands on SECTION_MENU_1.
     */
    void verticalMove(int dir) {
        int index = getCurrentSectionIndex() + dir;
        if(index < 0)
            index = 0;
        else if(index >= SECTIONS.length)
            index = SECTIONS.length - 1;
        setCurrentSection(SECTIONS[index], true);
    }

    /**
     * When isUp is true, moves one section down, for example from player controls back to the
     * channel row; otherwise closes the menu with animation. In both cases the menu auto-close
     * timer is re-enabled.
     */
    public void hideControls(boolean isUp) {
        if(isUp){
            getInstance().down();
        }
        else {
            MainPresenter.getInstance().hideMenu(true);
        }
        MainPresenter.getInstance().enableMenuCloseAnimationTimer();
    }

    /**
     * True only when an item with that action is stored in the map.
     */
    public boolean checkIfOptionExists(int action){
        return mOptionsItemList.get(action) != null;
    }

    /**
     * Re-attaching the same activity is a no-op. If any of the three core views is missing, it
     * logs and returns before the scrollers are built, leaving them null or carrying over the
     * previous attach's scrollers.
     */
    public void attach(final MainActivity activity) {
        if(mActivity == activity)
            return;

        mActivity = activity;

        mChannelsRecyclerView = activity.findViewById(R.id.channels_list);
        mOptionsRecyclerView = activity.findViewById(R.id.channels_options_list);
        mPlayerControlsContainer = activity.findViewById(R.id.player_controls_container);

        mMenuLabelPlayerControlsTmp = activity.findViewById(R.id.menu_label_player_controls_tmp);
        mMenuLabelChannels = activity.findViewById(R.id.menu_label_channels);
        mMenuLabelChannelsTmp = activity.findViewById(R.id.menu_label_channels_tmp);
        mMenuLabelTvOptions = activity.findViewById(R.id.menu_label_tv_options);
        mMenuLabelTvOptionsTmp = activity.findViewById(R.id.menu_label_tv_options_tmp);
        mMenuInnerContainer = activity.findViewById(R.id.inner_menu_container);

        mBannerChannelNumber = activity.findViewById(R.id.channel_number);
        mBannerChannelName = activity.findViewById(R.id.channel_name);
        mBannerChannelLogo = activity.findViewById(R.id.channel_logo);
        mBannerProgramText = activity.findViewById(R.id.program_text);
        mBannerProgramDescription = activity.findViewById(R.id.program_description);
        mBannerProgramTimeText = activity.findViewById(R.id.program_time_text);
        mBannerProgramRemainingTime = activity.findViewById(R.id.remaining_time);

        if(mChannelsRecyclerView == null
                || mOptionsRecyclerView == null
                || mPlayerControlsContainer == null) {
            Logger.e(TAG, "setActivity: missing some views");
            return;
        }

        // The guard keeps repeated attaches from stacking spacing decorations on the same
        // RecyclerView.
        if(mChannelsRecyclerView.getItemDecorationCount() == 0) {
            /* item spacing */
            RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    int itemPosition = parent.getChildLayoutPosition(view);

                    // Resolved from resources on every layout pass and truncated to whole pixels.
                    int verticalPadding = (int) activity.getResources().getDimension(R.dimen.item_padding_8);
                    int sidePadding = (int) activity.getResources().getDimension(R.dimen.item_padding_2);

                    outRect.top = verticalPadding;
                    outRect.bottom = verticalPadding;
                    // The first item's left inset is the vertical padding plus 10 pixels; every
                    // other item uses the side padding on both sides.
                    if (itemPosition == 0) {
                        int totalPadding = verticalPadding + 10;
                        outRect.left = totalPadding;
                    } else {
                        outRect.left = sidePadding;
                    }
                    outRect.right = sidePadding;
                }
            };
            mChannelsRecyclerView.addItemDecoration(itemDecoration);
        }

        // Target items end up at the left edge with this scroller and at the right edge with the
        // next one; scrollToPosition picks between them by direction.
        startSmoothScroller = new LinearSmoothScroller(activity) {
            @Override protected int getHorizontalSnapPreference() { return LinearSmoothScroller.SNAP_TO_START; }
        };
        endSmoothScroller = new LinearSmoothScroller(activity) {
            @Override protected int getHorizontalSnapPreference() { return LinearSmoothScroller.SNAP_TO_END; }
        };
    }

    /**
     * The views and the options map are kept. Only the activity, banner state and scrollers are
     * dropped, so attach must run again before the banner or scrolling is used.
     */
    public void detach() {
        mActivity = null;

        mBannerChannel = null;
        mBannerInFastTuningMode = false;

        startSmoothScroller = null;
        endSmoothScroller = null;
    }

    /**
     * Fades to transparent over ANIMATION_DURATION milliseconds and then makes the view invisible
     * and unfocusable; without animation, the view is hidden at once.
     */
    private void hide(boolean animate, final View view) {
        if(animate) {
            view.animate()
                    .alpha(0f)
                    .setDuration(ANIMATION_DURATION)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            makeInvisible(view);
                        }
                    })
                    .start();
        }
        else {
            makeInvisible(view);
        }
    }

    private void show(boolean animate, View view) {
        show(animate, view, 1f);
    }

    private void show(boolean animate, View view, float alpha) {
        show(animate, view, alpha, null);
    }

    /**
     * When animating, alpha is set to 0 before the view is made visible, so it always fades in
     * from transparent even if it was already showing. The end runnable runs after the fade, or
     * immediately when not animating.
     */
    private void show(boolean animate, View view, float alpha, final Runnable endAnimationRunnable) {
        if(animate) {
            view.setAlpha(0f);
            makeVisible(view);
            ViewPropertyAnimator animator = view.animate()
                    .alpha(alpha)
                    .setDuration(ANIMATION_DURATION);

            if(endAnimationRunnable != null)
                animator.withEndAction(endAnimationRunnable);

            animator.start();
        }
        else {
            view.setAlpha(alpha);
            makeVisible(view);
            if(endAnimationRunnable != null)
                endAnimationRunnable.run();
        }
    }

    /**
     * Acts only on a view that is not yet visible, restoring the focusability that makeInvisible
     * saved in the view's tags. A view that was never hidden through makeInvisible has no tag, so
     * its setting is left as it is.
     */
    private void makeVisible(View view) {
        if(view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);

            // restore focus
            if (view instanceof ViewGroup) {
                Object descendantFocus = view.getTag(R.id.tag_descendant_focusability);
                if (descendantFocus instanceof Integer) {
                    ((ViewGroup)view).setDescendantFocusability((int) descendantFocus);
                }
            } else {
                Object focusable = view.getTag(R.id.tag_focusable);
                if (focusable instanceof Boolean) {
                    view.setFocusable((boolean) focusable);
                }
            }
        }
    }

    private void makeInvisible(View view) {
        makeInvisible(view, false);
    }

    /**
     * Acts only on a visible view, so a second hide cannot overwrite the saved tag with the
     * already-blocked value. A ViewGroup keeps its descendant focusability in a tag and then
     * blocks its descendants; a plain view keeps its focusable flag and then turns it off. In both
     * cases focus is cleared, so D-pad focus cannot remain on hidden content.
     */
    private void makeInvisible(View view, boolean gone) {
        if(view.getVisibility() == View.VISIBLE) {
            view.setVisibility(
                    gone
                    ? View.GONE
                    : View.INVISIBLE);

            // make view non-focusable
            if(view instanceof  ViewGroup) {
                view.setTag(R.id.tag_descendant_focusability, ((ViewGroup)view).getDescendantFocusability());
                ((ViewGroup) view).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                View focused = ((ViewGroup) view).getFocusedChild();
                if(focused != null)
                    focused.clearFocus();
            } else {
                view.setTag(R.id.tag_focusable, view.isFocusable());
                view.setFocusable(false);
                if(view.isFocused())
                    view.clearFocus();
            }
        }
    }

    /**
     * Player controls are refused while the screen is blocked, which dereferences the activity,
     * and selecting the current section again does nothing. Each section shows its own views,
     * hides the others, and moves the inner container by a fixed dp offset, either animated or at
     * once.
     */
    void setCurrentSection(int section, boolean animate) {

        if(section == SECTION_PLAYER_CONTROLS
                && mActivity.isScreenBlocked()) {
            return;
        }

        if(mCurrentSection == section) {
            return;
        }
        mCurrentSection = section;

        // SECTION_NONE removes the inner container with GONE. Any other section makes it visible
        // again and restores its descendant focusability.
        if(section == SECTION_NONE)
            makeInvisible(mMenuInnerContainer, true);
        else
            makeVisible(mMenuInnerContainer);

        if(section == SECTION_MENU_1) {
            hide(animate, mMenuLabelChannelsTmp);
            hide(animate, mMenuLabelTvOptions);
            hide(animate, mOptionsRecyclerView);
            hide(animate, mPlayerControlsContainer);
            show(animate, mMenuLabelPlayerControlsTmp, 0.5f);
            show(animate, mMenuLabelChannels);
            show(animate, mMenuLabelTvOptionsTmp, 0.5f);
            // After the fade-in, if the list has children, focus is requested on the next global
            // layout and the listener removes itself, so focus is requested only once. Scrolling
            // to the first item triggers that layout.
            show(animate, mChannelsRecyclerView, 1.0f, new Runnable() {
                @Override
                public void run() {
                    if(mChannelsRecyclerView.getChildCount() > 0) {
                        mChannelsRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                                new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        mChannelsRecyclerView.requestFocus();
                                        mChannelsRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    }
                                });
                        mChannelsRecyclerView.scrollToPosition(0);
                    }
                }
            });

            // Converts dp to pixels for the current screen density before translating the
            // container.
            int dy = MiscUtils.dpToPixels(TvApplication.context(), 68);
            if(animate) {
                mMenuInnerContainer.animate()
                        .translationY(dy)
                        .setDuration(ANIMATION_DURATION)
                        .start();
            }
            else {
                mMenuInnerContainer.setTranslationY(dy);
            }
        }
        else if(section == SECTION_MENU_2) {
            show(animate, mMenuLabelChannelsTmp, 0.5f);
            hide(animate, mMenuLabelChannels);
            show(animate, mMenuLabelTvOptions);
            hide(animate, mMenuLabelTvOptionsTmp);
            hide(animate, mChannelsRecyclerView);
            hide(animate, mPlayerControlsContainer);
            hide(animate, mMenuLabelPlayerControlsTmp);
            show(animate, mOptionsRecyclerView, 1.0f, new Runnable() {
                @Override
                public void run() {
                    if(mOptionsRecyclerView.getChildCount() > 0) {
                        mOptionsRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                                new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        mOptionsRecyclerView.requestFocus();
                                        mOptionsRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    }
                                });
                        mOptionsRecyclerView.scrollToPosition(0);
                    }
                }
            });
            int dy = MiscUtils.dpToPixels(TvApplication.context(), -76);
            if(animate) {
                mMenuInnerContainer.animate()
                        .translationY(dy)
                        .setDuration(ANIMATION_DURATION)
                        .start();
            }
            else {
                mMenuInnerContainer.setTranslationY(dy);
            }
        }
        else if(section == SECTION_PLAYER_CONTROLS) {

            hide(animate, mMenuLabelPlayerControlsTmp);
            hide(animate, mMenuLabelChannelsTmp);
            hide(animate, mMenuLabelTvOptions);
            hide(animate, mMenuLabelTvOptionsTmp);
            show(animate, mPlayerControlsContainer);
            // Both rows are shown here without end runnables, so neither requests focus or scrolls
            // back to its first item.
            show(animate, mChannelsRecyclerView);
            show(animate, mOptionsRecyclerView);
            show(animate, mMenuLabelChannels);

            int dy = MiscUtils.dpToPixels(TvApplication.context(), 240);
            if(animate) {
                mMenuInnerContainer.animate()
                        .translationY(dy)
                        .setDuration(ANIMATION_DURATION)
                        .start();
            }
            else {
                mMenuInnerContainer.setTranslationY(dy);
            }

            // Shows the player controls and stops the auto-close timer while this section is
            // active; hideControls re-enables it when leaving.
            MainPresenter.getInstance().showPlayerControls();
            MainPresenter.getInstance().disableMenuCloseAnimationTimer();
        }
    }

    /**
     * Linear search over SECTIONS. SECTION_NONE or any value not found maps to index 0.
     */
    private int getCurrentSectionIndex() {
        for(int i=0; i < SECTIONS.length; i++) {
            if(SECTIONS[i] == mCurrentSection)
                return i;
        }

        return 0;
    }

    /**
     * Both conditions are needed: MainPresenter must report the footer menu as shown, and the
     * current section must be player controls.
     */
    boolean arePlayerControlsVisible() {
        return MainPresenter.getInstance().isFooterMenuShown()
                && mCurrentSection == SECTION_PLAYER_CONTROLS;
    }

    /**
     * Wraps each last-searched channel in an item with action 1, its display name and its icons at
     * indexes 1 and 3. Returns null only while detached.
     */
    private List<MenuItem> getLastSearchedChannelsList() {
        if (mActivity == null)
            return null;

        List<Channel> channels = mActivity.getRecentChannelsManager().getLastSearchedChannelsList();
        List<MenuItem> itemsList = new ArrayList<>(channels.size());
        for (Channel c : channels) {
            MenuItem item = new MenuItem.Builder(1, c.getDisplayName())
                    .setChannel(c)
                    .setIcon(c.getIcon(1))
                    .setCardImage(c.getIcon(3))
                    .build();
            itemsList.add(item);
        }
        return itemsList;
    }

    /**
     * Asynchronous. While detached, an empty list is delivered through onSuccess at once, so the
     * footer build still completes; errors from the manager are passed straight on.
     */
    private void getRecentChannelsList(final Callback<List<MenuItem>> callback) {
        if (mActivity == null) {
            callback.onSuccess(new ArrayList<>());
            return;
        }

        mActivity.getRecentChannelsManager().getRecentChannelsList(new Callback<List<Channel>>() {
            @Override
            public void onSuccess(List<Channel> channels) {
                List<MenuItem> itemsList = new ArrayList<>(channels.size());
                for (Channel c : channels) {
                    MenuItem item = new MenuItem.Builder(1, c.getDisplayName())
                            .setChannel(c)
                            .setIcon(c.getIcon(1))
                            .setCardImage(c.getIcon(3))
                            .build();
                    itemsList.add(item);
                }
                callback.onSuccess(itemsList);
            }

            @Override
            public void onError(String errorMessage) {
                callback.onError(errorMessage);
            }
        });
    }

}
