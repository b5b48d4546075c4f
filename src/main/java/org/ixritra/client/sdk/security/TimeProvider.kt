package org.ixritra.client.sdk.security

/**
 * The time that requests are stamped with, in epoch milliseconds.
 */
internal object TimeProvider {
    fun getTimestamp(): Long = System.currentTimeMillis()
}
