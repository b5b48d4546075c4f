package org.ixritra.client.network.mirrors

/**
 * The mirrors of one service: the ones built in, the ones learnt at run time, and the key under
 * which the last one that answered is kept.
 */
class MirrorConfig(
    val domain: String,
    val storageKey: String,
    val defaultMirrors: List<String>,
    val getDynamicMirrors: () -> List<String>,
) {
    fun getName(): String = domain
}
