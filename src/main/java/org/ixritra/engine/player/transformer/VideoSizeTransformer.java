package org.ixritra.engine.player.transformer;

/**
 * The player's video sizes (0 best fit, 1 fit screen, 2 fill, 3 16:9, 4 4:3, 11 original) as the
 * names a remote device takes. Other sizes have none.
 */
public class VideoSizeTransformer {
    public static String getStringValue(int size) {
        switch(size) {
            case 0: return "best_fit";
            case 1: return "fit_screen";
            case 2: return "fill";
            case 3: return "16:9";
            case 4: return "4:3";
            case 11: return "original";
            default: return null;
        }
    }
}
