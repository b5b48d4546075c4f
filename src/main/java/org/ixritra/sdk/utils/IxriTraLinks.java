/*
 * Converts recognized links into the ixritra: scheme form. preprocessUri sends scheme-less text to
 * parseRawContentId. For http links it tries parseIxriTraHttpApiUrl first, which maps query
 * parameters, and then parseIxriTraPlaybackUrl, which takes the hash from the path. Any other
 * scheme passes through unchanged. extractUrl reverses the url form, and isIxriTraLink tests
 * whether a string is already ixritra: or matches the API path. The regex patterns are compiled
 * again on each call.
 */
package org.ixritra.sdk.utils;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IxriTraLinks {
    private static final String TAG = "AS/IxriTraLinks";

    /**
     * Rewrites recognized links to the ixritra: form and returns any other input unchanged, null
     * included.
     */
    public static Uri preprocessUri(Uri uri) {
        if(uri == null) {
            return uri;
        }

        String scheme = uri.getScheme();
        // A scheme-less string starting with 40 hex digits, such as that id followed by "#1",
        // becomes ixritra:?content_id= with those 40 digits.
        if(TextUtils.isEmpty(scheme)) {
            String contentId = parseRawContentId(uri.toString());
            if (contentId != null) {
                uri = Uri.parse("ixritra:?content_id=" + contentId);
            }
        }
        else if(TextUtils.equals(scheme, "http")) {
            String u = parseIxriTraHttpApiUrl(uri);
            if(u == null) {
                String infohash = parseIxriTraPlaybackUrl(uri);
                if (infohash != null) {
                    u = "ixritra:?infohash=" + infohash;
                }
            }

            // When neither parser matched, u stays null and the original uri is returned.
            if (u != null) {
                Uri newUri = Uri.parse(u);
                Logger.vv(TAG, "preprocessUri: update uri: " + uri + " -> " + newUri);
                uri = newUri;
            }
        }

        return uri;
    }

    public static String parseIxriTraHttpApiUrl(Uri uri) {
        if(uri == null) {
            return null;
        }
        return parseIxriTraHttpApiUrl(uri.toString());
    }

    public static String parseIxriTraHttpApiUrl(String url) {
        if(url == null) {
            Log.v(TAG, "parseIxriTraHttpApiUrl: null url");
            return null;
        }

        // find matches the path anywhere in the string, so the host, port and any prefix before
        // /ace or /hls do not matter.
        Pattern matchPattern = Pattern.compile("/(?:ace|hls)/(?:getstream|manifest\\.m3u8)");
        Matcher matchResult = matchPattern.matcher(url);

        if (!matchResult.find()) {
            Logger.vv(TAG, "parseIxriTraHttpApiUrl: no match: url=" + url);
            return null;
        }

        Logger.vv(TAG, "parseIxriTraHttpApiUrl: got match: url=" + url);

        Map<String, String> params;
        String key;
        String result = null;

        try {
            params = MiscUtils.getQueryParameters(url);
        }
        catch (Exception e) {
            Logger.e(TAG, "failed to parse url: " + url, e);
            return null;
        }

        // Each recognized key overwrites result, so when several are present the one visited last
        // wins; id and content_id both map to content_id. For example, ...?id=abc gives
        // "ixritra:?content_id=abc".
        for (Map.Entry<String, String> entry : params.entrySet()) {
            key = entry.getKey();
            switch (key) {
                case "content_id":
                case "id": {
                    // Uri.encode escapes reserved characters so the value survives as a single
                    // parameter of the new query.
                    result = "ixritra:?content_id=" + Uri.encode(entry.getValue());
                    break;
                }
                case "infohash": {
                    result = "ixritra:?infohash=" + Uri.encode(entry.getValue());
                    break;
                }
                case "url": {
                    result = "ixritra:?url=" + Uri.encode(entry.getValue());
                    break;
                }
                case "magnet": {
                    result = "ixritra:?magnet=" + Uri.encode(entry.getValue());
                    break;
                }
            }
        }

        if(result == null) {
            Logger.e(TAG, "Failed to detect url: " + url);
        }

        return result;
    }

    // http://127.0.0.1:8080/ace/r/15fc008dcbd4b914049a2aa65fe0576f5d21a6e5/26d0a98c8d95b4931f5c72f31fcb84233a4434b2
    // http://127.0.0.1:8080/content/928dedfb1b0a98892365b31d0ff3f8a055e7d8f1/8.0
    // http://localhost:6878/hls/r/9b84d8915edee9b6d6836ae3e812dadf0e1fe9cc/a926eab9acd8fd06f5979720e5c2b21890a9b622
    public static String parseIxriTraPlaybackUrl(Uri uri) {
        if(uri == null) {
            return null;
        }

        return parseIxriTraPlaybackUrl(uri.toString());
    }
    // http://localhost:6878/hls/r/9b84d8915edee9b6d6836ae3e812dadf0e1fe9cc/a926eab9acd8fd06f5979720e5c2b21890a9b622
    public static String parseIxriTraPlaybackUrl(String url) {
        if(url == null) {
            Log.v(TAG, "parseIxriTraPlaybackUrl: null url");
            return null;
        }

        // Only lowercase hex is accepted and no length is enforced, unlike the 40-character,
        // case-insensitive check in parseRawContentId.
        Pattern[] regex = new Pattern[] {
                // 1-st group: infohash
                Pattern.compile("/(?:ace|hls)/[rm]/([0-9a-f]+)/[0-9a-f]+"),
                Pattern.compile("/content/([0-9a-f]+)/\\d+\\.\\d+")
        };

        Matcher result;
        // Patterns are tried in order, and the first hit returns its first hex segment.
        for(Pattern pattern: regex) {
            result = pattern.matcher(url);
            if (result.find()) {
                String infohash = result.group(1);
                Logger.vv(TAG, "parseIxriTraPlaybackUrl: got match: url=" + url + " hash=" + infohash);
                return infohash;
            }
        }

        Logger.vv(TAG, "parseIxriTraPlaybackUrl: no match: url=" + url);
        return null;
    }

    public static String parseRawContentId(String text) {
        if(text != null) {
            // body example: fc1b2e79c79f42a3b6babc9b015ddccff9beb167#1
            Pattern pattern = Pattern.compile("^([0-9a-f]{40})", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(text);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return null;
    }

    // extract "http://..." from "ixritra:?url=http%3A%2F%2F..."
    public static String extractUrl(String videoUrl) {
        // Anything not starting with ixritra:, null included, is returned unchanged.
        if(videoUrl != null && videoUrl.startsWith("ixritra:")) {
            // substring(10) drops the 10-character "ixritra:" prefix. The dummy host makes the
            // URI hierarchical, since Android's getQueryParameter throws on opaque URIs such as
            // "ixritra:?url=...". Returns null when there is no url parameter.
            Uri uri = Uri.parse("ixritra://dummyhost/" + videoUrl.substring(10));
            return uri.getQueryParameter("url");
        }
        else {
            return videoUrl;
        }
    }

    public static boolean isIxriTraLink(String link) {
        // Null and empty strings are both rejected.
        if(TextUtils.isEmpty(link)) {
            return false;
        }

        if(link.startsWith("ixritra:")) {
            return true;
        }

        // Same pattern as parseIxriTraHttpApiUrl; the /r/ and /content/ playback forms return
        // false here.
        Pattern matchPattern = Pattern.compile("/(?:ace|hls)/(?:getstream|manifest\\.m3u8)");
        Matcher matchResult = matchPattern.matcher(link);

        if (matchResult.find()) {
            return true;
        }

        return false;
    }
}
