/*
 * Gson adapter that writes a Uri as its string form and reads it back with Uri.parse, so Uri
 * values pass through JSON as plain strings.
 */
package org.ixritra.sdk.utils.gson;

import android.net.Uri;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class UriTypeAdapter implements JsonSerializer<Uri>, JsonDeserializer<Uri> {
    @Override
    public Uri deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // Only primitives are parsed, and getAsString also accepts numbers and booleans; objects,
        // arrays and JSON null give null rather than an exception.
        if(json.isJsonPrimitive()) {
            return Uri.parse(json.getAsString());
        }
        else {
            return null;
        }
    }

    @Override
    public JsonElement serialize(Uri src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.toString());
    }
}
