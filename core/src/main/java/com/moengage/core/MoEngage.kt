package com.moengage.core

import android.app.Application
import com.moengage.core.config.CardConfig
import com.moengage.core.config.DataSyncConfig
import com.moengage.core.config.FcmConfig
import com.moengage.core.config.InAppConfig
import com.moengage.core.config.LogConfig
import com.moengage.core.config.MoEngageEnvironmentConfig
import com.moengage.core.config.NetworkRequestConfig
import com.moengage.core.config.NotificationConfig
import com.moengage.core.config.PushKitConfig
import com.moengage.core.config.RttConfig
import com.moengage.core.config.StorageSecurityConfig
import com.moengage.core.config.TrackingOptOutConfig
import com.moengage.core.config.UserRegistrationConfig
import com.moengage.core.exceptions.ConfigurationMismatchError
import com.moengage.core.internal.initialisation.InitConfig
import com.moengage.core.internal.initialisation.InitialisationConfigFileParser
import com.moengage.core.internal.initialisation.InitialisationHandler
import com.moengage.core.internal.logger.Logger
import com.moengage.core.model.IntegrationPartner
import com.moengage.core.model.SdkState
import kotlin.ReplaceWith
import kotlin.jvm.JvmStatic

/**
 * The entry point of the SDK.
 */
class MoEngage constructor(
    internal val builder: Builder
) {

    /**
     * A builder class containing information and configuration data to be used by the SDK.
     * Updates to the data specified in the builder should be done before initialising
     * the instance of the SDK.
     *
     * @param [application] An instance of [Application].
     * @param [appId] Your app ID.
     * @param [dataCenter] The data center you want the data to be stored at, depending upon your account location.
     */
    class Builder internal constructor(
        internal val application: Application,
        val appId: String,
        dataCenter: DataCenter,
        fileConfig: InitConfig?
    ) {

        constructor(application: Application, appId: String, dataCenter: DataCenter) :
            this(application, appId, dataCenter, null)

        /**
         * A builder class containing information and configuration data for the SDK.
         * Uses [DataCenter.DATA_CENTER_1] as the data center.
         *
         * @param [application] An instance of [Application].
         * @param [appId] Your app ID.
         */
        @Deprecated(
            message = "This constructor is deprecated since version 12.8.00 and " +
                    "will be removed in 14.00.00" +
                    "Use MoEngage.Builder(Application, YOUR_APP_ID, DataCenter) constructor instead.",
            ReplaceWith("MoEngage.Builder(Application, YOUR_APP_ID, DataCenter)", "com.moengage.core")
        )
        /**
         * Delegates to the primary constructor with DATA_CENTER_1, so data lands there unless
         * setDataCenter is called later.
         */
        constructor(application: Application, appId: String) : this(
            application,
            appId,
            DataCenter.DATA_CENTER_1
        )

        /**
         * The [InitConfig] instance holding all the data for initialisation.
         */
        val initConfig: InitConfig = (fileConfig ?: InitConfig(appId)).apply {
            // The data center is not kept as a builder property. It is written straight into
            // initConfig here, so the deprecated setDataCenter and the deprecated two-argument
            // constructor both take effect only through initConfig.
            this.dataCenter = dataCenter
        }

        /**
         * The new instance holds this same builder, not a copy. Setter calls made on the builder
         * after build() still change the initConfig that the built instance refers to.
         */
        fun build(): MoEngage {
            return MoEngage(this)
        }

        /**
         * Sets the interval for push token retry. Values of 5 or less are ignored.
         */
        fun setTokenRetryInterval(tokenRetryInterval: Long): Builder {
            // The check is strict, so 5 is ignored and 6 is stored. An ignored value leaves
            // whatever interval initConfig.push already held, and the builder is still returned so
            // chained calls go on.
            if (tokenRetryInterval > 5) {
                initConfig.push.tokenRetryInterval = tokenRetryInterval
            }
            return this
        }

        /**
         * Sets the data center to store data associated with the workspace.
         * @param [dataCenter] The data center to store the data associated with the workspace.
         */
        @Deprecated(
            message = "This method is deprecated since version 12.8.00 and will be" +
                    " removed in 14.00.00" +
                    "Use MoEngage.Builder(Application, YOUR_APP_ID, DataCenter) " +
                    "constructor for passing Data Center",
            ReplaceWith("MoEngage.Builder(Application, YOUR_APP_ID, DataCenter)", "com.moengage.core")
        )
        /**
         * Overwrites the data center given to the constructor, and the last call wins.
         */
        fun setDataCenter(dataCenter: DataCenter): Builder {
            initConfig.dataCenter = dataCenter
            return this
        }

        /**
         * Allows you to set up configuration for FCM data.
         * @param [config] Call this method if you are using Firebase Cloud Messaging (FCM) to receive push notifications.
         */
        fun configureFcm(config: FcmConfig): Builder {
            // Each configure method replaces the whole config object rather than merging into it,
            // so calling the same method twice keeps only the second config.
            initConfig.push.fcm = config
            return this
        }

        /**
         * Allows you to modify various aspects of MoEngage cards.
         * @param [config] Provide [CardConfig] to control card display properties.
         */
        fun configureCards(config: CardConfig): Builder {
            initConfig.cardConfig = config
            return this
        }

        /**
         * Allows you to modify what Tracking Opt Out operations can be performed on the SDK.
         * @param [config] Provide [TrackingOptOutConfig] to control what Tracking Opt Out operations
         * can be performed on the SDK.
         */
        fun configureTrackingOptOut(config: TrackingOptOutConfig): Builder {
            initConfig.trackingOptOut = config
            return this
        }

        /**
         * Use it to enable realtime campaign delivery to the user's device.
         * @param [config] Use to enable realtime campaign delivery to the user's device.
         */
        fun configureRealTimeTrigger(config: RttConfig): Builder {
            initConfig.rtt = config
            return this
        }

        /**
         * Use to enable MoEngage to receive push notification via PushKit.
         * @param [config] Configure the PushKit feature.
         */
        fun configurePushKit(config: PushKitConfig): Builder {
            initConfig.push.pushKit = config
            return this
        }

        /**
         * Use to set the notification meta data configuration.
         * @param [config] Includes a [NotificationConfig] instance
         */
        fun configureNotificationMetaData(config: NotificationConfig): Builder {
            initConfig.push.meta = config
            return this
        }

        /**
         * Use for in-app configuration.
         * @param [config] Includes an [InAppConfig] instance
         */
        fun configureInApps(config: InAppConfig): Builder {
            initConfig.inApp = config
            return this
        }

        /**
         * Use for data-sync configuration
         * @param [config] Includes a [DataSyncConfig] instance
         */
        fun configureDataSync(config: DataSyncConfig): Builder {
            initConfig.dataSync = config
            return this
        }

        /**
         * Use to set MoEngage logger configuration
         * @param [config] Includes a [LogConfig] instance
         */
        fun configureLogs(config: LogConfig): Builder {
            initConfig.log = config
            return this
        }

        /**
         * Call this method if you are using an integration partner in your app.
         * @param [partner] The integration partner.
         */
        fun enablePartnerIntegration(partner: IntegrationPartner): Builder {
            initConfig.integrationPartner = partner
            return this
        }

        /**
         * Call this method to configure the storage-security configurations.
         */
        fun configureStorageSecurity(config: StorageSecurityConfig): Builder {
            initConfig.storageSecurityConfig = config
            return this
        }

        /**
         * Call this method to configure the network request configurations.
         */
        fun configureNetworkRequest(config: NetworkRequestConfig): Builder {
            initConfig.networkRequestConfig = config
            return this
        }

        /**
         * Call this method to configure the user registration configurations.
         */
        fun configureUserRegistration(config: UserRegistrationConfig): Builder {
            initConfig.userRegistrationConfig = config
            return this
        }

        /**
         * Configure the environment in which MoEngage will perform initialisation.
         */
        fun configureMoEngageEnvironment(config: MoEngageEnvironmentConfig): Builder {
            initConfig.environmentConfig = config
            return this
        }
    }

    companion object {

        /**
         * One handler lives in the companion and is shared by every initialise and configure call,
         * whether it targets the default instance or any other.
         */
        private val initialisationHandler = InitialisationHandler()

        @JvmStatic
        @Throws(IllegalStateException::class)
        fun initialiseDefaultInstance(moEngage: MoEngage) {
            // true marks the instance as the default one, and every default-instance entry point
            // passes it.
            initSdk(moEngage, true)
        }

        @JvmStatic
        @Throws(IllegalStateException::class)
        fun initialiseDefaultInstance(moEngage: MoEngage, sdkState: SdkState) {
            initSdk(moEngage, true, sdkState)
        }

        @JvmStatic
        @Throws(IllegalStateException::class)
        fun initialiseInstance(moEngage: MoEngage) {
            // false registers a non-default instance, and every initialiseInstance and configure
            // entry point passes it.
            initSdk(moEngage, false)
        }

        @JvmStatic
        @Throws(IllegalStateException::class)
        fun initialiseInstance(moEngage: MoEngage, sdkState: SdkState) {
            initSdk(moEngage, false, sdkState)
        }

        /**
         * Initialises the default instance from the app's resources when
         * `com_moengage_core_file_based_initialisation_enabled` is true.
         *
         * @throws [ConfigurationMismatchError] for a blank workspace id or an unknown data center.
         */
        @JvmStatic
        @Throws(IllegalStateException::class)
        fun initialiseDefaultInstance(application: Application) {
            val parser = InitialisationConfigFileParser(application)
            if (!parser.isFileBasedInitialisationEnabled()) {
                Logger.print { "Core_MoEngage initialiseDefaultInstance(): file based initialisation disabled" }
                return
            }
            val initConfig = parser.getInitConfig()
            initSdk(Builder(application, initConfig.appId, initConfig.dataCenter, initConfig).build(), true)
        }

        @Throws(IllegalStateException::class)
        private fun initSdk(moEngage: MoEngage, isDefaultInstance: Boolean) {
            initialisationHandler.initialiseSdk(moEngage, isDefaultInstance)
        }

        /**
         * Same as the two-argument initSdk, but it also forwards the SdkState the caller asked the
         * SDK to start in.
         */
        private fun initSdk(
            moEngage: MoEngage,
            isDefaultInstance: Boolean,
            sdkState: SdkState
        ) {
            initialisationHandler.initialiseSdk(moEngage, isDefaultInstance, sdkState)
        }

        /**
         * Use this init function to configure the SDK with kotlin DSL.
         * Please make sure that only one of init function is always being called at
         * a time for initialisation.
         */
        @Throws(IllegalStateException::class)
        fun initialiseInstance(
            application: Application,
            workspaceId: String,
            dataCenter: DataCenter,
            builderConfig: Builder.() -> Unit
        ) {
            val builder = Builder(application, workspaceId, dataCenter)
            // The DSL block runs against the fresh builder before build(), so every setter it
            // calls is already in initConfig when initialisation starts. An exception thrown
            // inside the block stops the call before any initialisation.
            builderConfig.invoke(builder)
            // Goes through the builder-based overload, so the DSL path and the Java-style path
            // share the same handler call.
            initialiseInstance(builder.build())
        }

        /**
         * Use this init function to configure the SDK with kotlin DSL.
         * Please make sure that only one of init function is always being called at
         * a time for initialisation.
         */
        @Throws(IllegalStateException::class)
        fun initialiseInstance(
            application: Application,
            workspaceId: String,
            dataCenter: DataCenter,
            sdkState: SdkState,
            builderConfig: Builder.() -> Unit
        ) {
            val builder = Builder(application, workspaceId, dataCenter)
            builderConfig.invoke(builder)
            // The SdkState is passed on unchanged, and the DSL block has already run by this
            // point.
            initialiseInstance(builder.build(), sdkState)
        }

        /**
         * Use this init function to configure the SDK with kotlin DSL.
         * Please make sure that only one of init function is always being called at
         * a time for initialisation.
         */
        @Throws(IllegalStateException::class)
        fun initialiseDefaultInstance(
            application: Application,
            workspaceId: String,
            dataCenter: DataCenter,
            builderConfig: Builder.() -> Unit
        ) {
            val builder = Builder(application, workspaceId, dataCenter)
            builderConfig.invoke(builder)
            // Same flow as the non-default DSL variant, but it registers this workspace as the
            // default instance.
            initialiseDefaultInstance(builder.build())
        }

        /**
         * Use this init function to configure the SDK with kotlin DSL.
         * Please make sure that only one of init function is always being called at
         * a time for initialisation.
         */
        @Throws(IllegalStateException::class)
        fun initialiseDefaultInstance(
            application: Application,
            workspaceId: String,
            dataCenter: DataCenter,
            sdkState: SdkState,
            builderConfig: Builder.() -> Unit
        ) {
            val builder = Builder(application, workspaceId, dataCenter)
            builderConfig.invoke(builder)
            initialiseDefaultInstance(builder.build(), sdkState)
        }

        @JvmStatic
        @Throws(IllegalStateException::class)
        fun configureForDefaultInstance(
            builder: Builder,
            integrationPartner: IntegrationPartner
        ) {
            // Mutates the caller's builder and replaces any partner set earlier through
            // enablePartnerIntegration. The change stays on that builder after this call.
            builder.enablePartnerIntegration(integrationPartner)
            initSdk(builder.build(), true)
        }

        @JvmStatic
        @Throws(IllegalStateException::class)
        fun configure(builder: Builder, integrationPartner: IntegrationPartner) {
            builder.enablePartnerIntegration(integrationPartner)
            // Non-default counterpart of configureForDefaultInstance, and like it, it overwrites
            // the partner already on the builder.
            initSdk(builder.build(), false)
        }
    }
}
