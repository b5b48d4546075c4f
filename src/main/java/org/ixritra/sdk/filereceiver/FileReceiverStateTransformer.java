/*
 * Builds FileReceiverState objects from JSON, either from a whole-state JSON string or from the
 * transfers array of a JSON-RPC response, using one shared Gson instance.
 */
package org.ixritra.sdk.filereceiver;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.ixritra.sdk.acecast.JsonRpcMessage;
import org.ixritra.sdk.utils.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileReceiverStateTransformer {
    private static final String TAG = "AS/T/FRS";

    private static final Gson gson = new Gson();

    public static FileReceiverState fromJson(String json) {
        return gson.fromJson(json, FileReceiverState.class);
    }

    public static FileReceiverState fromJsonRpcMessage(JsonRpcMessage response) {
        try {
            JSONArray transfersJson = response.getJSONArray("transfers");
            List<TransferState> transfers = new ArrayList<>(transfersJson.length());

            for(int i = 0; i < transfersJson.length(); i++) {
                JSONObject transferJson = transfersJson.getJSONObject(i);
                // Each element is turned back into a string and bound by Gson, so @SerializedName
                // keys such as created_at map to their fields.
                transfers.add(gson.fromJson(transferJson.toString(), TransferState.class));
            }

            return new FileReceiverState(transfers);
        }
        catch (JSONException e) {
            Logger.e(TAG, "fromJsonRpcMessage: error", e);
            // Any JSONException discards entries already parsed and yields an empty state; Gson
            // binding errors are not caught here.
            return FileReceiverState.empty();
        }
    }
}
