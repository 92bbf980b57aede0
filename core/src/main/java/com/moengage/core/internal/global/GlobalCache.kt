/*
 * Holds process-wide values shared by all SDK instances: the JavaScript config, device id, app and
 * platform metadata, and listeners keyed by app id. Metadata is read from the context on the first
 * request and cached for later calls. Each listener map keeps at most one listener per app id, so
 * setting a listener replaces any earlier one for that id.
 */
package com.moengage.core.internal.global

import android.content.Context
import com.moengage.core.config.JavaScriptConfig
import com.moengage.core.internal.model.AppMeta
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.listeners.IntentPreProcessingListener
import com.moengage.core.listeners.SDKInitialisedListener
import com.moengage.core.model.PlatformInfo

internal object GlobalCache {

    private const val TAG = "Core_GlobalCache"

    /**
     * Starts as the default config until code inside the module assigns another.
     */
    var jsConfig: JavaScriptConfig = JavaScriptConfig.defaultConfig()
        internal set

    internal var deviceUniqueId: String? = null

    private var appMeta: AppMeta? = null

    private val intentPreProcessingListeners: MutableMap<String, IntentPreProcessingListener> =
        mutableMapOf()

    private val sdkInitialisedListener: MutableMap<String, SDKInitialisedListener> =
        mutableMapOf()
    internal var platformInfo: PlatformInfo? = null

    /**
     * When a value is cached it is returned without locking. Otherwise the metadata is read while
     * holding the class lock and then stored for later calls.
     */
    fun getAppMeta(context: Context): AppMeta {
        appMeta?.let {
            return it
        }

        return synchronized(GlobalCache::class.java) {
            CoreUtils.getAppVersionMeta(context).also {
                appMeta = it
            }
        }
    }

    fun getIntentPreProcessingListenerForAppId(appId: String): IntentPreProcessingListener? =
        intentPreProcessingListeners[appId]

    internal fun setIntentPreProcessingListenerForAppId(
        appId: String,
        listener: IntentPreProcessingListener
    ) {
        intentPreProcessingListeners[appId] = listener
    }

    internal fun removeIntentPreProcessingListenerForAppId(
        appId: String,
        listener: IntentPreProcessingListener
    ) {
        intentPreProcessingListeners.remove(appId)
    }

    fun getSdkInitialisedListener(appId: String): SDKInitialisedListener? =
        sdkInitialisedListener[appId]


    internal fun setSdkInitialisedListener(appId: String, listener: SDKInitialisedListener) {
        sdkInitialisedListener[appId] = listener
    }

    internal fun removeSdkInitialisedListener(appId: String, listener: SDKInitialisedListener) {
        sdkInitialisedListener.remove(appId)
    }

    /**
     * Computed from the context on the first call and then cached. Because platformInfo is an
     * internal var, other module code may also set it directly.
     */
    fun getPlatformInfo(context: Context): PlatformInfo {
        platformInfo?.let {
            return it
        }

        return CoreUtils.getPlatformInfoMeta(context).also {
            platformInfo = it
        }
    }
}
