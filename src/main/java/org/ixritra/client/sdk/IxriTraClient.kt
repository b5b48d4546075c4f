package org.ixritra.client.sdk

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.util.UUID
import org.ixritra.client.sdk.security.AttestationManager
import org.ixritra.sdk.IxriTra

/**
 * The app's client of its own services: its context, its preferences and the ids it gives them.
 */
object IxriTraClient {
    private const val PREFS_NAME = "ixritra_client"
    private const val PREFS_KEY_DEVICE_ID = "device_id"

    /**
     * Starts the device's attestation and licence refresh, which runs for the app's life.
     */
    @JvmStatic
    fun init(context: Context) {
        AttestationManager.init(context)
    }

    @JvmStatic
    fun context(): Context = IxriTra.context()

    @JvmStatic
    fun getPrefs(): SharedPreferences = context().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * A random id made on first use and kept in the preferences.
     */
    @JvmStatic
    @Synchronized
    fun getDeviceId(): String {
        val prefs = getPrefs()
        return prefs.getString(PREFS_KEY_DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(PREFS_KEY_DEVICE_ID, it).apply() }
    }

    /**
     * The licence the licensing server last granted, or null.
     */
    @JvmStatic
    fun getLicenseToken(): String? = AttestationManager.getLicenseToken()

    /**
     * The system's Android id, which older versions gave as the device id.
     */
    @JvmStatic
    fun getLegacyDeviceId(): String =
        Settings.Secure.getString(context().contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}
