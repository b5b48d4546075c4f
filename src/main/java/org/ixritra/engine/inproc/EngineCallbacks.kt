/*
 * Routes named calls from the engine to their handlers. `dispatch` is static-callable and picks
 * each handler by name. Some calls are answered directly from `Build`, `StatFs`, `Runtime` or
 * `ActivityManager`. Others go through an `EngineCallbacksImpl` that is built lazily from the
 * bound `EngineService`, and notification-style calls are rebroadcast as events on that service.
 * `init` must run first to set the context and service, and `detach` clears them again. Every
 * failure inside `dispatch` is logged and turned into a null result, so errors never propagate
 * back to the engine.
 */
package org.ixritra.engine.inproc

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.os.StatFs
import android.util.Log
import kotlin.jvm.JvmStatic
import android.widget.Toast

object EngineCallbacks {

    private const val TAG = "AS/InprocEngine"

    /**
     * Marked volatile because `init` and `detach` may run on a different thread from `dispatch`,
     * and each write must be visible there.
     */
    @Volatile private var appCtx: Context? = null
    @Volatile private var impl: EngineCallbacksImpl? = null
    @Volatile private var service: EngineService? = null

    /**
     * Clears the cached impl so the next `impl()` call rebuilds it against this service's
     * environment rather than a previous one.
     */
    fun init(ctx: Context, svc: EngineService) {
        appCtx = ctx.applicationContext
        service = svc
        impl = null
    }

    fun detach(svc: EngineService) {
        // Identity check: a late detach from an older service cannot wipe the binding that a newer
        // `init` already installed.
        if (service === svc) {
            service = null
            impl = null
        }
    }

    /**
     * Returns the cached instance if there is one. Otherwise it builds one from the bound
     * service's environment plus a `ServiceQueryDelegate`, and stores it for later calls.
     */
    private fun impl(): EngineCallbacksImpl? {
        impl?.let { return it }
        val svc = service ?: return null
        val env = svc.environment()
        // This case returns null without caching anything, so a later call retries once the
        // environment exists.
        if (env == null) {
            Log.e(TAG, "impl: environment is null — startEngine wasn't called?")
            return null
        }
        val delegate = ServiceQueryDelegate(svc)
        return EngineCallbacksImpl(env, delegate).also { impl = it }
    }

    /**
     * Yields `fallback` when `call` returns null or throws `RemoteException`. For example, a
     * callback returning null for a Boolean query with fallback `false` gives `false`. Any other
     * exception propagates to the caller.
     */
    internal fun <T> tryQuery(call: () -> T?, fallback: T): T {
        return try {
            call() ?: fallback
        } catch (e: RemoteException) {
            Log.w(TAG, "query callback RemoteException: ${e.message}")
            fallback
        }
    }

    /**
     * Arguments are positional and cast unchecked. A missing element or a wrong type throws, which
     * the outer catch turns into null. While impl is unavailable, numeric cases give `0L`, boolean
     * cases give `false`, and string cases give null. Int results are widened to Long, so a
     * delegate fallback of -1 from `getAppVersionCodeById` reaches the engine as -1L rather than
     * `0L`.
     */
    @JvmStatic
    fun dispatch(name: String, args: Array<Any?>): Any? {
        return try {
            when (name) {
                "log" -> log(args[0] as String, args[1] as String)
                "logDebug" -> log("DEBUG", args[0] as String)
                "makeToast" -> makeToast(args[0] as String)

                "getExternalStoragePublicDirectory" -> impl()?.getExternalStoragePublicDirectory(args[0] as String?)
                "getAceCastStatus"                  -> impl()?.getAceCastStatus()
                "getDisplayLanguage"                -> impl()?.getDisplayLanguage()
                "getAppInfo"                        -> impl()?.getAppInfo()
                "getAppVersionCodeById"             -> impl()?.getAppVersionCodeById(args[0] as String?)?.toLong() ?: 0L
                "isMobileNetwork"                   -> impl()?.isMobileNetwork() ?: false
                "getEngineVersionCode"              -> impl()?.getEngineVersionCode()?.toLong() ?: 0L
                "getLocale"                         -> impl()?.getLocale()
                "signRequest"                       -> impl()?.signRequest(args[0] as String?)

                "getApiLevel"           -> Build.VERSION.SDK_INT.toLong()
                "getFreeBytes"          -> impl()?.getFreeBytes(args[0] as String) ?: 0L
                "getFreeBlocks"         -> impl()?.getFreeBlocks(args[0] as String) ?: 0L
                "getAvailableBlocks"    -> StatFs(args[0] as String).availableBlocksLong
                "getAvailableBytes"     -> impl()?.getAvailableBytes(args[0] as String) ?: 0L
                "getBlockCount"         -> StatFs(args[0] as String).blockCountLong
                "getBlockSize"          -> StatFs(args[0] as String).blockSizeLong
                "getTotalBytes"         -> impl()?.getTotalBytes(args[0] as String) ?: 0L
                "getAppVersionCode"     -> impl()?.getAppVersionCode()?.toLong() ?: 0L
                "getAppVersionName"     -> impl()?.getAppVersionName()
                "getAppId"              -> impl()?.getAppId()
                "getDeviceId"           -> impl()?.getDeviceId()
                "getIxriTraHome"      -> impl()?.getIxriTraHome()
                "getAppDir"             -> impl()?.getAppDir()
                "getUploadDirectory"    -> impl()?.getUploadDirectory()
                "getDeviceName"         -> Build.DEVICE
                "getDeviceProductName"  -> Build.PRODUCT
                "getDeviceManufacturer" -> Build.MANUFACTURER
                "getDeviceModel"        -> Build.MODEL
                "getDeviceABI"          -> Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown"
                "getArch"               -> impl()?.getArch()
                "getMemoryClass"        -> getMemoryClass()
                "getRAMSize"            -> getRAMSize()
                "getMaxMemory"          -> Runtime.getRuntime().maxMemory()
                "getTotalMemory"        -> impl()?.getTotalMemory() ?: 0L
                "getLegacyDeviceId"     -> impl()?.getLegacyDeviceId()
                "hasBrowser"            -> impl()?.hasBrowser() ?: false
                "hasWebView"            -> impl()?.hasWebView() ?: false
                "isAndroidTv"           -> impl()?.isAndroidTv() ?: false
                "canSignRequests"       -> impl()?.canSignRequests() ?: false
                "unzipFile"             -> impl()?.unzipFile(args[0] as String, args[1] as String) ?: false

                "onAuthUpdated"           -> rpc("onAuthUpdated",           null,         args[0] as String?)
                "onEPGUpdated"            -> rpc("onEPGUpdated",            null,         null)
                "onPlaylistUpdated"       -> rpc("onPlaylistUpdated",       null,         null)
                "onSettingsUpdated"       -> Unit        // no-op
                "adjustCacheSettings"     -> rpc("adjustCacheSettings",     null,         args[0] as String?)
                "showDialog"              -> rpc("showDialog",              args[0] as String?, args[1] as String?)
                "showNotification"        -> rpc("showNotification",        args[0] as String?, args[1] as String?)
                "showInfoNotifications"   -> rpc("showInfoNotifications",   args[0] as String?, args[1] as String?)
                "onEvent"                 -> run {
                    // args: [eventName, caller, params]
                    val eventName = args[0] as String?
                    val caller    = args[1] as String?
                    val params    = args[2] as String?
                    Log.v(TAG, "onEvent: name=$eventName caller=$caller params=$params")
                    // Reads the volatile field once, so the null check and the broadcast use the
                    // same service even if `detach` runs in between.
                    val s = service
                    if (s != null) s.broadcastEvent(eventName, caller, params)
                    else Log.w(TAG, "onEvent: no EngineService bound; dropping '$eventName'")
                }
                "notifyTransferStarted"   -> rpc("notifyTransferStarted",   null,        args[0] as String?)
                "publishFileReceiverState" -> rpc("publishFileReceiverState", null,       args[0] as String?)
                "openUrlInBrowser"        -> rpc("openUrlInBrowser",        null,        args[0] as String?)
                "openUrlInWebView"        -> rpc("openUrlInWebView",        null,        args[0] as String?)
                "startInternalActivity"   -> rpc("startInternalActivity",   args[0] as String?, args[1] as String?)
                "restartPlayer"           -> rpc("restartPlayer",           null,         null)

                else -> {
                    // Unknown names are not an error to the caller; they just produce null.
                    Log.w(TAG, "EngineCallbacks.dispatch: unknown method '$name'")
                    null
                }
            }
        } catch (t: Throwable) {
            // Catches `Throwable`, not just `Exception`, so casts, index errors and `StatFs`
            // failures on bad paths all end up as null.
            Log.e(TAG, "EngineCallbacks.$name threw", t)
            null
        }
    }

    // ---- RPC + small helpers ----

    /** Broadcasts an engine RPC call to the bound service as an "rpc:<method>" event. */
    private fun rpc(method: String, arg1: String?, arg2: String?) {
        // Same single-read snapshot of the volatile service as in `onEvent`.
        val s = service
        if (s == null) {
            Log.w(TAG, "rpc('$method'): no EngineService bound; dropping")
            return
        }
        // The "rpc:" prefix separates these from plain `onEvent` broadcasts. For example,
        // `rpc("showDialog", "a", "b")` sends event "rpc:showDialog" with "a" and "b".
        s.broadcastEvent("rpc:$method", arg1, arg2)
    }

    /**
     * Level strings must match exactly; any other value, including lowercase ones, is logged at
     * info.
     */
    private fun log(level: String, message: String) {
        when (level) {
            "ERROR" -> Log.e("AS/Python", message)
            "WARN"  -> Log.w("AS/Python", message)
            "DEBUG" -> Log.d("AS/Python", message)
            else    -> Log.i("AS/Python", message)
        }
    }

    /**
     * Returns 0 before `init` has set a context; otherwise it returns `MemoryInfo.totalMem`, the
     * device's total RAM in bytes.
     */
    internal fun getRAMSize(): Long {
        val ctx = appCtx ?: return 0
        val memInfo = ActivityManager.MemoryInfo()
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        am.getMemoryInfo(memInfo)
        return memInfo.totalMem
    }

    /**
     * Returns 0 before `init`; otherwise it returns the per-app heap limit in megabytes, unlike
     * `getMaxMemory`, which returns bytes.
     */
    private fun getMemoryClass(): Int {
        val ctx = appCtx ?: return 0
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return am.memoryClass
    }

    /**
     * Bound to the main looper when the object is first initialised, so toasts can be posted from
     * any calling thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Toasts must be shown on the main thread, hence the post instead of a direct call; the call
     * returns before the toast appears.
     */
    private fun makeToast(message: String) {
        val ctx = appCtx ?: return
        mainHandler.post { Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show() }
    }
}
