package com.moengage.core.internal.storage

import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.DataAccessor
import com.moengage.core.internal.repository.CommonStorageHelper
import com.moengage.core.internal.repository.local.KeyValueStore
import com.moengage.core.internal.storage.database.DbAdapter
import com.moengage.core.internal.storage.preference.EncryptedSharedPreferenceImpl
import com.moengage.core.internal.storage.preference.MoESharedPreference
import com.moengage.core.internal.storage.preference.SharedPreferenceImpl
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds one DataAccessor per instance id, built lazily and shared by all callers for that
 * instance.
 */
internal object StorageProvider {

    private val dataAccessorCache = ConcurrentHashMap<String, DataAccessor>()

    private var commonStorageHelper: CommonStorageHelper? = null

    /**
     * Provides DataAccessor for a particular instance.
     * @param context An Android Context.
     * @param sdkInstance The SdkInstance associated with the given instance id.
     */
    internal fun getDataAccessorForInstance(context: Context, sdkInstance: SdkInstance): DataAccessor {
        // The first lookup takes no lock. Inside the lock the map is checked again, so two threads
        // that both miss still create only one accessor per id.
        return dataAccessorCache[sdkInstance.instanceMeta.instanceId] ?: synchronized(StorageProvider::class.java) {
            dataAccessorCache[sdkInstance.instanceMeta.instanceId]
                ?: dataAccessor(context, sdkInstance).also { dataAccessor ->
                    dataAccessorCache[sdkInstance.instanceMeta.instanceId] = dataAccessor
                }
        }
    }

    private fun dataAccessor(context: Context, sdkInstance: SdkInstance): DataAccessor {
        // The same DbAdapter backs both the DataAccessor and its KeyValueStore.
        val dbAdapter = DbAdapter(context, sdkInstance)
        return DataAccessor(
            getSharedPreference(context, sdkInstance),
            dbAdapter,
            KeyValueStore(context, dbAdapter, sdkInstance)
        )
    }

    internal fun getSharedPreference(context: Context, sdkInstance: SdkInstance): MoESharedPreference {
        // Encrypted preferences need API 23 (M). Below that, the plain store is used even when
        // encryption is enabled in config.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            && sdkInstance.initConfig.storageSecurityConfig.storageEncryptionConfig.isEncryptionEnabled
        ) {
            getEncryptedSharedPreferences(context, sdkInstance)
        } else {
            getDefaultSharedPreferences(context, sdkInstance)
        }
    }

    /**
     * Will remove the instance of [DataAccessor] from cache.
     * This impact the API getDataAccessorForInstance. The next request to that API for this particular
     * instance will induce instantiating a new instance of [DataAccessor] and placing it in cache.
     *
     * @param context An Android context.
     * @param sdkInstance The SdkInstance associated with the given instance id.
     */
    internal fun updateDataAccessorForInstance(context: Context, sdkInstance: SdkInstance) {
        // This uses the same lock as getDataAccessorForInstance, so removal cannot interleave with
        // a create for the same id. Callers already holding the old accessor keep it.
        synchronized(StorageProvider::class.java) {
            dataAccessorCache.remove(sdkInstance.instanceMeta.instanceId)
        }
    }

    /**
     * Drops the instance's [DataAccessor] from the cache and closes its database.
     */
    internal fun removeDataAccessorForInstance(instanceId: String) {
        synchronized(StorageProvider::class.java) {
            dataAccessorCache.remove(instanceId)
        }?.dbAdapter?.close()
    }

    internal fun getCommonSharedPreferenceAccessor(context: Context): MoESharedPreference {
        return SharedPreferenceImpl(getCommonSharedPreference(context))
    }

    @RequiresApi(Build.VERSION_CODES.M)
    internal fun getEncryptedSharedPreferences(context: Context, sdkInstance: SdkInstance): MoESharedPreference {
        // Encrypted values live in a separate preference file from the default one, named by
        // getEncryptedPreferenceName.
        return EncryptedSharedPreferenceImpl(
            getEncryptedSharedPreferenceKeyName(sdkInstance),
            getSharedPreference(context, getEncryptedPreferenceName(sdkInstance.instanceMeta))
        )
    }

    private fun getDefaultSharedPreferences(context: Context, sdkInstance: SdkInstance): MoESharedPreference {
        return SharedPreferenceImpl(
            getSharedPreference(context, getDefaultPreferenceName(sdkInstance.instanceMeta))
        )
    }

    /**
     * Created on first call and reused after that.
     */
    internal fun getCommonStorageHelper(): CommonStorageHelper {
        if (commonStorageHelper == null) {
            commonStorageHelper = CommonStorageHelper()
        }
        return commonStorageHelper!!
    }
}
