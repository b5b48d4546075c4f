package org.ixritra.client.sdk.security.models

/**
 * Request to attest a PI token and submit the public key
 */
data class AttestPiRequest(
    val nonce: String,
    val timestamp: Long,
    val publicKey: String,
    val keyAlias: String,
    val deviceId: String,
    val piToken: String,
    val deviceInfo: DeviceInfo,
    val appInfo: AppInfo
)
