/*
 * Carries one Int clientSessionId as its only result field.
 */
package org.ixritra.sdk.model

data class InitEngineSessionResult(
    val clientSessionId: Int,
)
