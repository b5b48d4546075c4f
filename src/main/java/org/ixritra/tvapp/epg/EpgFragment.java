/*
 * Runs the program guide screen inside MainActivity: it finds the guide view and its
 * EpgViewControl in the activity, then routes remote key events to either the category picker or
 * the program grid. Which one gets them depends on mGenresFocused. Up and down presses go through
 * one of two FastScrollHelpers, and other keys call the control directly. Between onStart and
 * onStop a handler task refreshes the time every 30 seconds. Category changes arrive as delayed
 * handler messages that replace each other. While its view exists, the fragment is registered with
 * the EpgPresenter singleton, which forwards key events to onKeyEvent.
 */
package org.ixritra.tvapp.epg;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.SearchOrbView;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.epg.epgGrid.FocusLocker;
import org.ixritra.tvapp.main.MainActivity;
import org.ixritra.tvapp.model.Channel;

public class EpgFragment extends Fragment implements Handler.Callback {
    public static final String TAG = "AS/TV/EpgFragment";

    /**
     * Refresh period in milliseconds: 30 * 1000 = 30000, so 30 seconds.
     */
    private final static int NOTIFY_TIME_DELAY = 30 * 1000;

    /**
     * The fragment is the handler's callback, so delayed category messages end up in
     * handleMessage.
     */
    private final Handler mHandler = new Handler(this);

    private MainActivity mActivity;
    private CompositeDisposable mSubscriptions;
    private float mTransitionX;
    /**
     * True while the category picker side has focus; onKeyEvent uses it to choose where D-pad keys
     * go.
     */
    private boolean mGenresFocused;
    private int mAnimDuration;

    /**
     * Reschedules itself every time it runs, so it keeps going until onStop removes it. The null
     * check only skips the redraw and leaves the cycle running.
     */
    private final Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            if (mEpgViewControl != null) {
                mEpgViewControl.notifyTime();
                mEpgViewControl.redrawLastSelectedItem();
            }
            mHandler.postDelayed(mUpdateTimeTask, NOTIFY_TIME_DELAY);
        }
    };

    /**
     * Channel switched to while the guide was hidden; beforeShowFromHiddenState moves to it once
     * and clears it.
     */
    private Channel mSwitchedChannel;
    private CustomEpgView customEpgView;
    private EpgViewControl mEpgViewControl;
    private SearchOrbView mSearchOrbView;
    /**
     * Maps a picker list index to a category id; filled by updateAvailableCategories starting at
     * index 2.
     */
    private SparseArray<String> mCategoryMap = new SparseArray<>();
    private FocusLocker focusLocker;

    /**
     * The grid holder refers to mFastScrollHelperData, which is declared further down; that works
     * because these callbacks only run after the fragment has been constructed.
     */
    private FastScrollHelper.Holder mFastScrollHolderData = new FastScrollHelper.Holder()
    {
        @Override
        public void up(boolean fastScroll)
        {
            mEpgViewControl.up(fastScroll);
        }
        
        @Override
        public void down(boolean fastScroll)
        {
            // If the control reports that it did not move down, the running vertical fast scroll
            // is ended at once instead of waiting for key release.
            if(!mEpgViewControl.down(fastScroll)) {
                mFastScrollHelperData.finishVerticalScrollIfNeeded();
            }
        }
        
        @Override
        public void onFastScrollDone()
        {
            mEpgViewControl.postScroll(false);
        }
    };
    
    /**
     * The picker's holder does nothing on scroll callbacks, so up and down presses while the
     * picker has focus do not move the grid.
     */
    private FastScrollHelper.Holder mFastScrollHolderSidePanel = new FastScrollHelper.Holder()
    {
        @Override
        public void up(boolean fastScroll)
        {
        
        }

        @Override
        public void down(boolean fastScroll)
        {
        }

        @Override
        public void onFastScrollDone()
        {
        
        }
        
        private void onPositionChanged(int position)
        {
            // The orb is shown for positions 0 to 4; for example 4 shows it and 5 hides it.
            showSearchOrb(position <= 4);
        }
    };
    
    /**
     * These initializers read the holder fields, so the holders must be declared above them; in
     * the other order they would receive null.
     */
    private final FastScrollHelper mFastScrollHelperData = new FastScrollHelper(mFastScrollHolderData);
    private final FastScrollHelper mFastScrollHelperSidePanel = new FastScrollHelper(mFastScrollHolderSidePanel);

    private static final int MSG_SET_CATEGORY = 1000;

    private void removeScheduledCategoryChange() {
        mHandler.removeMessages(MSG_SET_CATEGORY);
    }

    /**
     * Any pending change is removed first, so only the last category requested within one second
     * is applied. For example, choosing A and then B 600 ms later applies only B, one second after
     * B.
     */
    private void scheduleCategoryChange(String categoryId) {
        removeScheduledCategoryChange();
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_CATEGORY, categoryId), 1000);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.epg_fragment_layout, container, false);
        // The host activity must be a MainActivity that also implements FocusLocker, or these
        // casts throw.
        mActivity = (MainActivity)getActivity();
        focusLocker = (FocusLocker) mActivity;

        mTransitionX = getResources().getDimension(R.dimen.number_picker_transition);
        mAnimDuration = getResources().getInteger(R.integer.desc_hide_show_duration);

        mSubscriptions = new CompositeDisposable();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // The search orb and the guide view are looked up in the activity's hierarchy, not in this
        // fragment's inflated view. A click hides the guide before opening search.
        mSearchOrbView = (SearchOrbView)mActivity.findViewById(R.id.epg_search_orb);
        mSearchOrbView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.hideEpgFragment(false);
                mActivity.showSearch(true, true, true, false);
            }
        });

        customEpgView = (CustomEpgView)mActivity.findViewById(R.id.epg);
        customEpgView.onParentViewCreated(view);
        mEpgViewControl = customEpgView.getEpgViewControl();
        mEpgViewControl.setBackToGuideCallback(new Runnable() {
            @Override
            public void run() {
                usePicker();
            }
        });

        // initPicker needs mEpgViewControl, so it must come after the control has been fetched
        // above.
        initPicker();
        useProgramImmediately();

        EpgPresenter.getInstance().setEpgShown(true);
        EpgPresenter.getInstance().attach(this);
    }

    public void useProgramImmediately() {
        // Does something only while the picker has focus: it moves focus to the programs and
        // refreshes data.
        if (!mGenresFocused)
            return;
        
        hideGuide(false);
        mGenresFocused = false;
        mEpgViewControl.setUseProgram();
        notifyData();
    }
    
    private void showGuide()
    {
        
    }

    private void hideGuide(boolean animated)
    {
        showSearchOrb(false);
    }

    private void showSearchOrb(boolean show)
    {
        // Only alpha is animated over 250 ms, so the orb keeps its place in the layout even when
        // hidden.
        mSearchOrbView.animate().alpha(show ? 1 : 0).setDuration(250).start();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mFastScrollHelperData.pause();
        mFastScrollHelperSidePanel.pause();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Locks focus on the channel views and starts the time task right away. onStop undoes each
        // step, and the control is attached to the grid's fast-scroll helper only while the
        // fragment is started.
        lockUnwantedViewsFocus(true);
        mHandler.post(mUpdateTimeTask);
        notifyData();
        if (mEpgViewControl != null)
        {
            mEpgViewControl.attach(mFastScrollHelperData);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        lockUnwantedViewsFocus(false);
        mHandler.removeCallbacks(mUpdateTimeTask);

        if (mEpgViewControl != null)
        {
            mEpgViewControl.detach();
        }
    }

    private void lockUnwantedViewsFocus(boolean b)
    {
        // true locks and false unlocks both channel views; nothing happens if no FocusLocker was
        // set.
        if (focusLocker != null) {
        	focusLocker.lockChannelItemRootLayout(b);
        	focusLocker.lockChannelList(b);
		}
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    private void usePicker() {
        mGenresFocused = true;
        showGuide();
    }

    private void useProgram() {
        mGenresFocused = false;
        hideGuide(true);
        mEpgViewControl.setUseProgram();
    }

    private void initPicker() {
        if (mActivity == null)
            throw new IllegalStateException("missing mActivity");

        if (mEpgViewControl == null)
            throw new IllegalStateException("missing mEpgViewControl");

        // The filter is read before subscribing. Observable.just emits on subscribe on the same
        // thread, so setPickerCategory runs before setGenre below.
        final String category_filter = mActivity.getChannelTuner().getCategoryFilter();
        mSubscriptions.add(updatePicker()
                .subscribe(updated -> setPickerCategory(category_filter), Logger::e));

        mEpgViewControl.setGenre(category_filter);
    }

    private void setPickerCategory(String categoryId) {
        // A null id means no category filter, so there is nothing to look up. Otherwise a linear
        // search over the index map runs.
        if (categoryId == null)
            return;

        for (int i = 0; i < mCategoryMap.size(); i++) {
            if (TextUtils.equals(mCategoryMap.valueAt(i), categoryId)) {
                int key = mCategoryMap.keyAt(i);
                return;
            }
        }
    }

    private Observable<List<String>> updatePicker() {

        // The list is built and pushed to the picker when this method is called, not when the
        // Observable is subscribed. Without an activity the list is empty.
        List<String> categories;

        if (mActivity != null) {
            if (mActivity.getChannelTuner().isFavoritesFilterEnabled()) {
                categories = mActivity.getChannelTuner().getAvailableFavoriteTags();
            } else {
                categories = mActivity.getChannelTuner().getAvailableTags();
            }
        } else {
            categories = new ArrayList<>();
        }

        updateAvailableCategories(categories);

        return Observable.just(categories);
    }

    /**
     * Picker list layout: index 0 is the favorites toggle entry and index 1 is "all". Categories
     * follow from index 2. Labels come from IxriTra's map when it has one, otherwise the raw id
     * is shown. Example: ["a","b"] gives [toggle, all, label(a), label(b)] with mCategoryMap
     * {2:"a", 3:"b"}.
     */
    private void updateAvailableCategories(Iterable<String> categories) {
        final Map<String, String> map = IxriTra.getCategoryMap();
        final List<String> values = new ArrayList<>();

        // The first entry's label names what the toggle will switch to: "show all" while the
        // favorites filter is on, "show favorites" otherwise.
        if (mActivity.getChannelTuner().isFavoritesFilterEnabled()) {
            values.add(getString(R.string.show_all));
        } else {
            values.add(getString(R.string.show_favorites));
        }
        values.add(getString(R.string.all));

        // Cleared before refilling so that indices from a previous, longer list do not remain
        // mapped.
        mCategoryMap.clear();
        int listIndex = values.size();

        for (String category : categories) {
            if (map.containsKey(category)) {
                values.add(map.get(category));
            } else {
                values.add(category);
            }

            mCategoryMap.put(listIndex++, category);
        }

        setPickerValues(values);
    }

    private void setPickerValues(List<String> values) {
    }

    private String getCategoryId(int listIndex) {
        // Indexes 0 and 1 are the toggle and "all", so they have no id. Indexes past the list also
        // give null from the SparseArray. With {2:"a", 3:"b"}, 3 gives "b" and 1 gives null.
        if (listIndex < 2)
            return null;

        return mCategoryMap.get(listIndex);
    }

    public void onKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            switch (event.getKeyCode())
            {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if(mGenresFocused) {
                        // Only the first press of a held key (repeat count 0) starts a fast
                        // scroll; the helper handles the hold itself until the key is released.
                        if (event.getRepeatCount() == 0) {
                            mFastScrollHelperSidePanel.fastScrollDownPressed();
                        }
                    }
                    else if (event.getRepeatCount() == 0) {
                        mFastScrollHelperData.fastScrollDownPressed();
                    }
                    break;
                    
                case KeyEvent.KEYCODE_DPAD_UP:
                    if(mGenresFocused) {
                        if (event.getRepeatCount() == 0) {
                            mFastScrollHelperSidePanel.fastScrollUpPressed();
                        }
                    }
                    else if (event.getRepeatCount() == 0) {
                        mFastScrollHelperData.fastScrollUpPressed();
                    }
                    break;
                    
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (!mGenresFocused) {
                        mEpgViewControl.left();
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (!mGenresFocused) {
                        mEpgViewControl.right();
                    } else {
                        // Right in the picker moves focus to the program grid instead of moving
                        // within it.
                        useProgram();
                    }
                    break;
            }
        }
        else if (event.getAction() == KeyEvent.ACTION_UP)
        {
            // Any key release ends a vertical scroll on both helpers, so a held up or down key
            // stops scrolling when it is let go.
            mFastScrollHelperData.finishVerticalScrollIfNeeded();
            mFastScrollHelperSidePanel.finishVerticalScrollIfNeeded();

            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    // Back is acted on at key release, and only while the presenter records the
                    // guide as shown.
                    if (EpgPresenter.getInstance().isEpgShown() && mActivity != null) {
                        mActivity.hideEpgFragment(false);
                    }
                    break;

                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if (!mGenresFocused) {
                        if (mEpgViewControl != null) {
                            mEpgViewControl.enterPressed();
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Besides the detach in onStop, this also unregisters from the presenter and clears its
        // shown flag. After that, passthroughKeyEvent no longer reaches this fragment.
        if (mEpgViewControl != null) {
            mEpgViewControl.detach();
        }
        mFastScrollHelperData.finishVerticalScrollIfNeeded();
        mFastScrollHelperSidePanel.finishVerticalScrollIfNeeded();
        EpgPresenter.getInstance().setEpgShown(false);
        EpgPresenter.getInstance().detach();

        mSubscriptions.dispose();

        super.onDestroyView();
    }

    public boolean showingAllGenres() {
        // A null genre means no category filter; with no control yet, the guide also counts as
        // showing all.
        return mEpgViewControl == null || mEpgViewControl.getGenre() == null;
    }

    public void notifyChannelSwitchedInHiddenState(Channel channel) {
        mSwitchedChannel = channel;
    }

    public void beforeShowFromHiddenState() {
        // The stored channel is applied once and cleared, so a later show does not jump back to
        // it.
        if (mSwitchedChannel != null) {
            moveToChannel(mSwitchedChannel);
            mSwitchedChannel = null;
        }
    }

    
    public void afterShowFromHiddenState() {
    }

    public void beforeEnterPictureInPictureMode() {
    }

    public void moveToChannel(Channel channel) {
        if (mEpgViewControl != null) {
            mEpgViewControl.moveToChannel(channel);
        }
    }

    private void notifyData()
    {
        if (mEpgViewControl == null)
        {
            return;
        }
        mEpgViewControl.notifyTime();
        // Refreshes the time marker first and then asks the control to update with a null
        // argument.
        mEpgViewControl.update(null);
    }

    private void toggleFavorites() {
        // After the toggle the picker list is rebuilt, because both its first label and the
        // available tags depend on the favorites filter.
        mActivity.getChannelTuner().toggleFavoritesFilter();

        mSubscriptions.add(updatePicker().subscribe(updatedCategories -> {
        }, Logger::e));

        mEpgViewControl.update(null);
    }

    private void setCurrentCategory(String categoryId) {
        if (mActivity != null) {
            // The choice is stored in the channel tuner so initPicker can restore it, and then it
            // is applied to the grid.
            mActivity.getChannelTuner().setCategoryFilter(categoryId);
        }

        mEpgViewControl.setGenre(categoryId);
        mEpgViewControl.update(null);
    }

    @Override
    public boolean handleMessage(Message message) {
        // Returns true only for MSG_SET_CATEGORY, whose obj is the category id string set in
        // scheduleCategoryChange.
        switch (message.what) {
            case MSG_SET_CATEGORY:
                setCurrentCategory((String) message.obj);
                return true;
        }

        return false;
    }

    public void resetSelectedProgram(Channel currentChannel) {
        if (mEpgViewControl != null) {
            mEpgViewControl.resetSelectedProgram();
            // The selection is reset even when currentChannel is null; only the move to a channel
            // is skipped.
            if (currentChannel != null) {
                moveToChannel(currentChannel);
            }
        }
    }
}
