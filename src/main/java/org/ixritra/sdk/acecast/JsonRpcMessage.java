package org.ixritra.sdk.acecast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON-RPC message from an Ace Cast peer.
 */
public class JsonRpcMessage extends JSONObject {
    public JsonRpcMessage(String json) throws JSONException {
        super(json);
    }
}
