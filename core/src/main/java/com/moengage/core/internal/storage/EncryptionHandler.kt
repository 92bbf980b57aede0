package com.moengage.core.internal.storage

import android.annotation.SuppressLint
import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.storage.SharedPrefState
import com.moengage.core.internal.model.storage.StorageEncryptionState

/**
 * Brings the instance's storage in line with its storage encryption config.
 */
internal class EncryptionHandler(private val context: Context, private val sdkInstance: SdkInstance) {

    private val tag = "Core_EncryptionHandler"

    /**
     * With encryption enabled, plain storage is migrated to the encrypted preference and database,
     * and an older encrypted preference to the current version. With encryption disabled after
     * it was enabled, the encrypted storage can't be moved back and is deleted. The reached state
     * is stored for the next start.
     */
    fun setUpStorage() {
        try {
            val appId = sdkInstance.instanceMeta.instanceId
            val storageHelper = StorageProvider.getCommonStorageHelper()
            val savedEncryptionState = storageHelper.getStorageEncryptionState(context, appId)
            val savedPrefState = storageHelper.getSharedPrefState(context, appId)
            val isEncryptionEnabled = shouldEncryptSharedPreference(sdkInstance)
            sdkInstance.logger.log {
                "$tag setUpStorage() : encryption enabled: $isEncryptionEnabled, saved state: $savedEncryptionState, saved preference state: $savedPrefState"
            }
            if (isEncryptionEnabled) {
                val migrationHandler = MigrationHandler(context, sdkInstance)
                if (savedEncryptionState == StorageEncryptionState.NON_ENCRYPTED) {
                    migrationHandler.migrate(SharedPrefState.NON_ENCRYPTED)
                } else if (savedPrefState != SharedPrefState.ENCRYPTED_V2) {
                    // The database is already encrypted, only the preference is on an older version.
                    migrationHandler.migrateSharedPreference(SharedPrefState.ENCRYPTED_V1)
                    StorageProvider.updateDataAccessorForInstance(context, sdkInstance)
                } else {
                    return
                }
                storageHelper.storeStorageEncryptionState(context, appId, StorageEncryptionState.ENCRYPTED)
                storageHelper.storeSharedPrefState(context, appId, SharedPrefState.ENCRYPTED_V2)
            } else if (savedEncryptionState == StorageEncryptionState.ENCRYPTED) {
                deleteEncryptedStorage()
                storageHelper.storeStorageEncryptionState(context, appId, StorageEncryptionState.NON_ENCRYPTED)
                storageHelper.storeSharedPrefState(context, appId, SharedPrefState.NON_ENCRYPTED)
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag setUpStorage() : " }
        }
    }

    @SuppressLint("ApplySharedPref")
    private fun deleteEncryptedStorage() {
        sdkInstance.logger.log { "$tag deleteEncryptedStorage() : " }
        getSharedPreference(context, getEncryptedPreferenceName(sdkInstance.instanceMeta))
            .edit()
            .clear()
            .commit()
        deleteDatabase(context, getEncryptedDatabaseName(sdkInstance.instanceMeta))
        StorageProvider.updateDataAccessorForInstance(context, sdkInstance)
    }
}
