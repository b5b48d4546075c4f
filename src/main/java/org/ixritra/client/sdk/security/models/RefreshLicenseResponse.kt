package org.ixritra.client.sdk.security.models

/**
 * Refresh license response structure
 */
data class RefreshLicenseResponse(
    val success: Boolean,
    val licenseJwt: String?,
    val error: String?,
    val ttlSeconds: Long? = null,
    val errorCode: String? = null
)
