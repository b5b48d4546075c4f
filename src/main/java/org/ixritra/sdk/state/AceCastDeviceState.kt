/*
 * Immutable description of one device: identifier, IP address, port and name.
 */
package org.ixritra.sdk.state

data class AceCastDeviceState (
    val id: String,
    val ipAddress: String,
    val port: Int,
    val name: String,
)
