/*
 * Describes one app notification with its title, priority and optional conditions, action and
 * events; the conditions map groups condition lists under string keys, and requiresPremium
 * defaults to false when built from Kotlin.
 */
package org.ixritra.sdk.appnotifications

data class AppNotification(
    val id: String,
    val type: String,
    val title: String,
    val titleSuffix: String?,
    val description: String?,
    val icon: String?,
    val priority: Int,
    val packageId: String?,
    val showToPremiumUsers: Boolean?,
    val conditions: Map<String, List<AppNotificationCondition>>?,
    val action: AppNotificationAction?,
    val events: AppNotificationEvents?,
    val requiresPremium: Boolean = false
)
