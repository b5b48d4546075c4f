/*
 * Holds host, port and token, and converts to and from JSON through one shared Gson instance held
 * in the companion object.
 */
package org.ixritra.sdk.state

import com.google.gson.Gson

data class RemoteEngineState (
    val host: String,
    val port: Int,
    val token: String,
) {
    companion object {
        val gson = Gson()

        fun fromJson(json: String): RemoteEngineState {
            return gson.fromJson(json, RemoteEngineState::class.java)
        }
    }

    fun toJson(): String {
        return gson.toJson(this)
    }
}
