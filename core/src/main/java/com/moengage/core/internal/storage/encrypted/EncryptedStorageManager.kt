package com.moengage.core.internal.storage.encrypted

import android.content.Context
import android.content.SharedPreferences
import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.InstanceMeta
import com.moengage.core.internal.model.ModuleInfo

/**
 * The manager for accessing encrypted [SharedPreferences].
 */
object EncryptedStorageManager {

    private val tag = "Core_${EncryptedStorageManager::class.java.simpleName}"

    private var handler: EncryptedStorageHandler? = null

    /**
     * Runs once, on first use of the object; the handler is never reloaded afterwards.
     */
    init {
        loadHandler()
    }

    /**
     * Loads the optional encrypted storage implementation via reflection, if it is present.
     */
    private fun loadHandler() {
        // Any failure, such as a missing class or a failed cast, is logged and leaves handler
        // null.
        try {
            val encryptedHandlerClass =
                Class.forName("com.moengage.core.storage.encrypted.internal.EncryptedStorageHandlerImpl")
            handler =
                encryptedHandlerClass.newInstance() as EncryptedStorageHandler
        } catch (t: Throwable) {
            Logger.print(LogLevel.INFO) { "$tag loadHandler() : Encrypted storage module not found." }
        }
    }

    /**
     * Get an instance of encrypted shared preferences for provided [instanceMeta].
     *
     * @param context to access the shared preferences.
     * @param instanceMeta for which the shared preferences are required.
     *
     * @return instance of [SharedPreferences]
     */
    internal fun getEncryptedSharedPreference(context: Context, instanceMeta: InstanceMeta): SharedPreferences? {
        // Returns null when the encrypted storage module is absent.
        return handler?.getEncryptedSharedPreference(context, instanceMeta)
    }

    internal fun getModuleInfo(): List<ModuleInfo> {
        // Without the module, no module info is reported.
        return handler?.getModuleInfo() ?: emptyList()
    }
}
