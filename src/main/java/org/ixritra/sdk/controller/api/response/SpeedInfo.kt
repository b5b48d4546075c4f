/*
 * Pairs two Int values, downspeed and upspeed, with no units recorded.
 */
package org.ixritra.sdk.controller.api.response

data class SpeedInfo(
    val downspeed: Int,
    val upspeed: Int,
)
