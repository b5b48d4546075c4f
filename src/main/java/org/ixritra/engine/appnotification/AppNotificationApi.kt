/*
 * Declares a Retrofit call that fetches app notifications for a user and app. It sends app
 * version, device capability flags and premium status as query parameters.
 */
package org.ixritra.engine.appnotification

import org.ixritra.sdk.appnotifications.AppNotificationResponse

import retrofit2.http.GET
import retrofit2.http.Query

interface AppNotificationApi {
    @GET("/api/v1/app-notifications")
    suspend fun getAppNotifications(
        @Query("userId") userId: String,
        @Query("appId") appId: String,
        @Query("appVersion") appVersion: String,
        @Query("isTv") isTv: Boolean,
        @Query("hasBrowser") hasBrowser: Boolean,
        @Query("hasMarketApp") hasMarketApp: Boolean,
        @Query("hasPremium") hasPremium: Boolean,
        @Query("locale") locale: String? = null,
        @Query("type") type: String? = null
    ): AppNotificationResponse
}
