/*
 * Gson's SerializedName annotations map the snake_case JSON keys onto camelCase Kotlin properties
 * of a bound device record.
 */
package org.ixritra.sdk.controller.api.response

import com.google.gson.annotations.SerializedName

/**
 * Only deviceId is declared non-null; the other five fields are nullable, so callers must handle
 * each one being absent.
 */
data class BoundDevice(
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("device_name") val deviceName: String?,
    @SerializedName("install_id") val installId: String?,
    @SerializedName("platform") val platform: String?,
    @SerializedName("bound_at") val boundAt: String?,
    @SerializedName("last_seen_at") val lastSeenAt: String?
)
