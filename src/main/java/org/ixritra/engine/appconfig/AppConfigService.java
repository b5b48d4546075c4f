/*
 * Pulls the app configuration and copies its ad flags into the AdManager. update reports the
 * outcome as a boolean instead of throwing: true when a config was applied or the server answered
 * 204, false on any failure.
 */
package org.ixritra.engine.appconfig;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.ads.AdManager;
import org.ixritra.sdk.utils.Logger;

import retrofit2.Response;

public class AppConfigService {
    private static final String TAG = "AS/ACS";

    /**
     * The holder class is initialized on the first getInstance call, and the JVM creates the
     * instance exactly once, even across threads.
     */
    private static class InstanceHolder {
        static AppConfigService instance = new AppConfigService();
    }

    public static AppConfigService getInstance() {
        return InstanceHolder.instance;
    }

    private AppConfigService() {
    }

    public boolean update() {
        try {
            Logger.v(TAG, "Check update");

            AppConfig appConfig = getUpdate();
            // The config is null only after a 204; the current AdManager settings are then left
            // untouched.
            if (appConfig != null) {
                AdManager adManager = IxriTra.getAdManager();
                adManager.setAdsConsentEnabled(appConfig.getAdsConsentEnabled());
                adManager.setInterstitialEnabled(appConfig.getInterstitialEnabled());
                adManager.setAllowInterstitialOnPreroll(appConfig.getAllowInterstitialOnPreroll());
                adManager.setRewardedAdsEnabled(appConfig.getRewardedAdsEnabled());
            }
            return true;
        }
        catch (Exception e) {
            // Any failure, network or empty body, yields false, which AppConfigWorker turns into a
            // retry.
            Logger.e(TAG, "update: request failed", e);
            return false;
        }
    }

    private AppConfig getUpdate() throws Exception {
        Response<AppConfig> response = AppConfigApi.execute(
                api -> api.getAppConfig());

        // 204 is checked before reading the body because it carries none. Any other success with a
        // null body is treated as an error.
        if (response.code() == 204) {
            Logger.v(TAG, "check-updates: 204 response");
            return null;
        }

        AppConfig appConfig = response.body();

        if (appConfig == null) {
            throw new Exception("update: null response");
        }

        return appConfig;
    }

}
