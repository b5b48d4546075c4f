/*
 * Names a package by id; requiresPremium is false unless set.
 */
package org.ixritra.sdk.appnotifications

data class AppNotificationSpecificPlayer(
    val packageId: String,
    val requiresPremium: Boolean = false,
)
