/*
 * Models one TV channel, built from a search result group, from a single infohash or direct URL,
 * or field by field through its Builder. Where the stream comes from is held in an
 * InternalProviderData object, and a MediaDescriptor set later takes precedence for the infohash,
 * content id, transport file URL, direct media URL and media key lookups. The id also carries
 * state: -1 means no stored id, -100 marks a promo channel, and once the id differs from -1 setId
 * refuses to change it. Builder.build copies its working instance into a fresh one, so a builder
 * can still be changed after producing a channel.
 */
package org.ixritra.tvprovider.model;

import android.net.Uri;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Locale;

import org.ixritra.sdk.controller.api.response.ChannelIcons;
import org.ixritra.sdk.controller.api.response.DeferredAnalyzeResponse;
import org.ixritra.sdk.controller.api.response.SearchGroupResponse;
import org.ixritra.sdk.controller.api.response.SearchItemResponse;
import org.ixritra.sdk.errors.GenericValidationException;
import org.ixritra.sdk.utils.MiscUtils;
import org.ixritra.tvapp.exceptions.ChannelNotParsedException;
import org.ixritra.tvapp.model.Channel;
import org.ixritra.tvapp.model.ChannelNumber;
import org.ixritra.tvapp.model.MediaDescriptor;
import org.ixritra.tvapp.model.Program;

public final class ChannelImpl implements Serializable, Channel
{
    public final static String TAG = "AS/TV/ChannelImpl";

    // Channel ID
    private long mId = -1;

    /**
     * Display number that DefaultComparator orders channels by; promo channels get "0".
     */
    private String mDisplayNumber;

    // Channel title
    private String mTitle;

    // Channel display name
    private String mDisplayName;

    /**
     * Must be non-empty whenever the id is not -1, or Builder.build throws.
     */
    private String mInputId;

    /**
     * Promo channels set this to -100, the same as their id.
     */
    private long mEpgId;

    private boolean mBrowsable;

    private boolean mFavorite;

    private boolean mLocked;

    /**
     * May be null, in which case hasCanonicalGenre reports false for every genre.
     */
    private String[] mCanonicalGenres;

    /**
     * getUri, equals and the stream getters dereference this directly; only getIcons and getIcon
     * tolerate it being null.
     */
    private InternalProviderData mInternalProviderData;

    /**
     * setMediaGroupAutoSwitch also mirrors this flag into mSearchGroupResponse when one is
     * present.
     */
    private boolean mMediaGroupAutoSwitch;
    /**
     * getMediaKey returns this only while no MediaDescriptor is set.
     */
    private String mMediaGroupCurrentMediaKey;

    /**
     * Shared by reference with the caller and with every copy made through copyFrom.
     */
    private SearchGroupResponse mSearchGroupResponse;
    /**
     * Read only together with the timestamp below; getShowItemsFromSearch ignores it once a minute
     * has passed.
     */
    private boolean mShowItemsFromSearch;
    /**
     * Wall-clock milliseconds of the last setShowItemsFromSearch call.
     */
    private long mShowItemsFromSearchUpdatedAt;

    /**
     * getCurrentProgram clears this lazily once the program is no longer current.
     */
    private Program mCurrentProgram;

    /**
     * Lets a channel without a stored id still count as in a playlist; isInPlaylist ORs it with
     * isFromDb.
     */
    private boolean mIsInPlaylist = false;

    /**
     * When non-null, overrides the provider data for the stream getters and the media key;
     * copyFrom does not carry it over.
     */
    private MediaDescriptor mMediaDescriptor;

    /**
     * The title is fixed here because copyFrom never copies it.
     */
    private ChannelImpl(String title)
    {
        this.mTitle = title;
    }

    /**
     * Uses the item at currentIndex and names the channel after the group. Throws
     * GenericValidationException when items is null, when the index falls outside 0..length-1 (for
     * example index 3 with 3 items), or when the item has neither an infohash nor a URL.
     */
    public static ChannelImpl fromSearchGroupResponse(SearchGroupResponse searchGroupResponse) throws GenericValidationException
    {
        if(searchGroupResponse.items == null)
            throw new GenericValidationException("null items");

        if(searchGroupResponse.currentIndex < 0 || searchGroupResponse.currentIndex >= searchGroupResponse.items.length)
            throw new GenericValidationException("bad item index");

        SearchItemResponse searchItemResponse = searchGroupResponse.items[searchGroupResponse.currentIndex];

        InternalProviderData internalProviderData;

        // The infohash is checked first, so an item carrying both an infohash and a URL becomes an
        // infohash channel.
        if(!TextUtils.isEmpty(searchItemResponse.infohash)) {
            internalProviderData = InternalProviderData.fromInfohash(searchItemResponse.infohash,
                    searchGroupResponse.getChannelIcons());
        }
        else if(!TextUtils.isEmpty(searchItemResponse.url)) {
            internalProviderData = InternalProviderData.fromDirectUrl(searchItemResponse.url,
                    searchGroupResponse.getChannelIcons());
        }
        else {
            throw new GenericValidationException("Missing both infohash and URL");
        }

        Builder builder = new Builder(searchGroupResponse.name);
        builder.setDisplayName(searchGroupResponse.name);
        builder.setInternalProviderData(internalProviderData);
        builder.setSearchGroupResponse(searchGroupResponse);
        // Copies the group's flag so getMediaGroupAutoSwitch matches the response until
        // setMediaGroupAutoSwitch changes both.
        builder.setMediaGroupAutoSwitch(searchGroupResponse.autoSwitch);

        return builder.build();
    }

    /**
     * With isPromo false the id stays -1, so the channel is not treated as stored and needs no
     * input id.
     */
    public static ChannelImpl fromInfohash(String title, String infohash, ChannelIcons channelIcons, boolean isPromo)
    {
        Builder builder = new Builder(title);
        builder.setDisplayName(title);
        builder.setInternalProviderData(
                InternalProviderData.fromInfohash(infohash, channelIcons)
        );

        // isPromo detects id -100. Because -100 is not -1, the channel also counts as stored, so
        // build() requires the input id set here.
        if(isPromo) {
            builder.setDisplayNumber("0");
            builder.setBrowsable(true);
            builder.setId(-100L);
            builder.setEpgId(-100L);
            builder.setInputId("org.ixritra.live");
        }

        return builder.build();
    }

    /**
     * Same as fromInfohash, but getUri later returns the direct URL parsed as is.
     */
    public static ChannelImpl fromUrl(String title, String url, ChannelIcons channelIcons, boolean isPromo)
    {
        Builder builder = new Builder(title);
        builder.setDisplayName(title);
        builder.setInternalProviderData(
                InternalProviderData.fromDirectUrl(url, channelIcons)
        );

        // Same promo setup as fromInfohash; without setInputId, build() would throw.
        if(isPromo) {
            builder.setDisplayNumber("0");
            builder.setBrowsable(true);
            builder.setId(-100L);
            builder.setEpgId(-100L);
            builder.setInputId("org.ixritra.live");
        }

        return builder.build();
    }

    @Override
    public long getId()
    {
        return mId;
    }

    /**
     * Permits one change, from -1 to another value. A second call, or a call on a promo channel
     * (id -100), throws IllegalStateException. Builder.setId skips this check.
     */
    @Override
    public void setId(long id)
    {
        if(this.mId != -1)
            throw new IllegalStateException("Cannot overwrite channel id");
        mId = id;
    }

    @Override
    public long getEpgId()
    {
        return mEpgId;
    }

    /**
     * For parsed data without a direct URL, infohash, content id or transport URL,
     * InternalProviderData throws IllegalStateException.
     */
    @Override
    public Uri getUri()
    {
        return mInternalProviderData.getUri();
    }

    /**
     * Marks the provider data parsed. Channels copied through copyFrom share that object, so they
     * see the change too.
     */
    @Override
    public void setInternalData(DeferredAnalyzeResponse deferredAnalyzeResponse)
    {
        mInternalProviderData.setData(deferredAnalyzeResponse);
    }

    /**
     * Gson JSON that InternalProviderData.fromJson can read back.
     */
    @Override
    public String getInternalData()
    {
        return mInternalProviderData.toJson();
    }

    @Override
    public boolean isBrowsable()
    {
        return mBrowsable;
    }

    @Override
    public void setBrowsable(boolean browsable)
    {
        this.mBrowsable = browsable;
    }

    @Override
    public boolean isFavorite()
    {
        return mFavorite;
    }

    @Override
    public void setFavorite(boolean favorite)
    {
        this.mFavorite = favorite;
    }

    @Override
    public boolean isLocked()
    {
        return mLocked;
    }

    @Override
    public void setLocked(boolean locked)
    {
        mLocked = locked;
    }

    @Override
    public String getDisplayNumber()
    {
        return mDisplayNumber;
    }

    /**
     * Falls back to the title when the display name is null or empty.
     */
    @Override
    public String getDisplayName()
    {
        return !TextUtils.isEmpty(mDisplayName) ? mDisplayName : mTitle;
    }

    @Override
    public String getTitle()
    {
        return mTitle;
    }

    @Override
    public void setDisplayName(String name)
    {
        mDisplayName = name;
    }

    @Override
    public String[] getCanonicalGenres()
    {
        return mCanonicalGenres;
    }

    @Override
    public void setCanonicalGenres(String[] genres)
    {
        mCanonicalGenres = genres;
    }

    /**
     * Match is exact and case-sensitive; a null genre matches a null entry because
     * TextUtils.equals treats two nulls as equal.
     */
    @Override
    public boolean hasCanonicalGenre(String genre)
    {
        if(mCanonicalGenres == null)
            return false;

        for(String _cg : mCanonicalGenres) {
            if(TextUtils.equals(_cg, genre))
                return true;
        }

        return false;
    }

    @Override
    public String toString()
    {
        // Calls mInternalProviderData.dump(), so provider data must be present.
        return "ChannelImpl(id=" + mId
                + " locked=" + mLocked
                + " num=" + mDisplayNumber
                + " title=" + mTitle
                + " display_name=" + mDisplayName
                + " data=(" + mInternalProviderData.dump() + ")"
                + " logo_light=" +getIcon(1)
                + " logo_dark=" +getIcon(2)
                + " card=" + getIcon(3)
                + ")";
    }

    /**
     * Copies every field except the title and the runtime state: the current program, the
     * in-playlist flag, the media descriptor and the show-items-from-search pair. Arrays, provider
     * data and the search response are shared by reference, not cloned.
     */
    private void copyFrom(ChannelImpl other)
    {
        // Copying a channel onto itself returns early.
        if(this == other)
            return;

        mId = other.mId;
        mDisplayNumber = other.mDisplayNumber;
        mDisplayName = other.mDisplayName;
        mInternalProviderData = other.mInternalProviderData;
        mCanonicalGenres = other.mCanonicalGenres;
        mEpgId = other.mEpgId;
        mInputId = other.mInputId;
        mBrowsable = other.mBrowsable;
        mFavorite = other.mFavorite;
        mLocked = other.mLocked;
        mMediaGroupAutoSwitch = other.mMediaGroupAutoSwitch;
        mMediaGroupCurrentMediaKey = other.mMediaGroupCurrentMediaKey;
        mSearchGroupResponse = other.mSearchGroupResponse;
    }

    /**
     * Orders by display number alone through ChannelNumber.compare; ids and titles play no part.
     */
    public static class DefaultComparator implements Comparator<Channel>
    {
        @Override
        public int compare(Channel c1, Channel c2)
        {
            return ChannelNumber.compare(c1.getDisplayNumber(), c2.getDisplayNumber());
        }
    }

    /**
     * A set MediaDescriptor wins. Without one, this throws ChannelNotParsedException while the
     * provider data is still unparsed.
     */
    @Override
    public String getInfohash() throws ChannelNotParsedException
    {
        if(mMediaDescriptor == null) {
            return mInternalProviderData.getInfohash();
        }
        else {
            return mMediaDescriptor.getInfohash();
        }
    }

    /**
     * Follows the same descriptor-first precedence and exception rule as getInfohash.
     */
    @Override
    public String getContentId() throws ChannelNotParsedException
    {
        if(mMediaDescriptor == null) {
            return mInternalProviderData.getContentId();
        }
        else {
            return mMediaDescriptor.getContentId();
        }
    }

    /**
     * Follows the same descriptor-first precedence and exception rule as getInfohash.
     */
    @Override
    public String getTransportFileUrl() throws ChannelNotParsedException
    {
        if(mMediaDescriptor == null) {
            return mInternalProviderData.getTransportFileUrl();
        }
        else {
            return mMediaDescriptor.getTransportFileUrl();
        }
    }

    /**
     * Like the other plain delegating getters here, this needs non-null provider data.
     */
    @Override
    public int getExternalPlaylistId()
    {
        return mInternalProviderData.getExternalPlaylistId();
    }

    @Override
    public String[] getCountries() {
        return mInternalProviderData.getCountries();
    }

    @Override
    public String[] getLanguages() {
        return mInternalProviderData.getLanguages();
    }

    /**
     * Returns null when there is no provider data, no icons, or a type outside 0..3.
     */
    @Override
    public String[] getIcons(int type)
    {
        if(mInternalProviderData == null)
            return null;

        if(mInternalProviderData.getIcons() == null)
            return null;

        // 0 = logo, 1 = light logo, 2 = dark logo, 3 = card
        switch(type) {
            case 0:
                return mInternalProviderData.getIcons().logo;
            case 1:
                return mInternalProviderData.getIcons().logo_light;
            case 2:
                return mInternalProviderData.getIcons().logo_dark;
            case 3:
                return mInternalProviderData.getIcons().card;
            default:
                return null;
        }
    }

    /**
     * A single icon is chosen through MiscUtils.getChannelIcon; only missing provider data is
     * handled here.
     */
    @Override
    public String getIcon(int type)
    {
        if(mInternalProviderData == null)
            return null;

        return MiscUtils.getChannelIcon(mInternalProviderData.getIcons(), type);
    }

    @Override
    public String getCustomLogo()
    {
        return mInternalProviderData.getCustomLogo();
    }

    /**
     * True when the current source, descriptor first, has a non-empty direct media URL. An
     * unparsed channel without a descriptor throws instead of returning false.
     */
    @Override
    public boolean isDirect() throws ChannelNotParsedException
    {
        var mediaUrl = getDirectMediaUrl();
        return !TextUtils.isEmpty(mediaUrl);
    }

    @Override
    public boolean isParsed()
    {
        return mInternalProviderData.isParsed();
    }

    /**
     * Follows the same descriptor-first precedence and exception rule as getInfohash.
     */
    @Override
    public String getDirectMediaUrl() throws ChannelNotParsedException
    {
        if(mMediaDescriptor == null) {
            return mInternalProviderData.getDirectMediaUrl();
        }
        else {
            return mMediaDescriptor.getDirectMediaUrl();
        }
    }

    @Override
    public String getInputId()
    {
        return mInputId;
    }

    /**
     * Matching stored ids settle equality, except for -1 and -100. Otherwise the stream URIs
     * decide, so channels with ids 5 and 7 but the same URI still count as equal, as do a promo
     * channel and an unsaved one with the same infohash.
     */
    @Override
    public boolean equals(Channel other)
    {
        if(other == null)
            return false;

        if(mId != -1 && mId != -100L && other.getId() == mId) {
            return true;
        }

        return getUri().equals(other.getUri());
    }

    @Override
    public boolean sameAs(Channel other)
    {
        if(other == null)
            return false;

        // Id, display name, display number, lock and browsable state are left out of this
        // comparison.
        return TextUtils.equals(this.mTitle, other.getTitle())
                && this.getUri().equals(other.getUri())
                && this.getExternalPlaylistId() == other.getExternalPlaylistId()
                && this.isFavorite() == other.isFavorite()
                && TextUtils.equals(this.mInputId, other.getInputId())
                && MiscUtils.equals(this.getIcons(0), other.getIcons(0))
                && MiscUtils.equals(this.getIcons(1), other.getIcons(1))
                && MiscUtils.equals(this.getIcons(2), other.getIcons(2))
                && MiscUtils.equals(this.getIcons(3), other.getIcons(3))
                && TextUtils.equals(this.getCustomLogo(), other.getCustomLogo())
                && MiscUtils.equals(this.getCanonicalGenres(), other.getCanonicalGenres())
                ;
    }

    /**
     * Compares nothing but the stream URIs.
     */
    @Override
    public boolean sameStreamAs(Channel other)
    {
        if(other == null)
            return false;

        return getUri().equals(other.getUri());
    }

    /**
     * Any id other than -1 counts, including the promo id -100.
     */
    @Override
    public boolean isFromDb()
    {
        return mId != -1;
    }

    @Override
    public boolean isPromo()
    {
        return mId == -100L;
    }

    /**
     * Since isFromDb holds for id -100, promo channels always count as in a playlist.
     */
    @Override
    public boolean isInPlaylist()
    {
        return isFromDb() || mIsInPlaylist;
    }

    @Override
    public void setInPlaylist(boolean value)
    {
        mIsInPlaylist = value;
    }

    @Override
    public void setCurrentProgram(Program program)
    {
        mCurrentProgram = program;
    }

    /**
     * The first read after the program stops being current drops it. Later calls return null until
     * setCurrentProgram is called again.
     */
    @Override
    public Program getCurrentProgram()
    {
        if(mCurrentProgram != null && !mCurrentProgram.isCurrent()) {
            mCurrentProgram = null;
        }
        return mCurrentProgram;
    }

    /**
     * Needs non-null provider data; the long id is boxed for the %s placeholder.
     */
    public String dump()
    {
        return String.format(
                Locale.getDefault(),
                "id=%s name=%s num=%s %s extplaylist=%d input=%s logo_light=%s logo_dark=%s card=%s customLogo=%s categories=%s",
                mId,
                mDisplayName,
                mDisplayNumber,
                mInternalProviderData.dump(),
                mInternalProviderData.getExternalPlaylistId(),
                mInputId,
                getIcon(1),
                getIcon(2),
                getIcon(3),
                mInternalProviderData.getCustomLogo(),
                MiscUtils.dump(mCanonicalGenres)
        );
    }

    /**
     * Sets the value of a MediaDescriptor to use for streaming.
     *
     * @param mediaDescriptor    {@link MediaDescriptor} object
     */
    @Override
    public void setMediaDescriptor(MediaDescriptor mediaDescriptor)
    {
        mMediaDescriptor = mediaDescriptor;
    }

    @Override
    public MediaDescriptor getMediaDescriptor()
    {
        return mMediaDescriptor;
    }

    /**
     * Without a descriptor, the key comes from the Builder and may be null.
     */
    @Override
    public String getMediaKey()
    {
        if(mMediaDescriptor == null) {
            return mMediaGroupCurrentMediaKey;
        }
        else {
            return mMediaDescriptor.getKey();
        }
    }

    @Override
    public boolean getMediaGroupAutoSwitch()
    {
        return mMediaGroupAutoSwitch;
    }

    /**
     * Also writes the flag into the shared search response, so the response and other channels
     * referencing it see the change.
     */
    @Override
    public void setMediaGroupAutoSwitch(boolean value)
    {
        mMediaGroupAutoSwitch = value;
        if(mSearchGroupResponse != null) {
            mSearchGroupResponse.autoSwitch = value;
        }

    }

    @Override
    public SearchGroupResponse getSearchGroupResponse()
    {
        return mSearchGroupResponse;
    }

    @Override
    public boolean getShowItemsFromSearch()
    {
        long now = System.currentTimeMillis();
        // True only if the flag was set to true within the last 60,000 ms; set at time t and read
        // at t + 61 s, it gives false.
        return now - mShowItemsFromSearchUpdatedAt <= 1 * 60 * 1000 && mShowItemsFromSearch;
    }

    @Override
    public void setShowItemsFromSearch(boolean value)
    {
        mShowItemsFromSearch = value;
        mShowItemsFromSearchUpdatedAt = System.currentTimeMillis();
    }

    /**
     * Edits a private working channel. build() validates it and returns a copy, so repeated builds
     * give separate channels that still share referenced objects.
     */
    public static final class Builder
    {
        private final ChannelImpl mChannel;

        public Builder(String title)
        {
            mChannel = new ChannelImpl(title);
        }

        /**
         * Keeps the source's title and the fields copyFrom carries, but not its media descriptor,
         * current program or playlist flag.
         */
        public Builder(ChannelImpl source)
        {
            mChannel = new ChannelImpl(source.getTitle());
            mChannel.copyFrom(source);
        }

        /**
         * Unlike ChannelImpl.setId, this may replace any id, including one already set.
         */
        public Builder setId(long id)
        {
            mChannel.mId = id;
            return this;
        }

        public Builder setDisplayNumber(String displayNumber)
        {
            mChannel.mDisplayNumber = displayNumber;
            return this;
        }

        public Builder setDisplayName(String displayName)
        {
            mChannel.mDisplayName = displayName;
            return this;
        }

        public Builder setCanonicalGenres(String[] genres)
        {
            mChannel.mCanonicalGenres = genres;
            return this;
        }

        public Builder setInternalProviderData(InternalProviderData internalProviderData)
        {
            mChannel.mInternalProviderData = internalProviderData;
            return this;
        }

        public Builder setEpgId(long id)
        {
            mChannel.mEpgId = id;
            return this;
        }

        public Builder setBrowsable(boolean browsable)
        {
            mChannel.mBrowsable = browsable;
            return this;
        }

        public Builder setFavorite(boolean favorite)
        {
            mChannel.mFavorite = favorite;
            return this;
        }

        public Builder setLocked(boolean locked)
        {
            mChannel.mLocked = locked;
            return this;
        }

        public Builder setInputId(String inputId)
        {
            mChannel.mInputId = inputId;
            return this;
        }

        public Builder setMediaGroupAutoSwitch(boolean mediaGroupAutoSwitch)
        {
            mChannel.mMediaGroupAutoSwitch = mediaGroupAutoSwitch;
            return this;
        }

        public Builder setMediaGroupCurrentMediaKey(String key)
        {
            mChannel.mMediaGroupCurrentMediaKey = key;
            return this;
        }

        public Builder setSearchGroupResponse(SearchGroupResponse response)
        {
            mChannel.mSearchGroupResponse = response;
            return this;
        }

        public ChannelImpl build()
        {
            // Any id other than -1, including the promo id, needs a non-empty input id.
            if(mChannel.isFromDb() && TextUtils.isEmpty(mChannel.mInputId))
                throw new IllegalStateException("Missing input id");

            // Returning a fresh copy keeps later builder calls from changing channels already
            // built.
            ChannelImpl newChannel = new ChannelImpl(mChannel.getTitle());
            newChannel.copyFrom(mChannel);
            return newChannel;
        }
    }
}
