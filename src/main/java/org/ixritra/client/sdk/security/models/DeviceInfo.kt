package org.ixritra.client.sdk.security.models

/**
 * Device information
 */
data class DeviceInfo(
    val sdk: Int,
    val manufacturer: String,
    val model: String,
    val rooted: Boolean,
    val emulator: Boolean
)
