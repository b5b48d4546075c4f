/*
 * Wraps a list of BoundDevice records under one devices property.
 */
package org.ixritra.sdk.controller.api.response

data class ListBoundDevicesResponse(
    val devices: List<BoundDevice>
)
