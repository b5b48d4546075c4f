/*
 * Static helpers with no shared state: unit conversions against the display metrics, time and
 * array formatting, query-string parsing that also handles opaque URIs, channel-icon choice with
 * fallback, Intent extras that must be present, and connectivity, memory and hex-digest helpers.
 * getQueryParameter falls back to getQueryParameters for opaque URIs. getChannelIcon calls itself
 * once for a missing light or dark logo. Both hash wrappers share the private hash method.
 */
package org.ixritra.sdk.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.SparseArray;
import android.util.TypedValue;

import org.ixritra.sdk.SystemUsageInfo;
import org.ixritra.sdk.controller.api.response.ChannelIcons;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MiscUtils {
    public static int dpToPixels(Context context, int dp) {
        // Rounds to the nearest pixel: 10 dp at density 1.5 gives 15, and 3 dp gives 4.5, which
        // rounds to 5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static float pixelsToSp(Context context, float px) {
        // scaledDensity includes the user's font scale, so 30 px at scaledDensity 2 gives 15 sp.
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * "m:ss", or "h:mm:ss" from an hour on.
     */
    public static String millisToString(long millis) {
        // Formats the absolute value and prefixes the sign, so -61000 gives "-1:01" rather than
        // negative minutes and seconds; any leftover milliseconds are dropped.
        long seconds = Math.abs(millis) / 1000;
        long hours = seconds / 3600;
        String sign = millis < 0 ? "-" : "";
        if(hours > 0) {
            // 3723000 ms is 3723 s: 1 hour, (3723 / 60) % 60 = 2 minutes and 3723 % 60 = 3
            // seconds, giving "1:02:03".
            return String.format(Locale.US, "%s%d:%02d:%02d", sign, hours, (seconds / 60) % 60, seconds % 60);
        }
        // Below an hour the minutes are not padded: 600000 ms gives "10:00".
        return String.format(Locale.US, "%s%d:%02d", sign, seconds / 60, seconds % 60);
    }

    public static boolean equals(String[] a, String[] b) {
        // Compares element by element; two nulls are equal, while null and an array are not.
        return Arrays.equals(a, b);
    }

    public static String dump(String[] items) {
        // {"a", "b"} gives "[a, b]" and an empty array gives "[]".
        return items == null ? "null" : "[" + String.join(", ", items) + "]";
    }

    /**
     * Also reads opaque URIs such as ixritra:?infohash=..., which Uri.getQueryParameter refuses.
     */
    public static String getQueryParameter(Uri uri, String name) {
        if(uri == null) {
            return null;
        }
        if(uri.isHierarchical()) {
            return uri.getQueryParameter(name);
        }
        // Opaque URIs go through the string parser, so a repeated name returns its last decoded
        // value.
        return getQueryParameters(uri.toString()).get(name);
    }

    /**
     * The decoded parameters of the URL's query, in their order; for a repeated name the last wins.
     */
    public static Map<String, String> getQueryParameters(String url) {
        Map<String, String> params = new LinkedHashMap<>();
        // Only the text after the first '?' and before the next '#' counts: "a?x=1&y#f" yields
        // x="1" and y="".
        int start = url.indexOf('?');
        if(start == -1) {
            return params;
        }
        int end = url.indexOf('#', start);
        String query = url.substring(start + 1, end == -1 ? url.length() : end);
        for(String pair: query.split("&")) {
            // Empty pieces, such as the one between "&&", are skipped.
            if(pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            // A pair without '=' becomes a key with an empty value; only the first '=' splits, so
            // "k=a=b" gives k="a=b".
            String key = eq == -1 ? pair : pair.substring(0, eq);
            String value = eq == -1 ? "" : pair.substring(eq + 1);
            // Uri.decode turns %XX escapes back into characters. A repeated key replaces the
            // earlier value, but the LinkedHashMap keeps that key's first position.
            params.put(Uri.decode(key), Uri.decode(value));
        }
        return params;
    }

    /**
     * @param type 0 logo, 1 light logo, 2 dark logo, 3 card; a light or dark logo that is missing
     *             falls back to the plain one
     */
    public static String getChannelIcon(ChannelIcons icons, int type) {
        if(icons == null) {
            return null;
        }
        String[] files;
        // Any type other than 1, 2 or 3 is treated as 0 and reads logo.
        switch(type) {
            case 1:
                files = icons.logo_light;
                break;
            case 2:
                files = icons.logo_dark;
                break;
            case 3:
                files = icons.card;
                break;
            default:
                files = icons.logo;
                break;
        }
        // Only the first file of the chosen array is used; an empty array counts as missing.
        if(files != null && files.length > 0) {
            return files[0];
        }
        // Light or dark falls back through one recursive call with type 0, which returns null if
        // logo is empty too; card has no fallback.
        if(type == 1 || type == 2) {
            return getChannelIcon(icons, 0);
        }
        return null;
    }

    public static <T> List<T> asList(SparseArray<T> array) {
        // Copies the values in ascending key order, the order SparseArray keeps its keys in; the
        // keys themselves are dropped.
        List<T> list = new ArrayList<>(array.size());
        for(int i = 0; i < array.size(); i++) {
            list.add(array.valueAt(i));
        }
        return list;
    }

    public static long[] toArray(List<Long> list) {
        long[] result = new long[list.size()];
        for(int i = 0; i < result.length; i++) {
            // Unboxes each element, so a null element throws NullPointerException.
            result[i] = list.get(i);
        }
        return result;
    }

    /**
     * @throws IllegalStateException when the extra is missing
     */
    public static String getRequiredStringExtra(Intent intent, String name) {
        // hasExtra is checked because getStringExtra alone returns null both for a missing extra
        // and for one stored as null.
        if(!intent.hasExtra(name)) {
            throw new IllegalStateException("missing required extra: " + name);
        }
        return intent.getStringExtra(name);
    }

    /**
     * @throws IllegalStateException when the extra is missing
     */
    public static int getRequiredIntExtra(Intent intent, String name) {
        if(!intent.hasExtra(name)) {
            throw new IllegalStateException("missing required extra: " + name);
        }
        // The extra exists here, so 0 comes back only when its value is not an int.
        return intent.getIntExtra(name, 0);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No ConnectivityManager, or no active network, counts as disconnected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String sha256Hash(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        return hash("SHA-256", text);
    }

    public static String sha1Hash(String text) {
        try {
            return hash("SHA-1", text);
        }
        catch(NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Java platforms must support SHA-1 and UTF-8, so this only turns the checked
            // exceptions into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    private static String hash(String algorithm, String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // Hashes the UTF-8 bytes of the text and writes each byte as two lowercase hex digits, so
        // SHA-1 gives 40 characters and SHA-256 gives 64.
        byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for(byte b: digest) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static SystemUsageInfo getSystemUsage(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        SystemUsageInfo usage = new SystemUsageInfo();
        usage.memoryTotal = info.totalMem;
        usage.memoryAvailable = info.availMem;
        return usage;
    }
}
