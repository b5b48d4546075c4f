/*
 * Holds optional action, category, data and data type strings for an intent.
 */
package org.ixritra.sdk.appnotifications

data class AppNotificationIntent(
    val action: String?,
    val category: String?,
    val data: String?,
    val dataType: String?
)
