/*
 * Describes a notification action by its type, with an optional package, URLs, fallback URLs and
 * intent.
 */
package org.ixritra.sdk.appnotifications

data class AppNotificationAction(
    val type: String,
    val packageId: String?,
    val fallbackExternalUrl: String?,
    val fallbackInternalUrl: String?,
    val url: String?,
    val intent: AppNotificationIntent?
)
