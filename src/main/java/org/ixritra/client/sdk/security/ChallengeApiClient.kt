/*
 * Fetches the nonce an attestation carries by posting the scope, device id and key alias to the
 * challenge server's nonce call. No server is built in, so addresses come from the resolver at run
 * time or from a non-empty challenge_server_url preference. MirrorFailover tries them in order and
 * remembers the one that answered.
 */
package org.ixritra.client.sdk.security

import org.ixritra.client.network.mirrors.MirrorConfig
import org.ixritra.client.network.mirrors.MirrorFailover
import org.ixritra.client.sdk.IxriTraClient
import org.ixritra.client.sdk.security.models.NonceRequest
import org.ixritra.client.sdk.security.models.NonceResponse
import org.ixritra.resolver.Resolver
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Asks the challenge server, on the mirrors that the resolver's configuration names, for the
 * nonce that an attestation must carry.
 */
internal object ChallengeApiClient {
    private interface ChallengeApi {
        @POST("nonce")
        suspend fun getNonce(@Body request: NonceRequest): NonceResponse
    }

    /**
     * With an empty default list, a resolver that throws or returns nothing leaves no candidates,
     * and execute throws its no-mirrors IOException.
     */
    private val mirrorConfig = MirrorConfig(
        domain = "challenge",
        storageKey = "challenge_api_last_good_url",
        defaultMirrors = emptyList(),
        getDynamicMirrors = {
            Resolver.getInstance(IxriTraClient.context()).getChallengeEndpoints()
        },
    )

    /**
     * A Retrofit is built on each attempt, so every mirror is called against its own base URL.
     */
    suspend fun getNonce(scope: String, deviceId: String, keyAlias: String): NonceResponse =
        MirrorFailover.execute(IxriTraClient.context(), mirrorConfig) { baseUrl ->
            LicensingApiClient.createRetrofit(baseUrl).create(ChallengeApi::class.java)
                .getNonce(NonceRequest(scope = scope, deviceId = deviceId, keyAlias = keyAlias))
        }
}
