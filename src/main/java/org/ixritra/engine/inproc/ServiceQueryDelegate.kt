/*
 * Implements `EngineQueryDelegate` by forwarding each query to the service's current
 * `IEngineQueryCallback` through `EngineCallbacks.tryQuery`. A fixed fallback is returned when no
 * callback is registered, when the callback returns null, or when the remote call throws
 * `RemoteException`.
 */
package org.ixritra.engine.inproc

/**
 * Bridges [EngineCallbacksImpl]'s [EngineQueryDelegate] to the query
 * callback that [EngineService] holds, resolving it afresh on every call.
 */
internal class ServiceQueryDelegate(private val svc: EngineService) : EngineQueryDelegate {
    /**
     * Looked up on every call, so a callback registered or replaced after this delegate was built
     * is still used.
     */
    private fun cb(): IEngineQueryCallback? = svc.queryCallback()

    override fun getExternalStoragePublicDirectory(type: String?): String =
        EngineCallbacks.tryQuery({ cb()?.getExternalStoragePublicDirectory(type) }, "") ?: ""
    /**
     * The fallback is a JSON object with a "stopped" status rather than an empty string.
     */
    override fun getAceCastStatus(): String =
        EngineCallbacks.tryQuery({ cb()?.getAceCastStatus() }, "{\"status\":\"stopped\"}")
    override fun getDisplayLanguage(): String =
        EngineCallbacks.tryQuery({ cb()?.getDisplayLanguage() }, "")
    override fun getAppInfo(): String =
        EngineCallbacks.tryQuery({ cb()?.getAppInfo() }, "")
    /**
     * Falls back to -1 here, while the other Int query below falls back to 0.
     */
    override fun getAppVersionCodeById(appId: String?): Int =
        EngineCallbacks.tryQuery({ cb()?.getAppVersionCodeById(appId) }, -1)
    override fun isMobileNetwork(): Boolean =
        EngineCallbacks.tryQuery({ cb()?.isMobileNetwork() }, false)
    override fun getEngineVersionCode(): Int =
        EngineCallbacks.tryQuery({ cb()?.getEngineVersionCode() }, 0)
    override fun getLocale(): String =
        EngineCallbacks.tryQuery({ cb()?.getLocale() }, "")
    override fun signRequest(requestHash: String?): String =
        EngineCallbacks.tryQuery({ cb()?.signRequest(requestHash) }, "")
}
