package org.ixritra.client.sdk.security

import java.security.KeyStore

/**
 * The device's Android keystore, loaded; it throws where the device has none.
 */
internal object AndroidKeyStoreProvider {
    const val PROVIDER = "AndroidKeyStore"

    fun getKeyStore(): KeyStore = KeyStore.getInstance(PROVIDER).apply { load(null) }
}
