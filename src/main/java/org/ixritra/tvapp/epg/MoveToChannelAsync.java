/*
 * Background task that finds the index of a channel in a list of guide channels by id and passes
 * it to a callback on the main thread. The result is -1 when there is no match or any input is
 * null.
 */
package org.ixritra.tvapp.epg;

import android.os.AsyncTask;

import java.util.ArrayList;

import org.ixritra.tvapp.EPGChannel;
import org.ixritra.tvapp.model.Channel;

public class MoveToChannelAsync extends AsyncTask<Void, Void, Integer> {

    private Channel channel;
    private Callback callback;
    private ArrayList<EPGChannel> channels;

    public MoveToChannelAsync(ArrayList<EPGChannel> channels, Channel channel, Callback callback) {
        this.channels = channels;
        this.callback = callback;
        this.channel = channel;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        // The search runs over a copy, so changes made to the given list after the copy do not
        // affect the loop.
        ArrayList<EPGChannel> channels = this.channels != null ? new ArrayList<>(this.channels) : null;
        Integer result = -1;
        if (channel != null  && callback != null && channels != null) {
            for (int i = 0; i < channels.size(); i++) {
                if (isCancelled()) {
                    return result;
                }
                if (channels.get(i).getChannelId() == channel.getId()) {
                    result = i;
                    // The first match wins.
                    break;
                }
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        if (callback != null && integer != null) {
            callback.callback(integer);
        }
    }

    public interface Callback {
        void callback(int channelPos);
    }
}
