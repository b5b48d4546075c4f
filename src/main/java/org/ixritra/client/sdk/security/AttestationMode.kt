package org.ixritra.client.sdk.security

/**
 * How this device's key was attested: by the hardware keystore (HW), through Play Integrity (PI),
 * not at all yet (NONE), or not possible here (UNSUPPORTED).
 */
enum class AttestationMode {
    NONE, HW, PI, UNSUPPORTED
}
