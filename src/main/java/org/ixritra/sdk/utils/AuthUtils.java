package org.ixritra.sdk.utils;

import org.ixritra.sdk.SelectedPlayer;

/**
 * What an account's auth level allows: 0 is a signed-out or basic account, any higher level a
 * paid package.
 */
public class AuthUtils {
    public static boolean hasPremiumOptions(int authLevel) {
        return authLevel > 0;
    }

    public static boolean hasNoAds(int authLevel) {
        return authLevel > 0;
    }

    /**
     * Other apps' players are for premium accounts; this app's player, the automatic choice and
     * remote devices are not.
     */
    public static boolean playerRequiresPremium(SelectedPlayer player) {
        return player != null && player.type == SelectedPlayer.TYPE_ANDROID_APP;
    }
}
