/*
 * Supplies one EpgRow per channel to a RecyclerView and binds each row's EpgRowControl to that
 * channel's programs. Events come from a preloaded list whose indexes match the channel list, or
 * are fetched per channel when there is no such list. Each holder it creates is kept so
 * syncScrollHorizontal can align every row's horizontal scroll.
 */
package org.ixritra.tvapp.epg;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.ixritra.sdk.controller.Callback;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.tvapp.EPGChannel;
import org.ixritra.tvapp.EPGEvent;

public class EpgProgramRecyclerAdapter extends RecyclerView.Adapter<EpgProgramRecyclerAdapter.ViewHolder> {
    private static final String TAG = "AS/EpgAdapter";
    private Context mContext;
    private ArrayList<ArrayList<EPGEvent>> mEvents;
    private ArrayList<EPGChannel> mChannels;
    /**
     * Grows by one for each created holder and is never pruned, so it holds every row ever
     * created, not only the visible ones.
     */
    private ArrayList<ViewHolder> mViewHolders = new ArrayList<>();
    private EpgViewControl mViewControl;

    public EpgProgramRecyclerAdapter(Context context, ArrayList<ArrayList<EPGEvent>> events, ArrayList<EPGChannel> channels, EpgViewControl epgViewControl) {
        mContext = context;
        mEvents = events;
        mChannels = channels;
        mViewControl = epgViewControl;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder vh = new ViewHolder(new EpgRow(mContext));
        mViewHolders.add(vh);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder vh, int position) {
        vh.bind(position);
    }

    @Override
    public int getItemCount() {
        // With no channel list there are zero rows, so bind never runs.
        if (mChannels == null) {
            return 0;
        } else {
            return mChannels.size();
        }
    }

    /**
     * Synchronized on the adapter; calls syncScroll on each created row's control.
     */
    public synchronized void syncScrollHorizontal() {
        for (ViewHolder vh : mViewHolders) {
            if (vh != null && vh.epgRowControl != null)
                vh.epgRowControl.syncScroll();
        }
    }


    class ViewHolder extends RecyclerView.ViewHolder {
        private EpgRowControl epgRowControl;

        ViewHolder(View v) {
            super(v);
            epgRowControl = ((EpgRow)v).getEpgRowControl();
        }

        void bind(final int newChannelIdx) {
            final EPGChannel channel = mChannels.get(newChannelIdx);

            final Runnable onRendered = () -> mViewControl.setRow(false);

            // During fast scroll the row is bound with no events and returns early, so no program
            // fetch starts while scrolling.
            if (mViewControl.isFastScroll()) {
                epgRowControl.bindNewData(newChannelIdx, channel, null, true, true, false, null);
                return;
            }

            if (mEvents != null && mEvents.size() > 0) {
                // Preloaded events are read at the same index as the channel, so mEvents must have
                // one entry for each channel in the same order.
                epgRowControl.bindNewData(newChannelIdx, channel, mEvents.get(newChannelIdx), false, false, false, null);
            }
            else {
                epgRowControl.bindNewData(newChannelIdx, channel, null, false, true, false, onRendered);
                epgRowControl.getProgramsForChannel(channel, new Callback<List<EPGEvent>>() {
                    @Override
                    public void onSuccess(List<EPGEvent> epgEvents) {
                        // The holder may have been rebound to another channel before the fetch
                        // returns, so results are applied only if the row still shows this
                        // channel.
                        if (epgRowControl.getCurrentChannel() == channel)
                        {
                            epgRowControl.bindNewData(newChannelIdx, channel, epgEvents, false, false, false, onRendered);
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Logger.e(TAG, "bind: " + errorMessage);
                    }
                });
            }
        }
    }
}
