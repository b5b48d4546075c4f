package org.ixritra.engine.capacitor.plugins;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;

import org.json.JSONArray;

import java.util.List;

/**
 * Passes the player's ad calls to the web page that plays the ads, as plugin events: each names
 * the ads manager (request) id it is about.
 */
public class ContentStartPlugin extends Plugin {
    public void requestAds(int id, List<String> adTagUrls) {
        notifyListeners("requestAds", event(id).put("adTagUrls", new JSONArray(adTagUrls)));
    }

    public void initAds(int id) {
        notifyListeners("initAds", event(id));
    }

    public void startAds(int id) {
        notifyListeners("startAds", event(id));
    }

    public void removeAdsManager(int id, boolean clearNeeded) {
        notifyListeners("removeAdsManager", event(id).put("clearNeeded", clearNeeded));
    }

    public void removeAllAdsManagers() {
        notifyListeners("removeAllAdsManagers", new JSObject());
    }

    private static JSObject event(int id) {
        return new JSObject().put("id", id);
    }
}
