package org.ixritra.engine.helpers;

import java.util.List;

import org.ixritra.sdk.controller.api.response.MediaStream;

/**
 * Picks an audio stream: in the app's language if there is one, else in English, else any. Among
 * those, the one marked best wins, then the highest bitrate.
 */
public class AutoStreamSelector {
    public static MediaStream pickAudioWithLanguageCascade(List<MediaStream> candidates, String appLang) {
        String lang = appLang == null ? "en" : appLang.split("-")[0];
        for(String wanted : new String[] {lang, "en", null}) {
            MediaStream best = null;
            for(MediaStream stream : candidates) {
                if(wanted != null && !wanted.equalsIgnoreCase(stream.getLanguageLabel())) {
                    continue;
                }
                if(best == null || isBetter(stream, best)) {
                    best = stream;
                }
            }
            if(best != null) {
                return best;
            }
        }
        return null;
    }

    private static boolean isBetter(MediaStream a, MediaStream b) {
        if(a.isBestAudio() != b.isBestAudio()) {
            return a.isBestAudio();
        }
        Double ka = a.getBitrateKbps();
        Double kb = b.getBitrateKbps();
        return ka != null && (kb == null || ka > kb);
    }
}
