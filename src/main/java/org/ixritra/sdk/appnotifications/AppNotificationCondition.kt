/*
 * Pairs a condition type string with an optional value string.
 */
package org.ixritra.sdk.appnotifications

data class AppNotificationCondition(
    val type: String,
    val value: String?
)
