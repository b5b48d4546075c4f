/*
 * Holds ad feature flags that Gson fills in from one-letter JSON keys.
 */
package org.ixritra.engine.appconfig

import com.google.gson.annotations.SerializedName

/**
 * Gson matches each flag by its key, not its position, so "e" before "d" is harmless.
 */
data class AppConfig(
    @SerializedName("b") val adsConsentEnabled: Boolean,
    @SerializedName("c") val rewardedAdsEnabled: Boolean,
    @SerializedName("e") val allowInterstitialOnPreroll: Boolean,
    @SerializedName("d") val interstitialEnabled: Boolean,
)
