/*
 * Holds optional lists of strings for impression and click events.
 */
package org.ixritra.sdk.appnotifications

data class AppNotificationEvents(
    val impression: List<String>?,
    val click: List<String>?,
)
