/*
 * Declares the factory contract that turns each source a channel or program can come from into the
 * app's Channel and Program models: playlist items, infohashes, URLs, search results, database
 * cursors, engine EPG entries and promo-channel responses. An implementation is obtained from
 * TvInputService.getTvContractUtils().
 */
package org.ixritra.tvapp;

import android.database.Cursor;

import org.ixritra.sdk.controller.api.response.ChannelIcons;
import org.ixritra.sdk.controller.api.response.EpgProgram;
import org.ixritra.sdk.controller.api.response.PlaylistItem;
import org.ixritra.sdk.controller.api.response.SearchEpgResponse;
import org.ixritra.sdk.controller.api.response.SearchGroupResponse;
import org.ixritra.sdk.errors.GenericValidationException;
import org.ixritra.tvapp.exceptions.ValidationException;
import org.ixritra.tvapp.main.PromoChannelEpgResponse;
import org.ixritra.tvapp.model.Channel;
import org.ixritra.tvapp.model.Program;

public interface TvContractUtils {
    /**
     * Only this method and the search-group conversion declare checked validation failures, so
     * callers of the other factories have nothing checked to catch.
     */
    Channel createChannelFromPlaylistItem(PlaylistItem playlistItem) throws ValidationException;
    Channel createChannelFromInfohash(String infohash, String preferredName, ChannelIcons icons);
    Channel createPromoChannelFromInfohash(String infohash, String preferredName, ChannelIcons icons);
    Channel createChannelFromUrl(String url, String preferredName, ChannelIcons icons);
    Channel createPromoChannelFromUrl(String url, String preferredName, ChannelIcons icons);
    Channel createChannelFromSearchGroupResponse(SearchGroupResponse groupResponse) throws GenericValidationException;
    Program createProgramFromCursor(Cursor cursor);
    /**
     * Unlike the other program factories, this one takes the owning channel's database id from the
     * caller, next to the engine's EPG entry.
     */
    Program createProgramFromEngineResponse(long channelDbId, EpgProgram engineProgram);
    Program createProgramFromSearchResponse(SearchEpgResponse response);
    Program createProgramFromPromoChannel(PromoChannelEpgResponse response);
}
