package org.ixritra.sdk.utils;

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
}
