package com.moengage.core.internal.storage.encrypted

import android.content.Context
import android.content.SharedPreferences
import com.moengage.core.internal.BaseModuleHandler
import com.moengage.core.internal.model.InstanceMeta

/**
 * Implemented by the encrypted storage module, loaded by [EncryptedStorageManager].
 */
internal interface EncryptedStorageHandler : BaseModuleHandler {

    fun getEncryptedSharedPreference(context: Context, instanceMeta: InstanceMeta): SharedPreferences
}
