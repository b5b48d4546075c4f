/*
 * Carries only a Boolean success flag and holds no other detail.
 */
package org.ixritra.sdk.controller.api.response

data class UnbindDeviceResponse(
    val success: Boolean
)
