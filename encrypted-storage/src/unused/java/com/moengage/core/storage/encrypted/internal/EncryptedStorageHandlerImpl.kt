/*
 * Supplies the core EncryptedStorageHandler with SharedPreferences for an SDK instance; setup
 * needs no work, module info is one fixed name and version pair, and each preference request goes
 * straight to getEncryptedPreference.
 */
package com.moengage.core.storage.encrypted.internal

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.Keep
import com.moengage.core.internal.model.InstanceMeta
import com.moengage.core.internal.model.ModuleInfo
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.storage.encrypted.EncryptedStorageHandler

/**
 * Keep stops code shrinkers from removing or renaming this class.
 */
@Keep
class EncryptedStorageHandlerImpl : EncryptedStorageHandler {
    override fun setup(context: Context, sdkInstance: SdkInstance) {
        // do nothing.
    }

    override fun getModuleInfo(): List<ModuleInfo> =
        listOf(ModuleInfo("encrypted-storage", "3.4.0"))

    override fun getEncryptedSharedPreference(
        context: Context,
        instanceMeta: InstanceMeta
    ): SharedPreferences {
        return getEncryptedPreference(context, instanceMeta)
    }
}
