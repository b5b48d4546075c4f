/*
 * Wraps a single integer lock age as an immutable, comparable data value.
 */
package org.ixritra.engine.torrserver.model

data class ServerStatus(
        val lockAge: Int,
)
