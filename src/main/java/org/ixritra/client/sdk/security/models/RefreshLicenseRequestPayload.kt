package org.ixritra.client.sdk.security.models

/**
 * Refresh license request payload structure.
 */
data class RefreshLicenseRequestPayload(
    val licenseType: String,
    val deviceId: String,
    val license: String? = null
)
