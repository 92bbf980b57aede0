/*
 * Implements the core's EncryptedStorageHandler by delegating preference creation to
 * getEncryptedPreference and reporting this module's name and build version.
 */
package com.moengage.core.storage.encrypted.internal

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.Keep
import com.moengage.core.internal.model.InstanceMeta
import com.moengage.core.internal.model.ModuleInfo
import com.moengage.core.internal.storage.encrypted.EncryptedStorageHandler
import com.moengage.core.storage.encrypted.BuildConfig

/**
 * Provides encrypted shared preferences and module information to the SDK's Core.
 */
@Keep
internal class EncryptedStorageHandlerImpl : EncryptedStorageHandler {

    /**
     * The file name comes from getEncryptedPreferenceName(instanceMeta); keys are encrypted with
     * AES256_SIV and values with AES256_GCM.
     */
    override fun getEncryptedSharedPreference(
        context: Context,
        instanceMeta: InstanceMeta
    ): SharedPreferences = getEncryptedPreference(context, instanceMeta)

    /**
     * Always a single entry: the fixed name "encrypted-storage" with the version from BuildConfig.
     */
    override fun getModuleInfo(): List<ModuleInfo> =
        listOf(ModuleInfo("encrypted-storage", BuildConfig.MOENGAGE_ENCRYPTED_STORAGE_VERSION))
}
