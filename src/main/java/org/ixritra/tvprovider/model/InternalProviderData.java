/*
 * Records how a channel's stream is found: either resolved fields (infohash, content id, transport
 * file URL, direct media URL) or one unparsed URL still waiting to be resolved. Instances come
 * from playlist items, from an infohash or direct URL, or from JSON, and round-trip through Gson
 * via toJson and fromJson. setData turns unparsed data into parsed data; until then the stream
 * getters throw ChannelNotParsedException. getUri folds whichever form is present into one Uri,
 * which channels use for comparison.
 */
package org.ixritra.tvprovider.model;

import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Locale;

import org.ixritra.sdk.controller.api.response.ChannelIcons;
import org.ixritra.sdk.controller.api.response.DeferredAnalyzeResponse;
import org.ixritra.sdk.controller.api.response.PlaylistItem;
import org.ixritra.tvapp.exceptions.ChannelNotParsedException;
import org.ixritra.tvapp.exceptions.ValidationException;

public class InternalProviderData
{
    /**
     * Gson writes the value name but also reads the alternate, so a key of either "infohash" or
     * "mInfohash" fills this field; the fields below work the same way.
     */
    @SerializedName(alternate = { "mInfohash" }, value = "infohash")
    private String mInfohash;

    @SerializedName(alternate = { "mContentId" }, value = "contentId")
    private String mContentId;

    @SerializedName(alternate = { "mTransportFileUrl" }, value = "transportFileUrl")
    private String mTransportFileUrl;

    @SerializedName(alternate = { "mDirectMediaUrl" }, value = "directMediaUrl")
    private String mDirectMediaUrl;

    @SerializedName(alternate = { "mIcons" }, value = "icons")
    private ChannelIcons mIcons;

    @SerializedName(alternate = { "mCustomLogo" }, value = "customLogo")
    private String mCustomLogo;

    @SerializedName(alternate = { "mExternalPlaylistId" }, value = "externalPlaylistId")

    private int mExternalPlaylistId;
    @SerializedName(alternate = { "mIsParsed" }, value = "isParsed")

    private boolean mIsParsed;
    @SerializedName(alternate = { "mUnparsedUrl" }, value = "unparsedUrl")
    private String mUnparsedUrl;

    /**
     * With no alternate names, only these exact keys are read.
     */
    @SerializedName(value = "countries")
    private String[] mCountries;

    @SerializedName(value = "languages")
    private String[] mLanguages;

    /**
     * Instances come only from the factories below or from Gson.
     */
    private InternalProviderData()
    {
    }

    public static InternalProviderData fromJson(String value)
    {
        Gson gson = new Gson();
        InternalProviderData internalProviderData = gson.fromJson(value, InternalProviderData.class);
        // Without this, getUri would try to parse a missing URL and every stream getter would
        // throw.
        if((!internalProviderData.mIsParsed) && TextUtils.isEmpty(internalProviderData.mUnparsedUrl)) {
            // Without an unparsed URL the data is treated as parsed
            internalProviderData.mIsParsed = true;
        }
        return internalProviderData;
    }

    /**
     * Like fromDirectUrl, it yields parsed data from the start, for ChannelImpl's factories.
     */
    static InternalProviderData fromInfohash(String infohash, ChannelIcons channelIcons)
    {
        InternalProviderData internalProviderData = new InternalProviderData();
        internalProviderData.mIsParsed = true;
        internalProviderData.mInfohash = infohash;
        internalProviderData.mIcons = channelIcons;
        return internalProviderData;
    }

    static InternalProviderData fromDirectUrl(String directUrl, ChannelIcons channelIcons)
    {
        InternalProviderData internalProviderData = new InternalProviderData();
        internalProviderData.mIsParsed = true;
        internalProviderData.mDirectMediaUrl = directUrl;
        internalProviderData.mIcons = channelIcons;
        return internalProviderData;
    }

    /**
     * A "defer" item stays unparsed and keeps only its URL. Any other type is parsed with its
     * infohash and content id. Its URL becomes the direct media URL for "direct", the transport
     * file URL when both infohash and content id are empty, and is dropped otherwise; a non-direct
     * item with infohash "a" and a URL keeps only the infohash.
     */
    public static InternalProviderData fromPlaylistItem(PlaylistItem item) throws ValidationException
    {
        InternalProviderData internalProviderData = new InternalProviderData();

        if(TextUtils.equals(item.transport_type, "defer")) {
            if(TextUtils.isEmpty(item.url)) {
                throw new ValidationException("deferred item without an URL");
            }

            internalProviderData.mIsParsed = false;
            internalProviderData.mUnparsedUrl = item.url;
        }
        else {
            internalProviderData.mIsParsed = true;
            internalProviderData.mInfohash = item.infohash;
            internalProviderData.mContentId = item.content_id;

            if(TextUtils.equals(item.transport_type, "direct")) {
                internalProviderData.mDirectMediaUrl = item.url;
            }
            else if(TextUtils.isEmpty(item.infohash) && TextUtils.isEmpty(item.content_id)) {
                internalProviderData.mTransportFileUrl = item.url;
            }
        }

        // Copied in every branch, deferred or not.
        internalProviderData.mExternalPlaylistId = item.external_playlist_id;
        internalProviderData.mIcons = item.icons;
        internalProviderData.mCustomLogo = item.poster;
        internalProviderData.mCountries = item.countries;
        internalProviderData.mLanguages = item.languages;

        return internalProviderData;
    }

    public String toJson()
    {
        Gson gson = new Gson();
        String channelDataJson = gson.toJson(this);
        return channelDataJson;
    }

    /**
     * Order of precedence: direct URL, then infohash, then content id, then transport file URL.
     * For example, infohash "abc" alone gives an ixritra-scheme URI with the query infohash=abc.
     */
    public Uri getUri()
    {
        // Precedence only matters for parsed data; unparsed data always yields its pending URL.
        if(mIsParsed) {
            if(!TextUtils.isEmpty(mDirectMediaUrl)) {
                return Uri.parse(mDirectMediaUrl);
            }
            else {
                Uri.Builder builder = new Uri.Builder();
                builder.scheme("ixritra");
                if(!TextUtils.isEmpty(mInfohash)) {
                    builder.appendQueryParameter("infohash", mInfohash);
                }
                else if(!TextUtils.isEmpty(mContentId)) {
                    builder.appendQueryParameter("content_id", mContentId);
                }
                else if(!TextUtils.isEmpty(mTransportFileUrl)) {
                    builder.appendQueryParameter("url", mTransportFileUrl);
                }
                else {
                    // Reached, for example, by fromInfohash with an empty infohash and no URL.
                    throw new IllegalStateException("missing item descriptor");
                }

                return builder.build();
            }
        }
        else {
            return Uri.parse(mUnparsedUrl);
        }
    }

    public String getInfohash() throws ChannelNotParsedException
    {
        assertParsed();

        return mInfohash;
    }

    /**
     * Classifies the resolved response the same way as fromPlaylistItem. mUnparsedUrl is not
     * cleared, and stream fields the response leaves unset keep their earlier values.
     */
    void setData(DeferredAnalyzeResponse resp)
    {
        mIsParsed = true;
        mInfohash = resp.infohash;
        mContentId = resp.content_id;

        if(TextUtils.equals(resp.transport_type, "direct")) {
            mDirectMediaUrl = resp.item_url;
        }
        else if(TextUtils.isEmpty(resp.infohash) && TextUtils.isEmpty(resp.content_id)) {
            mTransportFileUrl = resp.item_url;
        }
    }

    String getContentId() throws ChannelNotParsedException
    {
        assertParsed();

        return mContentId;
    }

    String getTransportFileUrl() throws ChannelNotParsedException
    {
        assertParsed();

        return mTransportFileUrl;
    }

    String getDirectMediaUrl() throws ChannelNotParsedException
    {
        assertParsed();

        return mDirectMediaUrl;
    }

    ChannelIcons getIcons()
    {
        return mIcons;
    }

    String getCustomLogo()
    {
        return mCustomLogo;
    }

    int getExternalPlaylistId()
    {
        return mExternalPlaylistId;
    }

    String[] getCountries()
    {
        return mCountries;
    }

    String[] getLanguages()
    {
        return mLanguages;
    }

    boolean isParsed()
    {
        return mIsParsed;
    }

    /**
     * Stops stream getters from handing out the empty fields of unresolved data.
     */
    private void assertParsed() throws ChannelNotParsedException
    {
        if(!mIsParsed)
            throw new ChannelNotParsedException();
    }

    String dump()
    {
        // Unparsed data prints only a marker, since its stream fields are not filled yet.
        if(!mIsParsed)
            return "not_parsed";
        else {
            return String.format(
                    Locale.getDefault(),
                    "infohash=%s cid=%s tfurl=%s direct=%s",
                    mInfohash,
                    mContentId,
                    mTransportFileUrl,
                    mDirectMediaUrl
            );
        }
    }
}
