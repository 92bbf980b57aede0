/*
 * Bridges core to optional push modules by creating handler implementations from class names
 * through reflection, then forwarding core calls to whichever handlers were created. Each of the
 * three handler fields stays null when its class cannot be loaded, so forwarding calls become
 * no-ops for an absent module and the has-module checks report what is present. Push base receives
 * most calls, including permission, settings, initialisation, migration and data clearing. FCM
 * handles token registration and module initialisation, while PushKit only takes app open and
 * module info.
 */
package com.moengage.core.internal.push

import android.content.Context
import androidx.annotation.WorkerThread
import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.ModuleInfo
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.push.base.PushBaseHandler
import com.moengage.core.internal.push.fcm.FcmHandler
import com.moengage.core.internal.push.pushkit.PushKitHandler
import com.moengage.core.internal.storage.database.DbAdapter

/**
 * This is the integration point between core module and push modules.
 */
internal object PushManager {

    private const val TAG = "Core_PushManager"

    private var pushBaseHandler: PushBaseHandler? = null

    private var fcmHandler: FcmHandler? = null

    private var pushKitHandler: PushKitHandler? = null

    /**
     * Kotlin runs this block once, on first access of the object, so handlers are loaded a single
     * time and never reloaded afterwards.
     */
    init {
        loadPushHandler()
    }

    /**
     * Each loader has its own try, so a missing module does not stop the others from loading.
     */
    private fun loadPushHandler() {
        loadBaseHandler()
        loadFcmHandler()
        loadPushKitHandler()
    }

    private fun loadFcmHandler() {
        try {
            // Catching Throwable covers a missing class, a failed instantiation and a failed cast
            // alike; in each case the field stays null.
            fcmHandler =
                Class.forName("com.moengage.firebase.internal.FcmHandlerImpl")
                    .newInstance() as FcmHandler
        } catch (t: Throwable) {
            Logger.print(LogLevel.INFO) { "$TAG loadFcmHandler() : FCM module not found." }
        }
    }

    private fun loadBaseHandler() {
        try {
            pushBaseHandler =
                Class.forName("com.moengage.pushbase.internal.PushBaseHandlerImpl")
                    .newInstance() as PushBaseHandler
        } catch (t: Throwable) {
            Logger.print(LogLevel.INFO) { "$TAG loadBaseHandler() : PushBase module not found." }
        }
    }

    private fun loadPushKitHandler() {
        try {
            pushKitHandler =
                Class.forName("com.moengage.hms.pushkit.internal.PushKitHandlerImpl")
                    .newInstance() as PushKitHandler
        } catch (t: Throwable) {
            Logger.print(LogLevel.INFO) { "$TAG loadPushKitHandler() : PushKit module not found." }
        }
    }

    internal fun registerFcmForPush(context: Context) {
        fcmHandler?.registerForPushToken(context)
    }

    fun hasPushBaseModule(): Boolean {
        return pushBaseHandler != null
    }

    fun hasFcmModule(): Boolean {
        return fcmHandler != null
    }

    fun hasPushKitModule(): Boolean {
        return pushKitHandler != null
    }

    /**
     * All three calls share one try, so a throw from push base skips FCM registration and PushKit,
     * and the error is only logged.
     */
    internal fun onAppOpen(context: Context) {
        try {
            pushBaseHandler?.onAppOpen(context)
            registerFcmForPush(context)
            pushKitHandler?.onAppOpen(context)
        } catch (t: Throwable) {
            Logger.print(LogLevel.ERROR, t) { "$TAG onAppOpen() : " }
        }
    }

    internal fun updateNotificationPermission(context: Context, sdkInstance: SdkInstance) {
        pushBaseHandler?.updateNotificationPermission(context, sdkInstance)
    }

    internal fun requestPushPermission(context: Context, payload: Map<String, String>) {
        pushBaseHandler?.requestPushPermission(context, payload)
    }

    internal fun navigateToSettings(context: Context) {
        pushBaseHandler?.navigateToSettings(context)
    }

    /**
     * Results are appended in the order push base, PushKit, FCM, and the list is empty when no
     * module loaded.
     */
    internal fun getModuleInfo(): List<ModuleInfo> {
        val modulesInfo = ArrayList<ModuleInfo>()
        pushBaseHandler?.getModuleInfo()?.let { modulesInfo.addAll(it) }
        pushKitHandler?.getModuleInfo()?.let { modulesInfo.addAll(it) }
        fcmHandler?.getModuleInfo()?.let { modulesInfo.addAll(it) }

        return modulesInfo
    }

    internal fun initialiseModules(context: Context) {
        fcmHandler?.initialiseModule(context)
    }

    internal fun initialise(context: Context, sdkInstance: SdkInstance) {
        pushBaseHandler?.initialise(context, sdkInstance)
    }

    /**
     * Both the instance pair and the adapter pair are passed through unchanged; nothing happens
     * when push base is absent.
     */
    internal fun onDatabaseMigration(
        context: Context,
        unencryptedSdkInstance: SdkInstance,
        encryptedSdkInstance: SdkInstance,
        unencryptedDbAdapter: DbAdapter,
        encryptedDbAdapter: DbAdapter
    ) {
        pushBaseHandler?.onDatabaseMigration(
            context, unencryptedSdkInstance,
            encryptedSdkInstance, unencryptedDbAdapter, encryptedDbAdapter
        )
    }

    /**
     * The annotation requires callers to invoke this off the main thread.
     */
    @WorkerThread
    internal fun clearData(context: Context, sdkInstance: SdkInstance) {
        pushBaseHandler?.clearData(context, sdkInstance)
    }
}
