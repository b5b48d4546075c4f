/*
 * Represents a host and port that can be parsed from a "host:port" string, and read from or
 * written to JSON through one Gson instance shared by all calls.
 */
package org.ixritra.sdk

import com.google.gson.Gson

data class RemoteAddress(
    val host: String,
    val port: Int,
) {
    companion object {
        val gson = Gson()

        @Throws(Exception::class)
        fun parse(string: String): RemoteAddress {
            // Splitting on every colon means a string like "a:b:c" gives three parts and is
            // rejected as malformed.
            val list = string.split(":")
            if(list.size != 2) {
                throw Exception("Malformed address")
            }
            if(list[0].isEmpty()) {
                throw Exception("Empty host")
            }
            if(list[1].isEmpty()) {
                throw Exception("Empty port")
            }

            // toInt throws NumberFormatException for a non-numeric port, so "host:abc" fails here.
            return RemoteAddress(list[0], list[1].toInt())
        }

        fun fromJson(json: String): RemoteAddress {
            return gson.fromJson(json, RemoteAddress::class.java)
        }
    }

    fun toJson(): String {
        return gson.toJson(this)
    }
}
