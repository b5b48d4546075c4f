package org.ixritra.engine.python

/**
 * Snapshot of the host app and device.
 */
data class AppInfo(
    val packageName: String,
    val versionCode: Int,
    val versionName: String,
    val arch: String,
    val locale: String,
    val isAndroidTv: Boolean,
    val hasBrowser: Boolean,
    val hasWebView: Boolean,
    val sdk: Int,
    val manufacturer: String,
    val model: String,
    val deviceId: String,
    val license: String?,
    val attestationMode: String?,
    val playIntegritySupported: Boolean,
    val lastError: String?,
)
