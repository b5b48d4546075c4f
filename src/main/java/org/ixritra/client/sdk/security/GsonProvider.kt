package org.ixritra.client.sdk.security

import com.google.gson.Gson

/**
 * The one Gson that the licensing requests and the stored attestations are written with.
 */
internal object GsonProvider {
    val gson: Gson = Gson()
}
