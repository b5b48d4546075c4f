/*
 * Declares the licensing server's three suspending POST calls, each resolved against the base URL
 * of the Retrofit that creates it: key attestation, the attest_pi variant with its own request
 * type, and a licence refresh that takes a request envelope.
 */
package org.ixritra.client.sdk.security

import org.ixritra.client.sdk.security.models.AttestPiRequest
import org.ixritra.client.sdk.security.models.AttestationRequest
import org.ixritra.client.sdk.security.models.AttestationResponse
import org.ixritra.client.sdk.security.models.RefreshLicenseResponse
import org.ixritra.client.sdk.security.models.RequestEnvelope
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The licensing server's calls (relative to a mirror's base URL).
 */
internal interface LicensingApi {
    @POST("attest")
    suspend fun attestKey(@Body request: AttestationRequest): AttestationResponse

    @POST("attest_pi")
    suspend fun attestKeyWithPi(@Body request: AttestPiRequest): AttestationResponse

    @POST("refresh")
    suspend fun refreshLicense(@Body request: RequestEnvelope): RefreshLicenseResponse
}
