/*
 * Persists configuration values for one SDK instance through a DataAccessor. The remote
 * configuration is written to the key value store, and reads fall back to the preference store.
 * The sync time, encryption key and environment live in preferences only. Storing the encryption
 * key also changes the network data security config on the shared SdkInstance.
 */
package com.moengage.core.internal.repository.local.configuration

import android.util.Base64
import com.moengage.core.LogLevel
import com.moengage.core.config.NetworkDataSecurityConfig
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.DataAccessor
import com.moengage.core.model.environment.MoEngageEnvironment

internal class ConfigurationLocalRepositoryImpl(
    private val dataAccessor: DataAccessor,
    private val sdkInstance: SdkInstance
) : ConfigurationLocalRepository {

    private val tag = "Core_ConfigurationLocalRepositoryImpl"

    override fun storeRemoteConfiguration(configurationString: String) {
        dataAccessor.keyValueStore.put("remote_configuration", configurationString)
    }

    override fun getRemoteConfiguration(): String? {
        // Falls back to the preference store when the key value store has no value.
        return dataAccessor.keyValueStore.get("remote_configuration")?.value
            ?: dataAccessor.preference.getString("remote_configuration", null)
    }

    override fun deleteRemoteConfig() {
        dataAccessor.keyValueStore.delete("remote_configuration")
        // Both stores are cleared so that getRemoteConfiguration cannot fall back to an older copy
        // left in preferences.
        dataAccessor.preference.removeKey("remote_configuration")
    }

    override fun storeConfigSyncTime(time: Long) {
        dataAccessor.preference.putLong("last_config_sync_time", time)
    }

    override fun getConfigSyncTime(): Long {
        // Returns 0 when no sync time has ever been stored.
        return dataAccessor.preference.getLong("last_config_sync_time", 0)
    }

    override fun storeNetworkDataEncryptionKey(encryptionEncodedKey: String) {
        // If Base64 decoding throws, the error is caught and logged, and neither the preference
        // nor the security config is changed.
        try {
            val decodedKeyJson = String(
                Base64.decode(
                    encryptionEncodedKey.toByteArray(),
                    Base64.DEFAULT
                )
            )
            dataAccessor.preference.putString(
                "network_data_encryption_key",
                decodedKeyJson
            )
            // Enables network data security on the instance's init config once the decoded key has
            // been saved.
            sdkInstance.initConfig.networkRequestConfig.networkDataSecurityConfig =
                NetworkDataSecurityConfig(true, "", "")
            return
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag storeNetworkDataEncryptionKey(): "
            }
        }
    }

    override fun getNetworkDataEncryptionKey(): String? {
        return dataAccessor.preference.getString("network_data_encryption_key", null)
    }

    override fun storeMoEngageEnvironment(environment: MoEngageEnvironment) {
        // The enum constant's name is stored so that getMoEngageEnvironment can restore it with
        // valueOf.
        dataAccessor.preference.putString("core_moengage_environment", environment.name)
    }

    override fun getMoEngageEnvironment(): MoEngageEnvironment? {
        val savedEnvironment = dataAccessor.preference.getString(
            "core_moengage_environment",
            null
        ) ?: return null
        // valueOf throws IllegalArgumentException if the stored name matches no
        // MoEngageEnvironment constant.
        return MoEngageEnvironment.valueOf(savedEnvironment)
    }
}
