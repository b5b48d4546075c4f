/*
 * Backs the channel list of the series-record dialog. Row 0 is always "any" and rows 1 to n show
 * the channel IDs in the list it shares with the dialog. Each row looks up its channel through
 * DvrDbHelper the first time it is bound and keeps the result in a map. A click reports the row's
 * channel ID and title through ItemClickCallback, or -1 with the "any" title for row 0.
 */
package org.ixritra.tvapp.dvr.seriesrecordsettings;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import org.ixritra.tvapp.R;
import org.ixritra.tvapp.dvr.DvrDbHelper;
import org.ixritra.tvapp.dvr.items.SeriesSettingChannel;

public class SeriesRecyclerViewAdapter extends RecyclerView.Adapter<SeriesRecyclerViewAdapter.ViewHolder> {

    /**
     * The view type picks the holder class; both types inflate the same item layout.
     */
    private static final int TYPE_ALL = 0;
    private static final int TYPE_ONE = 1;

    private final Context context;
    private final LayoutInflater inflater;
    private final ArrayList<Long> channelIds;
    private final String anyTitle;
    private final ItemClickCallback itemClickCallback;
    private final Resources resources;
    /**
     * This cache is keyed by channel ID and filled lazily in bind. Lookups that return null are
     * not stored, so they are retried on the next bind.
     */
    private final HashMap<Long, SeriesSettingChannel> channels = new HashMap<>();
    public SeriesRecyclerViewAdapter(Context context, ArrayList<Long> channelIds, ItemClickCallback itemClickCallback) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.resources = context.getResources();
        this.channelIds = channelIds;
        this.itemClickCallback = itemClickCallback;
        anyTitle = resources.getString(R.string.any);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.series_channel_item, parent, false);
        // Only row 0 gets ViewHolderFirst, whose bind ignores channelIds and shows "any".
        return viewType == TYPE_ALL ? new ViewHolderFirst(itemView) : new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind();
    }

    @Override
    public int getItemCount() {
        if (channelIds != null) {
            // The extra row is the "any" entry, so a null or empty list still shows one row.
            return channelIds.size() + 1;
        } else {
            return 1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_ALL : TYPE_ONE;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected TextView title;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);

            itemView.setOnClickListener(this);
        }

        public void bind() {
            int position = getArrayItemPosition();
            // Channel rows start at adapter position 1, so index 0 of channelIds is row 1.
            Long channelIdObject = channelIds.get(position);
            long channelId = channelIdObject;
            SeriesSettingChannel channel;
            if (!channels.containsKey(channelIdObject)) {
                channel = DvrDbHelper.getChannelForId(channelId);
                if (channel != null) {
                    channels.put(channelIdObject, channel);
                }
            } else {
                channel = channels.get(channelIdObject);
            }
            if (channel == null) {
                title.setText("");
            } else {
                title.setText(channel.getTitle());
            }
        }

        // The first adapter item is "any", so list indices are one less than adapter positions
        public int getArrayItemPosition() {
            return getAdapterPosition() - 1;
        }

        @Override
        public void onClick(View view) {
            if (itemClickCallback == null) return;
            int position = getArrayItemPosition();
            // position is at most channelIds.size() - 1 for a bound channel row, so this bound
            // does not block the get below.
            if (position > channelIds.size()) {
                return;
            }
            // A negative index means row 0, which selects "any" and sends channel ID -1.
            if (position < 0) {
                itemClickCallback.clicked(-1, anyTitle);
                return;
            }
            Long channelIdObject = channelIds.get(position);
            long channelId = channelIdObject;
            // The title comes only from the cache filled by bind; if the lookup failed there, an
            // empty title is reported.
            SeriesSettingChannel channel = channels.get(channelIdObject);
            itemClickCallback.clicked(channelId, channel == null ? "" : channel.getTitle());
        }
    }

    public class ViewHolderFirst extends ViewHolder {

        public ViewHolderFirst(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        public void bind() {
            // Needs no channel lookup, because this row always shows the fixed "any" label.
            title.setText(anyTitle);
        }
    }

    public interface ItemClickCallback {
        void clicked(long channelId, String title);
    }
}
