/*
 * Groups search hits under one name, holding EPG entries, items and typed icons. getChannelIcons
 * sorts the flat icon list into four buckets by numeric type, and getIcon passes that result to
 * MiscUtils to pick a URL for a requested size. autoSwitch and currentIndex are transient, so
 * serialization skips them and they only hold client-side state.
 */
package org.ixritra.sdk.controller.api.response;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.ixritra.sdk.utils.MiscUtils;

public class SearchGroupResponse {
    public String name;
    public SearchEpgResponse[] epg;
    public SearchItemResponse[] items;
    public SearchItemIcon[] icons;

    public transient boolean autoSwitch;
    public transient int currentIndex;

    /**
     * Returns null only when there are no icons at all; otherwise a fresh ChannelIcons is built on
     * every call.
     */
    public ChannelIcons getChannelIcons() {
        if(icons == null || icons.length == 0) {
            return null;
        }

        List<String> logoFiles = new ArrayList<>();
        List<String> lightFiles = new ArrayList<>();
        List<String> darkFiles = new ArrayList<>();
        List<String> cardFiles = new ArrayList<>();

        for(SearchItemIcon icon: icons) {
            // Types 0 to 3 fill logo, logo_light, logo_dark and card in that order; any other type
            // is ignored, so an icon with type 5 appears nowhere.
            switch(icon.type) {
                case 0:
                    logoFiles.add(icon.url);
                    break;
                case 1:
                    lightFiles.add(icon.url);
                    break;
                case 2:
                    darkFiles.add(icon.url);
                    break;
                case 3:
                    cardFiles.add(icon.url);
                    break;
                default:
                    break;
            }
        }

        // Every bucket becomes an array even when it is empty, so icons with only type 0 yield a
        // zero-length card array rather than null.
        ChannelIcons channelIcons = new ChannelIcons();
        channelIcons.logo = logoFiles.toArray(new String[0]);
        channelIcons.logo_light = lightFiles.toArray(new String[0]);
        channelIcons.logo_dark = darkFiles.toArray(new String[0]);
        channelIcons.card = cardFiles.toArray(new String[0]);

        return channelIcons;
    }

    /**
     * Rebuilds the icon buckets on each call and returns null when there are none, before the
     * size-based choice.
     */
    public String getIcon(int size) {
        ChannelIcons channelIcons = getChannelIcons();
        if(channelIcons == null) {
            return null;
        }

        return MiscUtils.getChannelIcon(channelIcons, size);
    }

    @Override
    public String toString() {
        // Only the first EPG entry is shown; with no EPG the text reads epg=(null).
        String firstEpgString = null;
        if(epg != null && epg.length > 0) {
            firstEpgString = String.format(Locale.getDefault(),
                    "name=%s start=%d",
                    epg[0].name,
                    epg[0].start);
        }

        return String.format(Locale.getDefault(),
                "SearchGroupResponse(name=%s epg=(%s))",
                name,
                firstEpgString
        );
    }
}
