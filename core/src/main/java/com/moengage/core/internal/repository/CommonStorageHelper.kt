/*
 * Persists SDK-wide settings in the common shared preferences from StorageProvider, each under a
 * fixed key, with per-instance keys suffixed by the app id. The encryption state is saved as its
 * enum ordinal and the preference state as its enum name, and the matching getters turn these back
 * into constants. The first-app-open flag uses a single key for all app ids.
 */
package com.moengage.core.internal.repository

import android.content.Context
import com.moengage.core.internal.model.storage.SharedPrefState
import com.moengage.core.internal.model.storage.StorageEncryptionState
import com.moengage.core.internal.storage.StorageProvider

internal class CommonStorageHelper {

    internal fun storeStorageEncryptionState(
        context: Context,
        appId: String,
        storageEncryptionState: StorageEncryptionState
    ) {
        StorageProvider.getCommonSharedPreferenceAccessor(context).putInt(
            "is_storage_encryption_enabled" + appId,
            storageEncryptionState.ordinal
        )
    }

    internal fun getStorageEncryptionState(context: Context, appId: String): StorageEncryptionState {
        val value = StorageProvider.getCommonSharedPreferenceAccessor(context).getInt(
            "is_storage_encryption_enabled" + appId,
            StorageEncryptionState.NON_ENCRYPTED.ordinal
        )
        // Maps the stored ordinal back by position, so reordering StorageEncryptionState would
        // change what saved values mean; with nothing saved, NON_ENCRYPTED comes back.
        return StorageEncryptionState.values()[value]
    }


    fun storeSharedPrefState(
        context: Context,
        appId: String,
        prefState: SharedPrefState
    ) {
        StorageProvider.getCommonSharedPreferenceAccessor(context).putString(
            "core_moengage_pref_state" + appId, prefState.name
        )
    }

    fun getSharedPrefState(
        context: Context,
        appId: String
    ): SharedPrefState? {
        val value = StorageProvider.getCommonSharedPreferenceAccessor(context)
            .getString("core_moengage_pref_state" + appId, null)
        if (value != null) {
            // valueOf needs the saved text to match a constant name exactly; null means no state
            // has been saved for this app id.
            return SharedPrefState.valueOf(value)
        }
        return null
    }

    fun storeIsFirstAppOpen(
        context: Context,
        isFirstAppOpen: Boolean
    ) {
        StorageProvider.getCommonSharedPreferenceAccessor(context)
            .putBoolean("core_is_first_app_open", isFirstAppOpen)

    }

    fun getIsFirstAppOpen(context: Context): Boolean {
        // Defaults to true, so until a value is stored the app counts as opened for the first
        // time.
        return StorageProvider.getCommonSharedPreferenceAccessor(context)
            .getBoolean("core_is_first_app_open", true)
    }
}
