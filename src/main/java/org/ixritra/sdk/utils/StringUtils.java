/*
 * Provides null-tolerant string helpers: converting char sequences, a comparison that orders null
 * first, and a prefix test that treats a null source as no match.
 */
package org.ixritra.sdk.utils;

public class StringUtils {
    private StringUtils() {

    }

    public static String getNullableString(CharSequence seq) {
        return seq == null ? null : seq.toString();
    }

    public static String getNonNullString(CharSequence seq) {
        return seq == null ? "" : seq.toString();
    }

    public static int compare(String str1, String str2) {
        // Null sorts before any string, so compare(null, "a") returns -1 and two nulls compare as
        // 0.
        if (str1 == null) {
            return str2 == null ? 0 : -1;
        }
        if (str2 == null) {
            return 1;
        }
        return str1.compareTo(str2);
    }

    public static boolean startsWith(String source, String prefix) {
        return source != null && source.startsWith(prefix);
    }
}
