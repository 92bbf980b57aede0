/*
 * Collects every SDK setting as constructor arguments, each defaulting to that config's default,
 * and turns them into a MoEngage instance. Data flows one way: the stored values are passed
 * through a chain of MoEngage.Builder calls inside build(), and the finished builder is handed to
 * the MoEngage constructor. The class keeps no mutable state, so build() can be called more than
 * once and each call starts from a fresh builder.
 */
package com.moengage.core.ktx

import android.app.Application
import com.moengage.core.DataCenter
import com.moengage.core.MoEngage
import com.moengage.core.config.CardConfig
import com.moengage.core.config.DataSyncConfig
import com.moengage.core.config.FcmConfig
import com.moengage.core.config.InAppConfig
import com.moengage.core.config.LogConfig
import com.moengage.core.config.NetworkRequestConfig
import com.moengage.core.config.NotificationConfig
import com.moengage.core.config.PUSH_CONFIG_DEFAULT_TOKEN_RETRY_INTERVAL
import com.moengage.core.config.PushKitConfig
import com.moengage.core.config.RttConfig
import com.moengage.core.config.StorageSecurityConfig
import com.moengage.core.config.TrackingOptOutConfig
import com.moengage.core.config.UserRegistrationConfig
import com.moengage.core.internal.initialisation.DEFAULT_DATA_CENTER
import com.moengage.core.model.IntegrationPartner

/**
 * A Builder Object with Kotlin Related Features.
 *
 * This component is responsible for the initialization of the [MoEngage] Object.
 *
 * ```
 * fun initialiseMoEngage() = MoEngageBuilderKtx(
 *      application = application,
 *      appId = "<insert_app_id_here",
 *      dataCenter = DataCenter.DATA_CENTER_1
 * ).build()
 * ```
 */
@Deprecated(
    "This builder is deprecated and will be removed in 14.00.00",
    replaceWith = ReplaceWith("Use MoEngage.Builder"),
    level = DeprecationLevel.WARNING
)
/**
 * All fields are private read-only values, so callers pass only the settings that differ from the
 * defaults, usually by named arguments; dataCenter falls back to DEFAULT_DATA_CENTER and
 * integrationPartner to null, which means no partner.
 */
class MoEngageBuilderKtx(
    private val application: Application,
    private val appId: String,
    private val notificationConfig: NotificationConfig = NotificationConfig.defaultConfig(),
    private val fcmConfig: FcmConfig = FcmConfig.defaultConfig(),
    private val pushKitConfig: PushKitConfig = PushKitConfig.defaultConfig(),
    private val rttConfig: RttConfig = RttConfig.defaultConfig(),
    private val tokenRetryInterval: Long = PUSH_CONFIG_DEFAULT_TOKEN_RETRY_INTERVAL,
    private val inAppConfig: InAppConfig = InAppConfig.defaultConfig(),
    private val logConfig: LogConfig = LogConfig.defaultConfig(),
    private val cardConfig: CardConfig = CardConfig.defaultConfig(),
    private val dataSyncConfig: DataSyncConfig = DataSyncConfig.defaultConfig(),
    private val optOutConfig: TrackingOptOutConfig = TrackingOptOutConfig.defaultConfig(),
    private val dataCenter: DataCenter = DEFAULT_DATA_CENTER,
    private val integrationPartner: IntegrationPartner? = null,
    private val storageSecurityConfig: StorageSecurityConfig = StorageSecurityConfig.defaultConfig(),
    private val networkRequestConfig: NetworkRequestConfig = NetworkRequestConfig.defaultConfig(),
    private val userRegistrationConfig: UserRegistrationConfig = UserRegistrationConfig.defaultConfig()
) {

    /**
     * Builds the [MoEngage] Object.
     */
    fun build(): MoEngage {
        // Application, appId and dataCenter go to the Builder constructor, while every other
        // setting is applied by a chained call, one per field.
        val builder = MoEngage.Builder(application, appId, dataCenter)
            .configureNotificationMetaData(notificationConfig)
            .configureFcm(fcmConfig)
            .configurePushKit(pushKitConfig)
            .configureRealTimeTrigger(rttConfig)
            .setTokenRetryInterval(tokenRetryInterval)
            .configureInApps(inAppConfig)
            .configureLogs(logConfig)
            .configureCards(cardConfig)
            .configureDataSync(dataSyncConfig)
            .configureTrackingOptOut(optOutConfig)
            .configureStorageSecurity(storageSecurityConfig)
            .configureNetworkRequest(networkRequestConfig)
            .configureUserRegistration(userRegistrationConfig)

        // Partner integration is enabled only when a partner was given; with the default null the
        // builder's own partner setting is left untouched.
        if (integrationPartner != null) {
            // The private val lets Kotlin smart-cast integrationPartner to non-null here.
            builder.enablePartnerIntegration(integrationPartner)
        }

        // No reference to the builder is kept, so each build() call yields a separate MoEngage
        // instance.
        return MoEngage(builder)
    }
}
