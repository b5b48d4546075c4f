package org.ixritra.sdk.ads;

import org.ixritra.sdk.utils.Logger;

/**
 * Keeps the ads settings that the app config sends. No ads SDK is part of this build, so start()
 * only records that ads may now be requested; no ad is ever loaded or shown.
 */
public class AdManager {
    private static final String TAG = "AS/AdManager";

    private boolean mAdsConsentEnabled;
    private boolean mInterstitialEnabled;
    private boolean mAllowInterstitialOnPreroll;
    private boolean mRewardedAdsEnabled;
    private boolean mStarted;

    public void start() {
        Logger.v(TAG, "start: consent=" + mAdsConsentEnabled + " interstitial=" + mInterstitialEnabled
                + " preroll=" + mAllowInterstitialOnPreroll + " rewarded=" + mRewardedAdsEnabled);
        mStarted = true;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public void setAdsConsentEnabled(boolean enabled) {
        mAdsConsentEnabled = enabled;
    }

    public void setInterstitialEnabled(boolean enabled) {
        mInterstitialEnabled = enabled;
    }

    public void setAllowInterstitialOnPreroll(boolean allow) {
        mAllowInterstitialOnPreroll = allow;
    }

    public void setRewardedAdsEnabled(boolean enabled) {
        mRewardedAdsEnabled = enabled;
    }
}
