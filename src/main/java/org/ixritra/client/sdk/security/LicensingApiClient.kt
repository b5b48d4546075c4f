/*
 * Sends the three licensing calls (key attestation, attestation with a pi token, and license
 * refresh) to the licensing server, trying mirror URLs in turn. Each call builds its request
 * model, then passes a lambda to executeWithRetry. That function lets MirrorFailover choose a base
 * URL and builds a fresh Retrofit API for it. refreshLicense also signs its request: the JSON
 * payload is hashed into a canonical string by makeSignaturePayload, signed with the caller's key
 * pair, and wrapped in an envelope with the nonce, timestamp and public key hash.
 */
package org.ixritra.client.sdk.security

import java.security.KeyPair

import kotlin.text.Charsets

import org.ixritra.client.network.IxriTraHttpClient
import org.ixritra.client.network.mirrors.MirrorConfig
import org.ixritra.client.network.mirrors.MirrorFailover
import org.ixritra.client.sdk.IxriTraClient
import org.ixritra.client.sdk.security.models.AttestPiRequest
import org.ixritra.client.sdk.security.models.AttestationRequest
import org.ixritra.client.sdk.security.models.AttestationResponse
import org.ixritra.client.sdk.security.models.RefreshLicenseRequestPayload
import org.ixritra.client.sdk.security.models.RefreshLicenseResponse
import org.ixritra.client.sdk.security.models.RequestEnvelope
import org.ixritra.resolver.Resolver

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Client for communicating with the licensing server.
 * Builds a Retrofit instance per mirror URL on the SDK's shared HTTP client.
 */
object LicensingApiClient {

    // ========================================================================
    // Constants
    // ========================================================================

    private const val LICENSE_TYPE_PLAYER = "player"

    /**
     * Mirrors come from two fixed defaults plus the Resolver's licensing endpoints. The dynamic
     * list is passed as a lambda, so the endpoints are read when MirrorFailover invokes it, not
     * when this object is created.
     */
    private val mirrorConfig = MirrorConfig(
        domain = "licensing",
        storageKey = "licensing_api_last_good_url",
        defaultMirrors = listOf(
            "https://licd.ixritra.net/",
            "https://licd.ixritra.media/",
        ),
        getDynamicMirrors = {
            Resolver.getInstance(IxriTraClient.context()).getLicensingEndpoints()
        },
    )

    // ========================================================================
    // Retrofit
    // ========================================================================

    fun createRetrofit(baseUrl: String): Retrofit {
        // A new Retrofit is built for every attempt, but all of them share the SDK's one HTTP
        // client and Gson instance. Retrofit rejects base URLs without a trailing slash, which is
        // why the default mirrors end in '/'.
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(IxriTraHttpClient.getShared())
            .addConverterFactory(GsonConverterFactory.create(GsonProvider.gson))
            .build()
    }

    // ========================================================================
    // API Calls
    // ========================================================================

    // Runs the call against the licensing mirrors, failing over to the next one on error.
    private suspend fun <T> executeWithRetry(block: suspend (LicensingApi) -> T): T {
        // The block may run once per mirror tried, so it must not hold state that a failed attempt
        // would leave half-changed.
        return MirrorFailover.execute(IxriTraClient.context(), mirrorConfig) { baseUrl ->
            val api = createRetrofit(baseUrl).create(LicensingApi::class.java)
            block(api)
        }
    }

    internal suspend fun attestKey(
        nonce: String,
        attestationCertChain: List<ByteArray>,
        publicKey: ByteArray,
        keyAlias: String,
        deviceId: String
    ): AttestationResponse {
        // Each certificate in the chain is Base64-encoded separately and keeps its position in the
        // list.
        val request = AttestationRequest(
            nonce = nonce,
            timestamp = TimeProvider.getTimestamp(),
            attestationCertChain = attestationCertChain.map { SecurityUtils.bytesToBase64(it) },
            publicKey = SecurityUtils.bytesToBase64(publicKey),
            keyAlias = keyAlias,
            deviceId = deviceId,
            deviceInfo = SecurityUtils.getDeviceInfo(),
            appInfo = SecurityUtils.getAppInfo()
        )

        // The request is built once outside the retry block, so every mirror attempt sends the
        // same nonce and timestamp.
        return executeWithRetry { api ->
            api.attestKey(request)
        }
    }

    internal suspend fun attestKeyWithPi(
        nonce: String,
        publicKey: ByteArray,
        keyAlias: String,
        deviceId: String,
        piToken: String
    ): AttestationResponse {
        // Carries the same fields as attestKey except the certificate chain, which the pi token
        // replaces.
        val request = AttestPiRequest(
            nonce = nonce,
            timestamp = TimeProvider.getTimestamp(),
            publicKey = SecurityUtils.bytesToBase64(publicKey),
            keyAlias = keyAlias,
            deviceId = deviceId,
            piToken = piToken,
            deviceInfo = SecurityUtils.getDeviceInfo(),
            appInfo = SecurityUtils.getAppInfo()
        )

        return executeWithRetry { api ->
            api.attestKeyWithPi(request)
        }
    }

    internal suspend fun refreshLicense(
        deviceId: String,
        keyPair: KeyPair,
        currentLicenseJwt: String?
    ): RefreshLicenseResponse {
        // The nonce and timestamp are made once and used in both the signed string and the
        // envelope. They must match, or the signature will not cover what is sent.
        val nonce = SecurityUtils.createNonce()
        val timestamp = System.currentTimeMillis()

        val payloadObj = RefreshLicenseRequestPayload(
            licenseType = LICENSE_TYPE_PLAYER,
            deviceId = deviceId,
            license = currentLicenseJwt
        )
        // This exact JSON string is both hashed for the signature and sent as the payload.
        // Serializing it twice could change field order or spacing and break the match.
        val payload = GsonProvider.gson.toJson(payloadObj)

        // keyId is the SHA-256 of the public key's encoded bytes, so the receiver can tell which
        // key signed.
        val publicKeyHash = SecurityUtils.sha256(keyPair.public.encoded)

        val signPayload = makeSignaturePayload(
            httpMethod = "POST",
            path = "/refresh",
            payload = payload,
            nonce = nonce,
            timestamp = timestamp
        )
        val signature = SecurityUtils.bytesToBase64(
            SecurityUtils.signWithKeyPair(keyPair, signPayload)
        )

        val request = RequestEnvelope(
            timestamp = timestamp,
            nonce = nonce,
            payload = payload,
            keyId = publicKeyHash,
            signature = signature
        )

        // The signed envelope is resent unchanged to each mirror tried.
        return executeWithRetry { api ->
            api.refreshLicense(request)
        }
    }

    // ========================================================================
    // Signature
    // ========================================================================

    private fun makeSignaturePayload(
        httpMethod: String,
        path: String,
        payload: String,
        nonce: String,
        timestamp: Long
    ): ByteArray {
        val payloadHash = SecurityUtils.sha256(payload.toByteArray(Charsets.UTF_8))
        // Fields are joined by newlines in a fixed order, for example "POST\n/refresh\n<payload
        // hash>\n<nonce>\n1700". Uppercasing the method means "post" and "POST" sign the same
        // bytes.
        val stringToSign =
            "${httpMethod.uppercase()}\n$path\n$payloadHash\n$nonce\n$timestamp"
        return stringToSign.toByteArray(Charsets.UTF_8)
    }
}
