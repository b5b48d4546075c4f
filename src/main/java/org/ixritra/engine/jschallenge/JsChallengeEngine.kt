package org.ixritra.engine.jschallenge

import java.security.NoSuchAlgorithmException

/**
 * Generic JS evaluator used to run challenge scripts.
 */
interface JsChallengeEngine {
    /** Engine kind, for diagnostics. */
    val kind: String

    fun isAvailable(): Boolean

    /**
     * Installs [script] as a persistent base and returns its hash, to be passed
     * to later [evalWithBase] calls.
     */
    @Throws(JsChallengeException::class, InterruptedException::class, NoSuchAlgorithmException::class)
    fun loadBase(script: String, timeoutMs: Long = DEFAULT_EVAL_TIMEOUT_MS): String

    /**
     * Returns the hash of the most recently loaded base, or null if none is loaded.
     */
    fun loadedBaseHash(): String?

    /**
     * Runs [epilogue] against the loaded base, whose hash is expected to match [expectedHash].
     */
    @Throws(JsChallengeException::class, InterruptedException::class)
    fun evalWithBase(epilogue: String, expectedHash: String, timeoutMs: Long = DEFAULT_EVAL_TIMEOUT_MS): String

    /** Returns the string returned by the script (or throws [JsChallengeException] on failure). */
    @Throws(JsChallengeException::class, InterruptedException::class)
    fun eval(script: String, timeoutMs: Long = DEFAULT_EVAL_TIMEOUT_MS): String

    fun close()

    companion object {
        // Sixty seconds. This is the default timeout for loadBase, evalWithBase and eval.
        const val DEFAULT_EVAL_TIMEOUT_MS = 60_000L
    }
}
