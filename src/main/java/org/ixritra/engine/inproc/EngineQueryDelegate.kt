package org.ixritra.engine.inproc

/**
 * The queries that [EngineCallbacksImpl] passes on to the app, each with an answer.
 */
interface EngineQueryDelegate {
    fun getExternalStoragePublicDirectory(type: String?): String
    fun getAceCastStatus(): String
    fun getDisplayLanguage(): String
    fun getAppInfo(): String
    fun getAppVersionCodeById(appId: String?): Int
    fun isMobileNetwork(): Boolean
    fun getEngineVersionCode(): Int
    fun getLocale(): String
    fun signRequest(requestHash: String?): String
}
