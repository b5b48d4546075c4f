/*
 * Builds Channel and Program models from server responses, database cursors and playlist items,
 * through one eagerly created singleton. Most methods pass straight to static factories on
 * ChannelImpl or ProgramImpl. The promo and regular variants differ only in the boolean flag they
 * pass, which is true for promo channels. Playlist items and engine EPG programs are mapped field
 * by field through builders, and playlist channels are tagged with the TV input's ID.
 */
package org.ixritra.tvprovider.utils;

import android.database.Cursor;
import android.text.TextUtils;

import org.ixritra.sdk.controller.api.response.ChannelIcons;
import org.ixritra.sdk.controller.api.response.EpgProgram;
import org.ixritra.sdk.controller.api.response.PlaylistItem;
import org.ixritra.sdk.controller.api.response.SearchEpgResponse;
import org.ixritra.sdk.controller.api.response.SearchGroupResponse;
import org.ixritra.sdk.errors.GenericValidationException;
import org.ixritra.tvapp.TvContractUtils;
import org.ixritra.tvapp.exceptions.ValidationException;
import org.ixritra.tvapp.main.PromoChannelEpgResponse;
import org.ixritra.tvapp.model.Channel;
import org.ixritra.tvapp.model.Program;
import org.ixritra.tvprovider.model.ChannelImpl;
import org.ixritra.tvprovider.model.InternalProviderData;
import org.ixritra.tvprovider.model.ProgramImpl;
import org.ixritra.tvprovider.tvinput.TvInputServiceImpl;

public class TvContractUtilsImpl implements TvContractUtils {
    private static final String TAG = "AS/TvContractUtils";
    private static final boolean VERBOSE = false;

    /**
     * Created when the class loads, so getInstance() never returns null and needs no locking.
     */
    private static volatile TvContractUtilsImpl sInstance = new TvContractUtilsImpl();

    private ChannelImpl.DefaultComparator mChannelsComparator;

    public static TvContractUtilsImpl getInstance() {
        return sInstance;
    }

    private TvContractUtilsImpl() {
        mChannelsComparator = new ChannelImpl.DefaultComparator();
    }

    @Override
    public Channel createChannelFromSearchGroupResponse(SearchGroupResponse group) throws GenericValidationException {
        return ChannelImpl.fromSearchGroupResponse(group);
    }

    @Override
    public Channel createChannelFromInfohash(String infohash, String title, ChannelIcons icons) {
        // The last argument false marks a regular channel, while the promo variants below pass
        // true.
        return ChannelImpl.fromInfohash(infohash, title, icons, false);
    }

    @Override
    public Channel createChannelFromUrl(String url, String title, ChannelIcons icons) {
        return ChannelImpl.fromUrl(url, title, icons, false);
    }

    @Override
    public Channel createPromoChannelFromInfohash(String infohash, String title, ChannelIcons icons) {
        return ChannelImpl.fromInfohash(infohash, title, icons, true);
    }

    @Override
    public Channel createPromoChannelFromUrl(String url, String title, ChannelIcons icons) {
        return ChannelImpl.fromUrl(url, title, icons, true);
    }

    @Override
    public Program createProgramFromCursor(Cursor cursor) {
        return ProgramImpl.fromCursor(cursor);
    }

    @Override
    public Program createProgramFromSearchResponse(SearchEpgResponse program) {
        return ProgramImpl.fromSearchResponse(program);
    }

    @Override
    public Program createProgramFromPromoChannel(PromoChannelEpgResponse epg) {
        return ProgramImpl.fromPromoChannel(epg);
    }

    @Override
    public Channel createChannelFromPlaylistItem(PlaylistItem item) throws ValidationException {
        ChannelImpl.Builder builder = new ChannelImpl.Builder(item.title);

        builder.setId(item.id);
        // The input ID ties the channel to TvInputServiceImpl's input.
        builder.setInputId(TvInputServiceImpl.INPUT_ID);
        builder.setDisplayName(item.display_title);
        builder.setDisplayNumber(item.display_number);
        builder.setEpgId(item.epg_id);
        // Provider-specific playlist data travels with the channel inside InternalProviderData.
        builder.setInternalProviderData(InternalProviderData.fromPlaylistItem(item));
        // A disabled playlist item becomes a channel that is not browsable.
        builder.setBrowsable(item.enabled);
        builder.setFavorite(item.is_favorite);
        builder.setLocked(item.locked);
        // Playlist tags become the channel's canonical genres.
        builder.setCanonicalGenres(item.tags);
        builder.setMediaGroupAutoSwitch(item.media_group_auto_switch);
        builder.setMediaGroupCurrentMediaKey(item.media_group_current_media_key);

        return builder.build();
    }

    @Override
    public Program createProgramFromEngineResponse(long channelId, EpgProgram program) {
        ProgramImpl.Builder builder = new ProgramImpl.Builder();

        builder.setProgramId(program.id);
        builder.setTitle(program.title);
        builder.setDescription(program.description);
        // The engine supplies only one description, so it fills both the short and the long field.
        builder.setLongDescription(program.description);
        builder.setChannelId(channelId);
        builder.setSeasonTitle(program.season_title);
        builder.setSeasonNumber(program.season_number);
        builder.setEpisodeTitle(program.episode_title);
        builder.setEpisodeNumber(program.episode_number);

        // An empty poster string is treated the same as a missing one, and neither sets any image.
        String poster = !TextUtils.isEmpty(program.poster)
                ? program.poster
                : null;

        if(!TextUtils.isEmpty(poster)) {
            // A protocol-relative poster URL that starts with // is given the http: scheme so the
            // image has an absolute URI.
            if(poster.startsWith("//")) {
                poster = "http:" + poster;
            }

            // The same image serves as both poster art and thumbnail.
            builder.setPosterArtUri(poster);
            builder.setThumbnailUri(poster);
        }

        // The engine gives times in seconds and the builder takes milliseconds, so a start of 90
        // becomes 90000.
        builder.setStartTimeUtcMillis(program.start * 1000L);
        builder.setEndTimeUtcMillis(program.stop * 1000L);

        return builder.build();
    }
}
