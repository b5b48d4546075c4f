@file:JvmName("PoTokenExceptionKt")

package org.ixritra.engine.potoken

/**
 * Maps a JS error message to [BadWebViewException] for syntax errors, otherwise to [PoTokenException].
 */
fun buildExceptionForJsError(error: String): Throwable =
    if (error.contains("SyntaxError")) {
        // Any message containing "SyntaxError" anywhere, not just as a prefix, lands here.
        BadWebViewException(error)
    } else {
        PoTokenException(error)
    }
