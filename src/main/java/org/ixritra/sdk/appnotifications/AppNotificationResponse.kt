/*
 * Holds a required notification list; the player list and events may be null.
 */
package org.ixritra.sdk.appnotifications

data class AppNotificationResponse(
    val notifications: List<AppNotification>,
    val specificPlayers: List<AppNotificationSpecificPlayer>?,
    val events: AppNotificationEvents?,
)
