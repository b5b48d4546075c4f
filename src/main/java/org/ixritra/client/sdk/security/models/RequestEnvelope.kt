package org.ixritra.client.sdk.security.models

/**
 * Request envelope structure (signed)
 */
data class RequestEnvelope(
    val timestamp: Long,
    val nonce: String,
    val payload: String,
    val keyId: String,
    val signature: String
)
