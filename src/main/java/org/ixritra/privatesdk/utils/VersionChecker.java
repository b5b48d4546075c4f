/*
 * Gets a User-Agent string from an engine's local web API through a cookie exchange. checkVersion
 * builds a uid cookie from the current time, a random hash and the infohash. It sends a
 * get_version request to the host and port of the playback URI, then reads the _ga, uid and aid
 * cookies the server sets. The parity of the last _ga part decides which pieces of uid and aid are
 * joined, and which four hex characters give an integer. Both go to convertInput, which mixes a
 * native result with a device-id hash through repeated SHA-256. The resulting User-Agent reaches
 * the caller through Callback.onSuccess; failures detected while building or parsing go to
 * onError.
 */
package org.ixritra.privatesdk.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.ixritra.client.sdk.IxriTraClient;
import org.ixritra.engine.MediaItem;
import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.controller.Callback;
import org.ixritra.sdk.utils.IxriTraLinks;
import org.ixritra.sdk.utils.HttpRequest;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.sdk.utils.MiscUtils;

public class VersionChecker {
    private final static String TAG = "AS/VersionChecker";
    private final static int OFFSET = 49583;
    private Context mContext;
    private long mCreatedAt;

    static {
        // A load failure is only logged, so the class still loads without the native method.
        try {
            System.loadLibrary( "engine_fork" );
        }
        catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Cannot load libengine_fork", e);
        }
    }

    public VersionChecker(Context context) {
        mContext = context;
        // mCreatedAt is moved back by OFFSET milliseconds, so getAge starts at about 49583 right
        // after construction.
        mCreatedAt = System.currentTimeMillis() - OFFSET;
    }

    public long getAge() {
        return System.currentTimeMillis() - mCreatedAt;
    }

    public void checkVersion(final String ApplicationName, MediaItem mediaItem, final Callback<String> callback) {
        // The infohash comes from the playback URI; if it cannot be parsed, the request is never
        // sent.
        String infohash = IxriTraLinks.parseIxriTraPlaybackUrl(mediaItem.getPlaybackUri());
        if(infohash == null) {
            callback.onError("failed to get infohash");
            return;
        }

        checkVersion(ApplicationName, infohash, mediaItem.getPlaybackUri(), callback);
    }

    public void checkVersion(final String ApplicationName, String infohash, Uri uri, final Callback<String> callback) {
        // The request uses plain HTTP to the same host and port as the playback URI.
        Uri requestUri = Uri.parse("http://" + uri.getHost() + ":" + uri.getPort() + "/webui/api/service?method=get_version");

        Map<String,String> requestHeaders = new HashMap<>();
        requestHeaders.put("User-Agent", "AcePlayer/" + ApplicationName + "/" + IxriTra.getApplicationVersionCode(true));

        long a, t, x, tt, n1, n2, s1, s2;
        t = System.currentTimeMillis();
        // integer division, the ceil does not round anything up here
        x = (long)Math.ceil(t / 13);
        // tt, which is t modulo 3, picks one of three multiplier pairs that scale n1 and n2.
        tt = t % 3;
        n1 = (long)Math.ceil((double)0.3 * x);
        n2 = (long)Math.ceil((double)0.7 * x);
        if(tt == 0) {
            n1 *= 27;
            n2 *= 164;
        }
        else if(tt == 1) {
            n1 *= 27933;
            n2 *= 950;
        }
        else {
            n1 *= 69018;
            n2 *= 98923;
        }
        s1 = n1;
        s2 = n2;

        String s1Hex = Long.toHexString(s1);
        String s2Hex = Long.toHexString(s2);
        a = t;
        // a_1 is the hex form of t followed by two uppercase hex digits for s1Hex's length plus
        // 16; a five-character s1Hex adds "15". The s2 length field uses plus 32, so a
        // five-character s2Hex adds "25".
        String a_1 = Long.toHexString(a) + String.format("%02X", (int)s1Hex.length() + 16);
        String a_2 = a_1 + (new StringBuilder(s1Hex).reverse().toString());
        String a_3 = a_2 + String.format("%02X", (int)s2Hex.length() + 32);
        String a_all = a_3 + (new StringBuilder(s2Hex).reverse().toString());

        final long time = t;

        try {
            String b_1 = MiscUtils.sha256Hash(UUID.randomUUID().toString());
            String s1s2 = a_all.toUpperCase();
            // The tail of b_1, from a_all's length on, is appended, so s1s2b is as long as b_1
            // whenever a_all is shorter.
            String s1s2b = s1s2 + b_1.substring(a_all.length());
            String s1s2bt = s1s2b + "." + time;
            // The cookie value has the form: padded hex block, a dot, the millisecond time, a dot,
            // the infohash.
            final String cookieValue = s1s2bt + "." + infohash;

            Logger.vv(TAG, "get_version: t=" + t + " tt=" + tt + " x=" + x + " n1=" + n1 + " n2=" + n2 + " s1=" + s1Hex + " s2=" + s2Hex + " a=" + a_all + " b=" + b_1 + " c=" + cookieValue);
            requestHeaders.put("Cookie", "uid=" + cookieValue);

        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            Logger.vv(TAG, "get_version: sha256 failed: " + e.getMessage());
            callback.onError("request failed");
            return;
        }

        HttpRequest.get(requestUri, requestHeaders, new HttpRequest.Callback() {
            @Override
            public void onResponse(HttpRequest.Response response) {
                Map<String, String> ourCookies = new HashMap<>();

                if(response == null) {
                    Logger.vv(TAG, "get_version: null response");
                    return;
                }

                // Only headers whose key equals "Set-Cookie" exactly are read. From each cookie,
                // the name=value part before the first ';' is kept.
                for(Map.Entry<String, List<String>> headerKv : response.headers.entrySet()) {
                    if(!TextUtils.equals(headerKv.getKey(), "Set-Cookie"))
                        continue;

                    for(String cookie : headerKv.getValue()) {
                        String[] cookieSplit = TextUtils.split(cookie, ";");
                        if(cookieSplit.length <= 0)
                            continue;

                        String[] cookieKv = TextUtils.split(cookieSplit[0], "=");
                        // A value that itself contains '=' splits into more than two pieces and is
                        // skipped. A later cookie with the same name overwrites an earlier one.
                        if(cookieKv.length == 2) {
                            ourCookies.put(cookieKv[0], cookieKv[1]);
                        }
                    }
                }

                // All three of _ga, uid and aid must be present to go on.
                if(!ourCookies.containsKey("_ga") || !ourCookies.containsKey("uid") || !ourCookies.containsKey("aid")) {
                    Logger.vv(TAG, "get_version: missing cookies");
                    callback.onError("request failed");
                    return;
                }

                String[] gaParts = TextUtils.split(ourCookies.get("_ga"), "\\.");
                try {
                    // _ga must split into exactly four dot-separated parts; the parity of the
                    // fourth decides how q and o are built.
                    if (gaParts.length != 4) {
                        Logger.vv(TAG, "get_version: bad parts count");
                        callback.onError("request failed");
                        return;
                    }

                    long o2, o3;
                    String h1, h2, q, h;
                    int o;
                    String ua;

                    h1 = ourCookies.get("uid");
                    h2 = ourCookies.get("aid");
                    o2 = Long.valueOf(gaParts[3]);
                    o3 = o2 % 2;
                    if(o3 == 0) {
                        // Even case: the first 15 chars of uid plus the last 30 of aid form q, and
                        // uid chars 15 to 18 are read as hex, so "00ff" gives o = 255. Odd case:
                        // the last 25 of uid plus the first 10 of aid form q, and o comes from aid
                        // chars 10 to 13.
                        q = h1.substring(0, 15) + h2.substring(h2.length() - 30);
                        o = Integer.valueOf(h1.substring(15, 19), 16);
                    }
                    else {
                        q = h1.substring(h1.length() - 25) + h2.substring(0, 10);
                        o = Integer.valueOf(h2.substring(10, 14), 16);
                    }

                    h = convertInput(q, o);

                    String licenseToken = IxriTraClient.getLicenseToken();
                    // Gives, for example, "IxriTra/<name> (Linux;Android 13)
                    // SessionId/<h>-<token>", with h from convertInput and the token from
                    // IxriTraClient.
                    ua = "IxriTra/" + ApplicationName + " (" + "Linux;Android " + Build.VERSION.RELEASE + ") SessionId/" + h + "-" + licenseToken;
                    Logger.vv(TAG, "get_version: h1=" + h1 + " h2=" + h2 + " q=" + q + " o=" + o + " h=" + h);
                    callback.onSuccess(ua);
                }
                catch (NumberFormatException e) {
                    Logger.vv(TAG, "get_version: malformed response");
                    callback.onError("request failed");

                }
                catch (Exception e) {
                    // Cookies shorter than the substring ranges above end here, through
                    // StringIndexOutOfBoundsException.
                    Logger.vv(TAG, "get_version: unhandled exception", e);
                    callback.onError("request failed");
                }
            }
        });
    }

    /**
     * Returns uppercase hex built from the native result of (a, b) and a hash of a with its first
     * five chars dropped plus the legacy device id. Any Exception gives null.
     */
    public String convertInput(String a, int b) {
        try {
            String a1 = nativeConvertInput(mContext, a, b);
            String b1 = "";
            // everything past the first 64 chars is kept apart as a suffix
            if (a1 != null && a1.length() > 64) {
                // A 70-char native result gives a 64-char a1 that is hashed, plus a 6-char suffix
                // appended unhashed at the end. A result of 64 chars or fewer leaves the suffix
                // empty.
                b1 = a1.substring(64);
                a1 = a1.substring(0, 64);
            }
            Logger.vv(TAG, "get_version: test_h_1=" + a1 + " suffix=" + b1);
            String ad = a.substring(5) + IxriTraClient.getLegacyDeviceId();
            String adHash = MiscUtils.sha256Hash(ad);
            Logger.vv(TAG, "get_version: test_h_2=" + adHash);
            String h = a1 + adHash;
            // The joined string is hashed five times, uppercasing after each round, so the output
            // does not depend on the hash's letter case.
            for (int i = 0; i < 5; i++) {
                h = MiscUtils.sha256Hash(h).toUpperCase();
            }
            h = h + b1.toUpperCase();
            Logger.vv(TAG, "get_version: test_h=" + h);
            return h;
        }
        catch ( Exception e ) {
            Logger.vv(TAG, "pyembedded failed", e);
            return null;
        }
    }

    /**
     * Implemented in the engine_fork library loaded by the static block.
     */
    public native String nativeConvertInput(Context context, String a, int b);
}
