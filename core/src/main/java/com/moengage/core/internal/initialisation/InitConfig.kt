/*
 * Holds the mutable settings the SDK is initialised with, tied to the workspace id passed to the
 * constructor. Most properties start from their type's defaultConfig() value and can be replaced
 * one by one. Serialization uses the custom InitConfigSerializer named in the annotation instead
 * of a generated serializer.
 */
package com.moengage.core.internal.initialisation

import com.moengage.core.DataCenter
import com.moengage.core.config.CardConfig
import com.moengage.core.config.DataSyncConfig
import com.moengage.core.config.InAppConfig
import com.moengage.core.config.LogConfig
import com.moengage.core.config.MoEngageEnvironmentConfig
import com.moengage.core.config.NetworkRequestConfig
import com.moengage.core.config.ProjectConfig
import com.moengage.core.config.PushConfig
import com.moengage.core.config.RttConfig
import com.moengage.core.config.StorageSecurityConfig
import com.moengage.core.config.TrackingOptOutConfig
import com.moengage.core.config.UserRegistrationConfig
import com.moengage.core.internal.model.initialisation.InitialisationConfigSource
import com.moengage.core.internal.serializers.InitConfigSerializer
import com.moengage.core.model.IntegrationPartner
import kotlinx.serialization.Serializable

/**
 * Fixed shared default for the data center, set to DATA_CENTER_1.
 */
internal val DEFAULT_DATA_CENTER: DataCenter = DataCenter.DATA_CENTER_1

/**
 * Configuration the SDK is initialised with. Every config starts from its default.
 *
 * @property appId workspace id of the account.
 */
@Serializable(with = InitConfigSerializer::class)
class InitConfig(var appId: String) {

    var dataCenter: DataCenter = DEFAULT_DATA_CENTER

    var cardConfig: CardConfig = CardConfig.defaultConfig()

    var push: PushConfig = PushConfig.defaultConfig()

    var log: LogConfig = LogConfig.defaultConfig()

    var trackingOptOut: TrackingOptOutConfig = TrackingOptOutConfig.defaultConfig()

    var rtt: RttConfig = RttConfig.defaultConfig()

    var inApp: InAppConfig = InAppConfig.defaultConfig()

    var dataSync: DataSyncConfig = DataSyncConfig.defaultConfig()

    /**
     * Unlike the other settings, this has no default object and stays null until a partner is
     * assigned.
     */
    var integrationPartner: IntegrationPartner? = null

    var storageSecurityConfig: StorageSecurityConfig = StorageSecurityConfig.defaultConfig()

    var networkRequestConfig: NetworkRequestConfig = NetworkRequestConfig.defaultConfig()

    var userRegistrationConfig: UserRegistrationConfig = UserRegistrationConfig.defaultConfig()

    /**
     * EnvironmentHandler.setupEnvironment stores this environment and compares it with the stored
     * one. A change it counts as a switch clears stored module and core data.
     */
    var environmentConfig: MoEngageEnvironmentConfig = MoEngageEnvironmentConfig.defaultConfig()

    /**
     * Internal, so code outside the module cannot change it, and it stays SOURCE_CODE unless set
     * internally.
     */
    internal var source: InitialisationConfigSource = InitialisationConfigSource.SOURCE_CODE

    internal var projectConfig: ProjectConfig = ProjectConfig.defaultConfig()
}
