/*
 * Fills new byte arrays of the requested length from one SecureRandom shared by every caller.
 */
package org.ixritra.client.sdk.security

import java.security.SecureRandom

internal object RandomUtils {
    private val sRng = SecureRandom()

    internal fun randomBytes(len: Int): ByteArray {
        val b = ByteArray(len)
        sRng.nextBytes(b)
        return b
    }
}
