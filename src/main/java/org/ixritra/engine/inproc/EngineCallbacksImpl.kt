/*
 * Answers the engine's environment queries: storage figures from StatFs, ids and versions from the
 * app, paths from the env map the engine was started with, and device features. Kotlin class
 * delegation forwards every EngineQueryDelegate member not defined here to delegate.
 */
package org.ixritra.engine.inproc

import android.content.pm.PackageManager
import android.os.StatFs
import java.io.File
import java.util.zip.ZipInputStream
import org.ixritra.client.sdk.IxriTraClient
import org.ixritra.engine.BuildConfig
import org.ixritra.sdk.IxriTra

/**
 * The answers behind [EngineCallbacks.dispatch]: storage figures, the app's and the device's ids
 * and paths (from the environment the engine was started with), and the queries that
 * [delegate] passes on to the app.
 */
class EngineCallbacksImpl(
    private val env: Map<String, String>,
    private val delegate: EngineQueryDelegate,
) : EngineQueryDelegate by delegate {

    /**
     * freeBytes counts reserved blocks too, while availableBytes, below, counts only what an app
     * may use.
     */
    fun getFreeBytes(path: String): Long = StatFs(path).freeBytes
    fun getFreeBlocks(path: String): Long = StatFs(path).freeBlocksLong
    fun getAvailableBytes(path: String): Long = StatFs(path).availableBytes
    fun getTotalBytes(path: String): Long = StatFs(path).totalBytes

    fun getAppVersionCode(): Int = IxriTra.getApplicationVersionCode()
    fun getAppVersionName(): String? = IxriTra.getApplicationVersionName()
    fun getAppId(): String? = IxriTra.getApplicationId()
    fun getDeviceId(): String? = IxriTraClient.getDeviceId()
    fun getLegacyDeviceId(): String? = IxriTraClient.getLegacyDeviceId()
    fun getArch(): String? = IxriTra.getArch()

    /**
     * Null when the engine's environment lacks the key.
     */
    fun getIxriTraHome(): String? = env[EngineService.ENV_HOME]
    fun getAppDir(): String? = env[EngineService.ENV_APP_DIR]
    fun getUploadDirectory(): String? = env[EngineService.ENV_UPLOAD_DIR]

    fun getTotalMemory(): Long = EngineCallbacks.getRAMSize()

    fun hasBrowser(): Boolean = IxriTra.hasBrowser()
    fun hasWebView(): Boolean = IxriTra.context().packageManager.hasSystemFeature(PackageManager.FEATURE_WEBVIEW)
    fun isAndroidTv(): Boolean = IxriTra.isAndroidTv()
    fun canSignRequests(): Boolean = BuildConfig.canSignRequests

    /**
     * Extracts the archive into the folder, making the folders its entries name.
     */
    fun unzipFile(zipPath: String, targetDir: String): Boolean {
        // The canonical target path is the base that every entry must stay inside.
        val base = File(targetDir).canonicalPath
        ZipInputStream(File(zipPath).inputStream().buffered()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                val out = File(targetDir, entry.name)
                val outPath = out.canonicalPath
                // An entry that resolves outside the folder, such as "../x", ends extraction with
                // false; entries written before it are kept.
                if (outPath != base && !outPath.startsWith(base + File.separator)) return false
                if (entry.isDirectory) {
                    out.mkdirs()
                } else {
                    out.parentFile?.mkdirs()
                    // copyTo reads only the current entry's bytes, because the stream ends at the
                    // end of each entry.
                    out.outputStream().use { zip.copyTo(it) }
                }
            }
        }
        // Returns true only after every entry has been written.
        return true
    }
}
