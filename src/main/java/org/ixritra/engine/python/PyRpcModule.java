package org.ixritra.engine.python;

import android.content.Intent;

import org.json.JSONObject;

import java.util.Iterator;

import org.ixritra.engine.IxriTraEngineBaseApplication;
import org.ixritra.sdk.utils.Logger;

/**
 * Calls that the engine makes into the app.
 */
public class PyRpcModule {
    private static final String TAG = "AS/PyRpc";
    private static final PyRpcModule sInstance = new PyRpcModule();

    public static PyRpcModule getInstance() {
        return sInstance;
    }

    /**
     * Starts one of the app's activities. The JSON names its intent flags, its string extras and
     * the page it opens (target_url, handed on as JSON).
     */
    public void startInternalActivity(String className, String paramsJson) {
        try {
            JSONObject params = new JSONObject(paramsJson);
            Intent intent = new Intent().setClassName(IxriTraEngineBaseApplication.context(), className);
            intent.addFlags(params.optInt("flags"));
            JSONObject extras = params.optJSONObject("extras");
            if(extras != null) {
                for(Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    intent.putExtra(key, extras.getString(key));
                }
            }
            JSONObject targetUrl = params.optJSONObject("target_url");
            if(targetUrl != null) {
                intent.putExtra("target_url", targetUrl.toString());
            }
            IxriTraEngineBaseApplication.context().startActivity(intent);
        }
        catch(Exception e) {
            Logger.e(TAG, "startInternalActivity: " + className + ": " + e.getMessage());
        }
    }
}
