package org.ixritra.client.sdk.security.models

/**
 * Response from attestation
 */
data class AttestationResponse(
    val success: Boolean,
    val error: String?,
    val ttlSeconds: Long? = null,
    val retryIn: Long? = null,
    val keyId: String? = null
)
