package org.ixritra.client.sdk.security.models

/**
 * Application information
 */
data class AppInfo(
    val packageName: String,
    val versionCode: Long?,
    val versionName: String?,
    val debuggable: Boolean
)
