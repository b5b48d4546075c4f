package org.ixritra.client.network.mirrors

import android.content.Context
import android.preference.PreferenceManager
import java.io.IOException

/**
 * Runs a request against a service's mirrors in turn: the last one that answered first, then the
 * built-in ones, then the dynamic ones. The first that answers is remembered; when all fail, the
 * last error is thrown.
 */
object MirrorFailover {
    fun interface BlockingCall<T> {
        @Throws(IOException::class)
        fun call(baseUrl: String): T
    }

    /**
     * A server that the settings name ("<name>_server_url") is the only one asked.
     */
    private fun candidates(ctx: Context, cfg: MirrorConfig): List<String> {
        PreferenceManager.getDefaultSharedPreferences(ctx).getString("${cfg.domain}_server_url", null)
            ?.takeIf { it.isNotEmpty() }?.let { return listOf(it) }
        val lastGood = prefs(ctx).getString(cfg.storageKey, null)
        val dynamic = try {
            cfg.getDynamicMirrors()
        } catch (e: Exception) {
            MirrorLogger.verbose(cfg.domain, "no dynamic mirrors: ${e.message}")
            emptyList()
        }
        return (listOfNotNull(lastGood) + cfg.defaultMirrors + dynamic).distinct()
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("mirrors", Context.MODE_PRIVATE)

    private fun remember(ctx: Context, cfg: MirrorConfig, url: String) {
        prefs(ctx).edit().putString(cfg.storageKey, url).apply()
    }

    suspend fun <T> execute(ctx: Context, cfg: MirrorConfig, block: suspend (baseUrl: String) -> T): T {
        var error: Exception = IOException("no mirrors for ${cfg.domain}")
        for (url in candidates(ctx, cfg)) {
            try {
                val result = block(url)
                remember(ctx, cfg, url)
                return result
            } catch (e: Exception) {
                MirrorLogger.verbose(cfg.domain, "failed: $url: ${e.message}")
                error = e
            }
        }
        throw error
    }

    @JvmStatic
    @Throws(IOException::class)
    fun <T> executeBlocking(ctx: Context, cfg: MirrorConfig, block: BlockingCall<T>): T {
        var error = IOException("no mirrors for ${cfg.domain}")
        for (url in candidates(ctx, cfg)) {
            try {
                val result = block.call(url)
                remember(ctx, cfg, url)
                return result
            } catch (e: IOException) {
                MirrorLogger.verbose(cfg.domain, "failed: $url: ${e.message}")
                error = e
            }
        }
        throw error
    }
}
