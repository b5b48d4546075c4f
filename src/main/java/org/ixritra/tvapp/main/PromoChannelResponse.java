/*
 * Gson model of the promo-channel JSON: a name, an infohash or url source, a logo and an EPG
 * array. toString prints the EPG count, not its items.
 */
package org.ixritra.tvapp.main;

import java.util.Locale;

public class PromoChannelResponse {
    public String name;
    public String infohash;
    public String url;
    public String logo;
    public PromoChannelEpgResponse[] epg;

    @Override
    public String toString() {
        return String.format(
            Locale.getDefault(),
            "PromoChannel(name=%s infohash=%s url=%s epg=%s)",
            name,
            infohash,
            url,
            epg == null ? null : epg.length
        );
    }
}
