/*
 * Background task that builds guide channel entries for an optional category from the tuner's
 * browsable channels and hands the list to a callback on the main thread. While building the list,
 * it also writes the index of the tuner's current channel into the given position holder.
 */
package org.ixritra.tvapp.epg;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.ixritra.tvapp.EPGChannel;
import org.ixritra.tvapp.NewRowPositionHolder;
import org.ixritra.tvapp.main.ChannelTuner;
import org.ixritra.tvapp.model.Channel;

public class GenerateProgramAsyncOptimized extends AsyncTask<String, Void, ArrayList<EPGChannel>> {

    private static final String TAG = "GenerateProgramAsync";
    private ChannelTuner mTuner;
    private NewRowPositionHolder newRowPositionHolder;

    private Callback callback;

    public GenerateProgramAsyncOptimized(ChannelTuner tuner, Callback callback, NewRowPositionHolder newRowPositionHolderOut) {
        mTuner = tuner;
        this.callback = callback;
        this.newRowPositionHolder = newRowPositionHolderOut;
    }

    @Override
    protected ArrayList<EPGChannel> doInBackground(String... strings) {
        String category = null;
        // Only the first argument is used, as the category; with no arguments the category stays
        // null.
        if (strings != null && strings.length >= 1) {
            category = strings[0];
        }

        if (isCancelled()) {
            return null;
        }
        ArrayList<EPGChannel> channels = getChannels(category);
        // A null result, which getChannels returns on cancellation, becomes an empty list.
        if (channels == null) {
            channels = new ArrayList<>();
        }

        return channels;
    }

    @Override
    protected void onPostExecute(ArrayList<EPGChannel> epgChannels) {
        super.onPostExecute(epgChannels);

        if (callback != null) {
            callback.callback(epgChannels);
        }
    }

    private ArrayList<EPGChannel> getChannels(String category) {
        if (isCancelled()) {
            return null;
        }
        List<Channel> channelList = mTuner.getBrowsableChannels(category, true);
        long channelId = mTuner.getCurrentChannelId();
        ArrayList<EPGChannel> epgChannelList = new ArrayList<>(channelList.size());
        for (int i=0 ; i<channelList.size() ; i++) {
			Channel channel = channelList.get(i);
			// The position is written only on a match, so with no match the holder keeps its
			// earlier value; with duplicate ids, the last match wins.
			if (channel.getId() == channelId) 
                newRowPositionHolder.position = i;
			epgChannelList.add(EPGChannel.fromChannel(channel));
		}
        return epgChannelList;
    }

    public interface Callback {
        void callback(ArrayList<EPGChannel> result);
    }
}
