package org.ixritra.engine.ads;

/**
 * The host of an ad page, as its bridge (JsObject) drives it.
 */
public interface AdsActivityInterface {
    void closeAds(int resultCode);

    void showAds();
}
