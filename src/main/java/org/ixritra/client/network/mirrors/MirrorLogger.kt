/*
 * Writes mirror failover messages to the verbose log, tagged per service.
 */
package org.ixritra.client.network.mirrors

import org.ixritra.sdk.utils.Logger

object MirrorLogger {
    @JvmStatic
    fun verbose(name: String, message: String) {
        Logger.v("AS/Mirror/$name", message)
    }
}
