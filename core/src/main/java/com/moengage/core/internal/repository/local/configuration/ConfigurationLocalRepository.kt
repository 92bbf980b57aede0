package com.moengage.core.internal.repository.local.configuration

import com.moengage.core.model.environment.MoEngageEnvironment

/**
 * Persists remote config, its sync time, the network encryption key and the environment. Nullable
 * getters return null when nothing is stored.
 */
internal interface ConfigurationLocalRepository {

    /**
     * Store the remote SDK configuration.
     */
    fun storeRemoteConfiguration(configurationString: String)

    /**
     * Fetch the remote configuration stored.
     */
    fun getRemoteConfiguration(): String?

    /**
     * Delete the stored remote configuration.
     */
    fun deleteRemoteConfig()

    /**
     * Save the time when the config sync was done.
     */
    fun storeConfigSyncTime(time: Long)

    /**
     * Return the time when the config sync was done.
     */
    fun getConfigSyncTime(): Long

    /**
     * Save the encryption key for network data encryption.
     */
    fun storeNetworkDataEncryptionKey(encryptionEncodedKey: String)

    /**
     * Return the network data encryption key.
     */
    fun getNetworkDataEncryptionKey(): String?

    /**
     * Saves the MoEngage SDK Environment.
     */
    fun storeMoEngageEnvironment(environment: MoEngageEnvironment)

    /**
     * Fetch the MoEngage SDK Environment.
     */
    fun getMoEngageEnvironment(): MoEngageEnvironment?
}
