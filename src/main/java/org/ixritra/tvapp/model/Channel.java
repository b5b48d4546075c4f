/*
 * Declares a TV channel's contract: its identity, display names and icons, how its stream is
 * reached, user flags such as favorite, locked and browsable, genre data, and the program airing
 * now. Stream details live in a MediaDescriptor that can be set and read. The infohash, content id
 * and URL getters are declared to throw ChannelNotParsedException, and isParsed reports the state
 * they rely on.
 */
package org.ixritra.tvapp.model;

import android.net.Uri;

import org.ixritra.sdk.controller.api.response.DeferredAnalyzeResponse;
import org.ixritra.sdk.controller.api.response.SearchGroupResponse;
import org.ixritra.tvapp.exceptions.ChannelNotParsedException;

public interface Channel {
    /**
     * MenuItem.getChannelId returns this same value, -1, when it has no channel.
     */
    long INVALID_CHANNEL_ID = -1;
    long PROMO_CHANNEL_ID = -100;
    public final char CHANNEL_NUMBER_DELIMITER = '-';

    long getId();
    void setId(long id);
    long getEpgId();
    int getExternalPlaylistId();
    String[] getIcons(int flags);
    String getIcon(int iconSize);
    String getCustomLogo();
    String getDisplayName();
    void setDisplayName(String name);
    String getTitle();
    String getDisplayNumber();
    String getInputId();
    Uri getUri();
    String getMediaKey();
    MediaDescriptor getMediaDescriptor();
    void setMediaDescriptor(MediaDescriptor descriptor);
    boolean isParsed();

    boolean getMediaGroupAutoSwitch();
    void setMediaGroupAutoSwitch(boolean val);

    boolean getShowItemsFromSearch();
    void setShowItemsFromSearch(boolean val);

    boolean sameAs(Channel other);
    boolean sameStreamAs(Channel other);

    /**
     * MenuItem.getInfohash catches this exception, logs it and returns null.
     */
    String getInfohash() throws ChannelNotParsedException;
    String getContentId() throws ChannelNotParsedException;
    String getTransportFileUrl() throws ChannelNotParsedException;
    String getDirectMediaUrl() throws ChannelNotParsedException;
    boolean isDirect() throws ChannelNotParsedException;

    boolean isFavorite();
    void setFavorite(boolean value);
    boolean isInPlaylist();
    void setInPlaylist(boolean val);
    SearchGroupResponse getSearchGroupResponse();
    void setInternalData(DeferredAnalyzeResponse internalData);
    String getInternalData();

    boolean isFromDb();

    void setBrowsable(boolean val);
    boolean isBrowsable();

    String[] getLanguages();
    String[] getCountries();
    String[] getCanonicalGenres();
    void setCanonicalGenres(String[] genres);
    boolean hasCanonicalGenre(String genre);

    boolean isPromo();

    boolean isLocked();
    void setLocked(boolean locked);

    /**
     * This takes a Channel, not an Object, so it overloads Object.equals rather than overriding
     * it, and collections that call equals(Object) never reach it.
     */
    boolean equals(Channel channel);
    void setCurrentProgram(Program program);
    Program getCurrentProgram();
}
