package org.ixritra.client.sdk.security.models

/**
 * Request for a nonce
 */
data class NonceRequest(
    val scope: String,
    val deviceId: String,
    val keyAlias: String
)
