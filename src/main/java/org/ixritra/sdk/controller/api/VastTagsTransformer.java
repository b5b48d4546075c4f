/*
 * Converts arrays of VastTag to and from JSON text using Gson. A null input passes straight
 * through as null in both directions, so callers can store "no tags" without special handling.
 */
package org.ixritra.sdk.controller.api;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.ixritra.sdk.controller.api.response.VastTag;

public class VastTagsTransformer {

    /**
     * One Gson instance is shared by both static methods; Gson instances are thread-safe, so
     * concurrent calls may reuse it.
     */
    private static final Gson gson = new Gson();

    public static String toJson(VastTag[] value) {
        if(value == null) {
            return null;
        }

        return gson.toJson(value);
    }

    public static VastTag[] fromJson(String value) {
        if (value == null) {
            return null;
        }

        // The anonymous TypeToken subclass captures the array type VastTag[], so Gson builds a
        // typed array rather than a generic structure.
        return gson.fromJson(
            value,
            new TypeToken<VastTag[]>() {}.getType()
        );
    }
}
