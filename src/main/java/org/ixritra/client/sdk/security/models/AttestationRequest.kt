package org.ixritra.client.sdk.security.models

/**
 * Request to attest device
 */
data class AttestationRequest(
    val nonce: String,
    val timestamp: Long,
    val attestationCertChain: List<String>,
    val publicKey: String,
    val keyAlias: String,
    val deviceId: String,
    val deviceInfo: DeviceInfo,
    val appInfo: AppInfo
)
