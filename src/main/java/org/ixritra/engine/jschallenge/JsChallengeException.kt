/*
 * Unchecked exception for failed challenge-script evaluation, optionally wrapping the underlying
 * cause.
 */
package org.ixritra.engine.jschallenge

class JsChallengeException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
