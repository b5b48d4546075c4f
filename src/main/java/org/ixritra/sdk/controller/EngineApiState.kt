/*
 * Holds engine API running state and nullable connection details; only apiAccessToken can be
 * reassigned.
 */
package org.ixritra.sdk.controller

data class EngineApiState(
    val running: Boolean,
    val host: String?,
    val port: Int?,
    val accessToken: String?,
    var apiAccessToken: String?,
)
