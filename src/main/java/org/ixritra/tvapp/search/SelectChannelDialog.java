/*
 * A bottom dialog for one channel's search result group: it either acts on the group's first
 * stream directly or lists every stream in the group and acts on the chosen one. getInstance
 * stores the channel and the callback before the view exists. onViewCreated wires the buttons and
 * builds the list adapter, but the list is attached only when the select source button is pressed,
 * which also hides the button row. Every action goes to the ViewModel as a stream index: 0 for the
 * top buttons, the row position for list rows. The dialog closes after play, and after add only
 * when addToPlaylist returns true.
 */
package org.ixritra.tvapp.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import org.ixritra.sdk.controller.api.response.SearchGroupResponse;
import org.ixritra.sdk.controller.api.response.SearchItemResponse;
import org.ixritra.tvapp.EPGChannel;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.dvr.dialogs.BottomAbstractFragmentDialog;

public class SelectChannelDialog
    extends BottomAbstractFragmentDialog
    implements View.OnClickListener {
    private static final String TAG = "AS/SelectChannelDialog";

    /**
     * Hidden by showChannelList so that the stream list takes the place of the action buttons.
     */
    private View mButtonsContainer;
    private EPGChannel mEpgChannel;
    private RecyclerView mGrid;
    private ChannelsAdapter mAdapter;
    /**
     * Receives play and playlist calls; while it is null the dialog-level onClick ignores every
     * button, including cancel.
     */
    private ViewModel mListener;

    /**
     * setEpgChannel is private, so this factory is the only shown way to supply the channel;
     * initGrid throws IllegalStateException if the view is created without one.
     */
    public static SelectChannelDialog getInstance(EPGChannel epgChannel, ViewModel listener) {
        SelectChannelDialog dialog = new SelectChannelDialog();
        dialog.setListener(listener);
        dialog.setEpgChannel(epgChannel);
        return dialog;
    }

    /**
     * The int passed to play and addToPlaylist is an index into getSearchGroupResponse().items;
     * returning true from addToPlaylist tells the dialog to dismiss itself.
     */
    public interface ViewModel {
        SearchGroupResponse getSearchGroupResponse();
        void play(int index);
        boolean addToPlaylist(int index);
        void removeFromPlaylistClicked();
    }

    /**
     * Takes its items array from the channel when it is built, so later changes to the channel's
     * group do not reach the list. A channel with no group gives zero rows.
     */
    private class ChannelsAdapter extends RecyclerView.Adapter<ChannelsAdapter.ViewHolder> {
        private SearchItemResponse[] mItems = null;
        private ViewModel mModel;

        public ChannelsAdapter(ViewModel model, EPGChannel epgChannel) {
            mModel = model;

            SearchGroupResponse searchGroupResponse = epgChannel.getSearchGroupResponse();
            if(searchGroupResponse != null) {
                mItems = searchGroupResponse.items;
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_select_channel_item, parent, false);
            ViewHolder holder = new ViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Guards against a position outside the array; such a holder keeps whatever it showed
            // before.
            if(mItems != null && position >= 0 && position < mItems.length) {
                holder.setItem(position, mItems[position]);
            }
        }

        @Override
        public int getItemCount() {
            if(mItems == null) {
                return 0;
            }

            return mItems.length;
        }

        private class ViewHolder
                extends RecyclerView.ViewHolder
                implements View.OnClickListener {

            private TextView mDescription;
            private SearchItemResponse mItem;
            private ImageView mStatusCircle;
            private View mAddToPlaylistButton;
            /**
             * Remembered so that the click handler can report which stream index was chosen.
             */
            private int mPosition;

            public ViewHolder(View v) {
                super(v);

                mDescription = (TextView)v.findViewById(R.id.description);
                mStatusCircle = (ImageView)v.findViewById(R.id.status_circle);
                mAddToPlaylistButton = v.findViewById(R.id.add_to_playlist);
                v.findViewById(R.id.play).setOnClickListener(this);
                mAddToPlaylistButton.setOnClickListener(this);
            }

            void setItem(int position, SearchItemResponse item) {
                mItem = item;
                mPosition = position;

                setStatus(item.status);
                setDescription(position, item.bitrate);
                // The per-row add button is hidden for a stream that is already in the playlist.
                mAddToPlaylistButton.setVisibility(item.in_playlist?View.GONE:View.VISIBLE);
            }

            private void setStatus(int status) {
                // 2 - ok, otherwise not ready
                mStatusCircle.setImageResource((status == 2)?R.drawable.circle_green:R.drawable.circle_yellow);
            }

            private void setDescription(int position, int bitrate) {
                // Streams are labelled from 1 while the index passed to the model starts at 0.
                String title = getString(R.string.stream_number, position + 1);
                if(bitrate > 0) {
                    // convert to Mbps
                    float mbps = bitrate * 8 / 1000000f;
                    title += " (" + String.format(Locale.getDefault(), "%.2f", mbps) + " Mbps)";
                }
                mDescription.setText(title);
            }

            @Override
            public void onClick(View v) {
                int viewId = v.getId();
                // Play always closes the dialog; add closes it only when the model accepts the
                // item.
                if(viewId == R.id.play) {
                    mModel.play(mPosition);
                    dismiss();
                }
                else if(viewId == R.id.add_to_playlist) {
                    if(mModel.addToPlaylist(mPosition)) {
                        dismiss();
                    }
                }
            }

        }
    }

    @Override
    protected int onCreateDialogView() {
        return R.layout.dialog_select_channel;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mButtonsContainer = view.findViewById(R.id.buttons_container);
        view.findViewById(R.id.play).setOnClickListener(this);
        view.findViewById(R.id.add_to_playlist).setOnClickListener(this);
        view.findViewById(R.id.select_source).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);

        // The top-level add button acts on index 0, so it is hidden when that first stream is
        // already in the playlist.
        if(mEpgChannel.getSearchGroupResponse() != null
                && mEpgChannel.getSearchGroupResponse().items.length > 0
                && mEpgChannel.getSearchGroupResponse().items[0].in_playlist) {
            view.findViewById(R.id.add_to_playlist).setVisibility(View.GONE);
        }

        initGrid(view);
    }

    private void initGrid(View view) {
        if(mEpgChannel == null) {
            throw new IllegalStateException("mEpgChannel must be set");
        }

        // The adapter is created here but not attached; the list stays empty until showChannelList
        // runs.
        mGrid = (RecyclerView)view.findViewById(R.id.channels_grid);
        mAdapter = new ChannelsAdapter(mListener, mEpgChannel);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(view.getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mGrid.setLayoutManager(linearLayoutManager);
        mGrid.setHasFixedSize(true);
    }

    private void setEpgChannel(EPGChannel epgChannel) {
        mEpgChannel = epgChannel;
    }

    public void setListener(ViewModel listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        if(mListener == null) {
            return;
        }

        int viewId = v.getId();
        if(viewId == R.id.play) {
            mListener.play(0);
        }
        else if(viewId == R.id.add_to_playlist) {
            // A false result keeps the dialog open so the user can pick another action.
            if(!mListener.addToPlaylist(0)) {
                return;
            }
        }
        else if(viewId == R.id.select_source) {
            showChannelList();
            return;
        }

        // Reached after play, after an accepted add, and for cancel, which has no branch of its
        // own.
        dismiss();
    }

    private void showChannelList() {
        // Attaching the adapter here makes the rows bind only when the list is first shown.
        mGrid.setAdapter(mAdapter);
        mButtonsContainer.setVisibility(View.GONE);
        mGrid.setVisibility(View.VISIBLE);
    }
}
