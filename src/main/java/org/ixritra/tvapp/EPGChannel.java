/*
 * Wraps a guide row that comes from one of two sources: a stored Channel, or a SearchGroupResponse
 * with a display number given by the caller. Each factory fills only one source, and the getters
 * check mChannel first, then fall back to the search response. Channel-only data such as ids and
 * the promo flag reads as -1 or false for search entries. DefaultComparator orders wrappers by
 * display number through ChannelNumber.compare, whichever source each side has.
 */
package org.ixritra.tvapp;

import java.util.Comparator;

import org.ixritra.sdk.controller.api.response.SearchGroupResponse;
import org.ixritra.tvapp.model.Channel;
import org.ixritra.tvapp.model.ChannelNumber;

public class EPGChannel {
    private final static String TAG = "AS/TV/EPGChannel";

    public static class DefaultComparator implements Comparator<EPGChannel> {
        @Override
        public int compare(EPGChannel o1, EPGChannel o2) {
            return ChannelNumber.compare(o1.getDisplayNumber(), o2.getDisplayNumber());
        }
    }

    private Channel mChannel;
    private SearchGroupResponse mSearchGroupResponse;
    private String mDisplayNumber;

    public static EPGChannel fromChannel(Channel channel) {
        return new EPGChannel(channel);
    }

    public static EPGChannel fromSearchGroupResponse(SearchGroupResponse item, String displayNumber) {
        return new EPGChannel(item, displayNumber);
    }

    private EPGChannel(Channel channel) {
        mChannel = channel;
    }

    /**
     * mChannel stays null here, which is how isFromDb, getChannelId and getChannelEpgId tell the
     * two kinds apart.
     */
    private EPGChannel(SearchGroupResponse item, String displayNumber) {
        mDisplayNumber = displayNumber;
        mSearchGroupResponse = item;
    }

    public SearchGroupResponse getSearchGroupResponse() {
        return mSearchGroupResponse;
    }

    public String getDisplayNumber() {
        return mChannel == null
                ? mDisplayNumber
                : mChannel.getDisplayNumber();
    }

    public boolean isFromDb() {
        return mChannel != null;
    }

    public Channel getChannel() {
        return mChannel;
    }

    /**
     * Search entries have no stored channel, so -1 stands in as the id; callers must check for it
     * before a lookup.
     */
    public long getChannelId() {
        return mChannel == null
                ? -1
                : mChannel.getId();
    }

    public long getChannelEpgId() {
        return mChannel == null
                ? -1
                : mChannel.getEpgId();
    }

    public boolean isPromo() {
        return mChannel != null && mChannel.isPromo();
    }

    public String getName() {
        if(mChannel != null) {
            return mChannel.getDisplayName();
        }
        else if(mSearchGroupResponse != null) {
            return mSearchGroupResponse.name;
        }
        // Reached only when neither source is set, as after fromChannel(null) or
        // fromSearchGroupResponse(null, ...).
        throw new IllegalStateException("invalid channel wrapper");
    }

    public String getImageUrl() {
        if(mChannel != null) {
            return mChannel.getIcon(1);
        }
        else if(mSearchGroupResponse != null) {
            return mSearchGroupResponse.getIcon(1);
        }
        throw new IllegalStateException("invalid channel wrapper");
    }

    @Override
    public String toString() {
        if(mChannel != null) {
            return mChannel.toString();
        }
        else if(mSearchGroupResponse != null) {
            return mSearchGroupResponse.toString();
        }
        else {
            // Unlike getName and getImageUrl, this never throws, so an empty wrapper can still be
            // logged.
            return "EPGChannel(empty)";
        }
    }
}
