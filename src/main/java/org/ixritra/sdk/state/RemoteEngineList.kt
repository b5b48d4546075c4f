/*
 * Wraps a list of RemoteEngineState values in a single object.
 */
package org.ixritra.sdk.state

data class RemoteEngineList(val list: List<RemoteEngineState>)
