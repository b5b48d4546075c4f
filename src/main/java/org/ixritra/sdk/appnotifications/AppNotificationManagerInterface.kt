/*
 * Requires implementers to expose a read-only list of AppNotificationSpecificPlayer entries.
 */
package org.ixritra.sdk.appnotifications

interface AppNotificationManagerInterface {
    val specificPlayers: List<AppNotificationSpecificPlayer>
}
