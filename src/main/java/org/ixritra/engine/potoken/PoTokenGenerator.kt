package org.ixritra.engine.potoken

import android.content.Context

/**
 * Once isExpired returns true, generatePoToken no longer works, so a new generator is needed from
 * a Factory.
 */
interface PoTokenGenerator {
    /**
     * Converts [identifier] into its corresponding poToken.
     */
    fun generatePoToken(identifier: String): String

    /**
     * Whether the [PoTokenGenerator] session has been expired and [generatePoToken] no longer
     * works.
     */
    fun isExpired(): Boolean

    /**
     * Generator is expired after this time.
     */
    fun getExpirationMs(): Long

    /**
     * Closes the current [PoTokenGenerator].
     */
    fun close()

    interface Factory {
        // Each call gets a Context, so a generator can be built against the current Android
        // context.
        fun newPoTokenGenerator(context: Context): PoTokenGenerator
    }
}
