package org.ixritra.engine.player;

/**
 * What a player asks of the ads SDK: ad requests, their managers and the view that shows them.
 */
public interface ImaSdkDelegateInterface {
    void requestAds(int requestId, String adTagUrl, float timeoutSeconds);

    void imaSdkAdsManagerInit(int id);

    void imaSdkAdsManagerStart(int id);

    void imaSdkAdsManagerPause(int id);

    void imaSdkAdsManagerResume(int id);

    void imaSdkAdsContainerShow(boolean animate);

    void imaSdkAdsContainerHide(boolean animate);

    void removeAdsManager(int id, boolean clearNeeded);

    void removeAllAdsManagers();

    void destroy();
}
