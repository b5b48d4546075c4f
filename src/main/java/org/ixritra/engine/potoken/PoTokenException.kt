/*
 * Unchecked exception that buildExceptionForJsError returns for any JS error not containing
 * SyntaxError.
 */
package org.ixritra.engine.potoken

class PoTokenException(message: String) : RuntimeException(message)
