/*
 * Obtains a Play Integrity token for a caller-supplied nonce and exposes the result as a
 * suspending call. isAvailable and requestToken run the same manifest lookup, so isAvailable
 * predicts whether requestToken passes its configuration check. After that check, the Task's
 * failure, cancellation and empty-token outcomes are all turned into IntegrityException.
 */
package org.ixritra.client.sdk.security

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Wraps the Google Play Integrity API (classic requests).
 * Throws [IntegrityException] when the integration is not configured (no project number in manifest).
 *
 * The project number is read from the application's manifest meta-data
 * `org.ixritra.PLAY_INTEGRITY_PROJECT_NUMBER` on each call.
 */
internal object PlayIntegrityClient {

    private const val META_DATA_PROJECT_NUMBER = "org.ixritra.PLAY_INTEGRITY_PROJECT_NUMBER"
    private const val TAG = "AS/S/PI"

    class IntegrityException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)

    private fun readCloudProjectNumber(context: Context): Long? {
        return try {
            val info = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA,
            )
            // A missing meta-data bundle and a missing key both give null, the same result as an
            // unconfigured app.
            val raw = info.metaData?.get(META_DATA_PROJECT_NUMBER) ?: return null
            // An Int value is widened to Long. A String such as "123" parses to 123, while "abc"
            // gives null. Any other value type counts as not configured.
            when (raw) {
                is Long   -> raw
                is Int    -> raw.toLong()
                is String -> raw.toLongOrNull()
                else      -> null
            }
        } catch (e: Throwable) {
            // Any lookup error, such as the package not being found, is logged and reported as not
            // configured rather than thrown.
            Log.e(TAG, "readCloudProjectNumber: failed", e)
            null
        }
    }

    internal fun isAvailable(context: Context): Boolean =
        readCloudProjectNumber(context) != null

    internal suspend fun requestToken(context: Context, nonce: String): String {
        val cloudProjectNumber = readCloudProjectNumber(context)
            ?: throw IntegrityException("Play Integrity project number not configured in manifest (meta-data '$META_DATA_PROJECT_NUMBER')")

        // The application context is passed rather than the caller's context.
        val manager = IntegrityManagerFactory.create(context.applicationContext)

        val request = IntegrityTokenRequest.builder()
            .setNonce(nonce)
            .setCloudProjectNumber(cloudProjectNumber)
            .build()

        // A completed Task fires one of these three listeners, so the continuation is resumed once
        // with either the token or an exception.
        return suspendCancellableCoroutine { cont ->
            manager.requestIntegrityToken(request)
                .addOnSuccessListener { response ->
                    val token = response?.token()
                    // A null response, a null token or an empty token all count as failure rather
                    // than being returned.
                    if (!token.isNullOrEmpty()) {
                        cont.resume(token)
                    } else {
                        cont.resumeWithException(IntegrityException("empty integrity token"))
                    }
                }
                .addOnFailureListener { e ->
                    cont.resumeWithException(IntegrityException("requestIntegrityToken failed: ${e.message}", e))
                }
                .addOnCanceledListener {
                    cont.resumeWithException(IntegrityException("requestIntegrityToken canceled"))
                }
        }
    }
}
