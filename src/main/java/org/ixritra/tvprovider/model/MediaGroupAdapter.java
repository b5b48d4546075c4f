/*
 * Backs a RecyclerView list for choosing a playback source. Row 0 is always the automatic choice,
 * and after it comes one row per source, built either from a MediaGroup (its media list, then
 * qualifying search results) or from a SearchGroupResponse. Two indices drive rendering:
 * mCurrentIndex marks the selected source and mFocusedIndex the focused row, with -1 meaning none.
 * Focus moves only through the moveFocus, requestFocus and removeFocus calls, which redraw the old
 * and new rows, and a click reports the focused index to the Controller. Later status updates find
 * rows by media key or infohash and recolour their status circles.
 */
package org.ixritra.tvprovider.model;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.ixritra.engine.R;
import org.ixritra.sdk.controller.api.response.MediaGroup;
import org.ixritra.sdk.controller.api.response.MediaGroupItem;
import org.ixritra.sdk.controller.api.response.MediaGroupItemFromSearch;
import org.ixritra.sdk.controller.api.response.SearchGroupResponse;

public class MediaGroupAdapter extends RecyclerView.Adapter<MediaGroupAdapter.ViewHolder> implements View.OnClickListener {
    private final static String TAG = "AS/MediaGroupAdapter";
    private final Context mContext;
    private final RecyclerView mRecyclerView;

    /**
     * onClick passes the focused row index here, which may be -1 when no row has focus.
     */
    public interface Controller {
        void selectItem(int index);
    }

    private Controller mController;
    private MediaGroup mGroup;
    private List<MediaGroupSelectorItem> mList;
    /**
     * Row drawn as focused, or -1 when no row has focus; it starts equal to mCurrentIndex.
     */
    private int mFocusedIndex;
    /**
     * Row drawn as the current source, or -1 when the current media key matched no row and auto
     * switching is off.
     */
    private int mCurrentIndex;

    public MediaGroupAdapter(Context context, Controller controller, MediaGroup mediaGroup, RecyclerView recyclerView, boolean includeSearch) {
        mContext = context;
        mRecyclerView = recyclerView;

        mController = controller;

        mGroup = mediaGroup;
        // One counter numbers the "Source N" labels for both media list entries and accepted
        // search results, so labels run 1, 2, 3 without gaps.
        int sourceIndex = 1;
        int selectedIndex = -1;
        mList = new ArrayList<>(mediaGroup.media_list != null ? mediaGroup.media_list.length + 1 : 1);
        mList.add(new MediaGroupSelectorItem(
                MediaGroupSelectorItem.AUTO_KEY,
                -1,
                mContext.getString(R.string.auto_search)));

        if(mediaGroup.media_list != null) {
            for (MediaGroupItem item : mediaGroup.media_list) {
                mList.add(new MediaGroupSelectorItem(
                        item.media_key,
                        item.last_playback_status,
                        mContext.getString(R.string.source_num, sourceIndex)
                ));

                // A match records the row just added, and if several entries share the current key
                // the last one wins. With two media list entries where the second matches,
                // selectedIndex becomes 2, because row 0 is the auto entry.
                if (TextUtils.equals(item.media_key, mediaGroup.current_media_key)) {
                    selectedIndex = mList.size() - 1;
                }

                sourceIndex++;
            }
        }

        // Add search results to the list
        if(mediaGroup.media_from_search_map != null) {
            for (MediaGroupItemFromSearch item : mediaGroup.media_from_search_map.values()) {
                // Entries with no key or with updated_at of zero are skipped, even when they are
                // the current source.
                if (item.media_key != null && item.updated_at != 0) {
                    boolean addToList = false;
                    // The current source is always listed, while other search results are listed
                    // only when includeSearch is set and they are fresh.
                    if(TextUtils.equals(item.media_key, mediaGroup.current_media_key)) {
                        addToList = true;
                    }
                    else if(includeSearch) {
                        // Make sure that item was found recently
                        long secondsAgo = System.currentTimeMillis() / 1000 - item.updated_at;
                        if (secondsAgo <= 60) {
                            addToList = true;
                        }
                    }

                    if(addToList) {
                        // The playback status takes precedence, and the search status is used only
                        // while last_playback_status is -1.
                        mList.add(new MediaGroupSelectorItem(
                                item.media_key,
                                item.last_playback_status != -1 ? item.last_playback_status : item.status,
                                mContext.getString(R.string.source_num, sourceIndex)
                        ));
                        if (TextUtils.equals(item.media_key, mediaGroup.current_media_key)) {
                            selectedIndex = mList.size() - 1;
                        }
                        sourceIndex++;
                    }
                }
            }
        }

        // Auto switching overrides any matched source and makes the auto row current.
        if(mediaGroup.auto_switch) {
            selectedIndex = 0;
        }

        mCurrentIndex = selectedIndex;
        mFocusedIndex = mCurrentIndex;
    }

    public MediaGroupAdapter(Context context, Controller controller, SearchGroupResponse searchGroup, RecyclerView recyclerView) {
        mContext = context;
        mRecyclerView = recyclerView;

        mController = controller;

        mSearchGroup = searchGroup;
        int selectedIndex = 0;
        mList = new ArrayList<>(searchGroup.items.length + 1);
        mList.add(new MediaGroupSelectorItem(
                MediaGroupSelectorItem.AUTO_KEY,
                -1,
                mContext.getString(R.string.auto_search)));

        for (int i = 0; i < searchGroup.items.length; i++) {
            // Every row here shares SEARCH_KEY, so rows are told apart only by position: item i
            // sits at row i + 1, which updateSearchStatusByInfohash relies on.
            mList.add(new MediaGroupSelectorItem(
                    MediaGroupSelectorItem.SEARCH_KEY,
                    searchGroup.items[i].status,
                    mContext.getString(R.string.source_num, i + 1)
            ));
        }

        // Without auto switching, the item index is shifted past the auto row, so currentIndex 2
        // selects the row labelled Source 3.
        if(!searchGroup.autoSwitch) {
            selectedIndex = searchGroup.currentIndex + 1;
        }

        mCurrentIndex = selectedIndex;
        mFocusedIndex = mCurrentIndex;
    }

    /**
     * Appends results whose media key was not in the list before the call, numbering them from the
     * current list size. With the auto row plus three sources, the first new row is Source 4.
     */
    public void addSearchResults(MediaGroupItemFromSearch[] items) {
        Set<String> mediaKeys = new HashSet<>();
        for (MediaGroupSelectorItem item: mList) {
            mediaKeys.add(item.getMediaKey());
        }

        int start = mList.size();
        int sourceIndex = mList.size();

        for(MediaGroupItemFromSearch item: items) {
            if(!mediaKeys.contains(item.media_key)) {
                mList.add(new MediaGroupSelectorItem(
                        item.media_key,
                        item.last_playback_status != -1 ? item.last_playback_status : item.status,
                        mContext.getString(R.string.source_num, sourceIndex)
                ));

                sourceIndex++;
            }
        }

        // The count is the number of rows appended, which is zero when every key was already
        // present.
        notifyItemRangeInserted(start, sourceIndex - start);
    }

    public String getMediaKeyByPosition(int position) {
        return mList.get(position).getMediaKey();
    }

    /**
     * Returns false at the top row or when no row has focus, leaving the caller to move focus
     * elsewhere.
     */
    public boolean moveFocusUp() {
        if(mFocusedIndex > 0) {
            setFocusedIndex(mFocusedIndex - 1);
            return true;
        }
        return false;
    }

    /**
     * With no focus (-1) this moves to row 0, and at the last row it returns false.
     */
    public boolean moveFocusDown() {
        if(mFocusedIndex < mList.size() - 1) {
            setFocusedIndex(mFocusedIndex + 1);
            return true;
        }
        return false;
    }

    public void removeFocus() {
        setFocusedIndex(-1);
    }

    public void requestFocus(boolean atBottom) {
        setFocusedIndex(atBottom ? mList.size() - 1 : 0);
    }

    public boolean hasFocus() {
        return mFocusedIndex != -1;
    }

    /**
     * Both the previous row and the new row are notified, so the old highlight is cleared and the
     * new one drawn. An index of -1 skips the notify, and the scroll, for that side.
     */
    private void setFocusedIndex(int index) {
        int oldIndex = mFocusedIndex;
        mFocusedIndex = index;

        if(oldIndex >= 0) {
            notifyItemChanged(oldIndex);
        }
        if(mFocusedIndex >= 0) {
            notifyItemChanged(mFocusedIndex);
            mRecyclerView.scrollToPosition(mFocusedIndex);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.media_group_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        boolean focused = position == mFocusedIndex;
        boolean current = position == mCurrentIndex;

        MediaGroupSelectorItem item = mList.get(position);
        if(item != null) {
            // setStatus must run before setState, because setState reads the stored status to
            // decide whether to restyle the circle.
            holder.setStatus(item.getStatus());
            holder.setTitle(item.getName());
            holder.setState(focused, current);
        }
        else {
            holder.setTitle("");
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public void onClick(View v) {
        // The focused index is reported, not the position of the clicked view.
        int index = mFocusedIndex;
        mController.selectItem(index);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private View mContainer;
        private View mStatusView;
        private TextView mTitle;
        /**
         * Last value passed to setStatus; -1 marks a row with no known status.
         */
        private int mStatus = -1;

        public ViewHolder(View itemView) {
            super(itemView);
            mContainer = itemView.findViewById(R.id.item_container);
            mStatusView = itemView.findViewById(R.id.status_circle);
            mTitle = itemView.findViewById(R.id.title);
        }

        public void setTitle(String title) {
            mTitle.setText(title);
        }

        public void setStatus(int status) {
            int drawable;
            // Statuses 0, 1 and 2 map to red, yellow and green circles, and any other value,
            // including -1, gets light grey.
            switch(status) {
                case 1:
                    drawable = R.drawable.circle_yellow;
                    break;
                case 2:
                    drawable = R.drawable.circle_green;
                    break;
                case 0:
                    drawable = R.drawable.circle_red;
                    break;
                default:
                    drawable = R.drawable.circle_grey400;
                    break;
            }
            mStatus = status;
            mStatusView.setBackgroundResource(drawable);
        }

        public void setState(boolean focused, boolean current) {
            // Only rows with no status change their circle with focus, darkening it while focused.
            if(mStatus == -1) {
                mStatusView.setBackgroundResource(focused
                        ? R.drawable.circle_grey800
                        : R.drawable.circle_grey400);
            }

            // Focus wins over current: a focused row that is also current still gets the focused
            // title colour.
            int colorRes = R.color.grey600;
            if(focused) {
                colorRes = R.color.grey800;
            }
            else if(current) {
                colorRes = R.color.grey50;
            }
            mTitle.setTextColor(mContext.getResources().getColor(colorRes));
            int containerColorRes = focused
                    ? R.color.grey50
                    : R.color.transparent;

            mContainer.setBackgroundColor(mContext.getResources().getColor(containerColorRes));
        }
    }

    /**
     * Set only by the search-group constructor; updateSearchStatusByInfohash searches it when
     * mGroup is null.
     */
    private SearchGroupResponse mSearchGroup;

    /**
     * Ignored unless the adapter was built from the media group with this id. Every row carrying
     * the key is updated, not just the first.
     */
    public void updateSearchStatus(long groupId, String mediaKey, int status) {
        if(mGroup != null && mGroup.id == groupId) {
            for(int i = 0; i < mList.size(); i++) {
                if(TextUtils.equals(mList.get(i).getMediaKey(), mediaKey)) {
                    mList.get(i).setStatus(status);
                    notifyItemChanged(i);
                }
            }
        }
    }

    public void updateSearchStatusByInfohash(String infohash, int status) {
        if(mGroup != null) {
            for (int i = 0; mGroup.media_list != null && i < mGroup.media_list.length; i++) {
                // Media list entry i sits at row i + 1 because the constructor adds the media list
                // straight after the auto row. Entries that already have a playback status are
                // left alone, and only the first match is updated.
                if (TextUtils.equals(mGroup.media_list[i].infohash, infohash) && mGroup.media_list[i].last_playback_status == -1) {
                    mList.get(i + 1).setStatus(status);
                    notifyItemChanged(i + 1);
                    return;
                }
            }
        }
        else if(mSearchGroup != null) {
            // Reached only when there is no MediaGroup; item i maps to row i + 1, as built by the
            // search-group constructor.
            for (int i = 0; i < mSearchGroup.items.length; i++) {
                if (TextUtils.equals(mSearchGroup.items[i].infohash, infohash)) {
                    mList.get(i + 1).setStatus(status);
                    notifyItemChanged(i + 1);
                    return;
                }
            }
        }
    }
}
