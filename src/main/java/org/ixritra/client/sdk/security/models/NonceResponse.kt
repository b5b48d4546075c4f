package org.ixritra.client.sdk.security.models

/**
 * Nonce response
 */
data class NonceResponse(
    val nonce: String,
    val expiresIn: Int
)
