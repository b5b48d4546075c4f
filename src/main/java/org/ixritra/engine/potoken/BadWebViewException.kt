/*
 * Unchecked exception that buildExceptionForJsError returns when the JS error text contains
 * SyntaxError.
 */
package org.ixritra.engine.potoken

class BadWebViewException(message: String) : RuntimeException(message)
