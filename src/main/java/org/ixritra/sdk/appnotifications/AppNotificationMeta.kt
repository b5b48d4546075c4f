/*
 * Wraps an AppNotification with its dismissal time and count, both mutable and zero by default.
 */
package org.ixritra.sdk.appnotifications

data class AppNotificationMeta(
    var notification: AppNotification,
    var dismissedAt: Long = 0L,
    var dismissedCount: Int = 0,
)
