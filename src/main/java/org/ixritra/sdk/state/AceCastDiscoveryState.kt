/*
 * Holds a stored size and a reassignable device list; size is not computed from devices.
 */
package org.ixritra.sdk.state

data class AceCastDiscoveryState (
    val size: Int,
    var devices: List<AceCastDeviceState>,
)
