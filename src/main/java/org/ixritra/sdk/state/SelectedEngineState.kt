/*
 * Immutable snapshot pairing two boolean flags with a remote engine state that may be null; being
 * a data class gives it value equality.
 */
package org.ixritra.sdk.state

data class SelectedEngineState(
    val hasLocal: Boolean,
    val useRemote: Boolean,
    val remoteState: RemoteEngineState?,
)
