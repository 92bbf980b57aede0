/*
 * Builds the SDK's InitConfig from Android resource values bundled with the app, so initialisation
 * can run from declared resources rather than from code. getInitConfig reads the workspace id
 * first and fails fast if it is blank. It then calls the private builders in turn, each reading
 * its own resource ids and assembling one config object, with nested builders for sub-configs.
 * Every read goes through the Resources.getResource extension, which picks the Resources accessor
 * by InitialisationConfigDataType and casts the result to the caller's type. The only state is the
 * Context, and nothing is cached, so every call reads the resources again.
 */
package com.moengage.core.internal.initialisation

import android.content.Context
import android.content.res.Resources
import com.moengage.core.DataCenter
import com.moengage.core.LogLevel
import com.moengage.core.R
import com.moengage.core.config.CARD_CONFIG_DEFAULT_DATE_FORMAT
import com.moengage.core.config.CARD_CONFIG_DEFAULT_EMPTY_INBOX_IMAGE_RESOURCE_ID
import com.moengage.core.config.CARD_CONFIG_DEFAULT_PLACE_HOLDER_IMAGE_RESOURCE_ID
import com.moengage.core.config.CardConfig
import com.moengage.core.config.DATA_SYNC_CONFIG_DEFAULT_PERIODIC_SYNC_INTERVAL
import com.moengage.core.config.DataSyncConfig
import com.moengage.core.config.DomainConfig
import com.moengage.core.config.FcmConfig
import com.moengage.core.config.INAPP_CONFIG_DEFAULT_INAPP_OPT_OUT_ACTIVITIES
import com.moengage.core.config.InAppConfig
import com.moengage.core.config.LogConfig
import com.moengage.core.config.MoEngageEnvironmentConfig
import com.moengage.core.config.NOTIFICATION_CONFIG_DEFAULT_COLOR_RESOURCE_ID
import com.moengage.core.config.NOTIFICATION_CONFIG_DEFAULT_LARGE_ICON_RESOURCE_ID
import com.moengage.core.config.NOTIFICATION_CONFIG_DEFAULT_SMALL_ICON_RESOURCE_ID
import com.moengage.core.config.NetworkAuthorizationConfig
import com.moengage.core.config.NetworkDataSecurityConfig
import com.moengage.core.config.NetworkRequestConfig
import com.moengage.core.config.NotificationConfig
import com.moengage.core.config.PUSH_CONFIG_DEFAULT_TOKEN_RETRY_INTERVAL
import com.moengage.core.config.ProjectConfig
import com.moengage.core.config.PushConfig
import com.moengage.core.config.PushKitConfig
import com.moengage.core.config.RttConfig
import com.moengage.core.config.ScreenNameTrackingConfig
import com.moengage.core.config.StorageEncryptionConfig
import com.moengage.core.config.StorageSecurityConfig
import com.moengage.core.config.TRACKING_CONFIG_DEFAULT_OPTED_OUT_ACTIVITIES
import com.moengage.core.config.TRACKING_CONFIG_WHITE_LISTED_PACKAGES
import com.moengage.core.config.TrackingOptOutConfig
import com.moengage.core.config.UserRegistrationConfig
import com.moengage.core.exceptions.ConfigurationMismatchError
import com.moengage.core.internal.model.initialisation.InitialisationConfigDataType
import com.moengage.core.internal.model.initialisation.InitialisationConfigSource
import com.moengage.core.model.IntegrationPartner
import com.moengage.core.model.environment.MoEngageEnvironment

/**
 * Holds only the Context whose resources are read and keeps no other state, so getInitConfig,
 * getWorkspaceId and isFileBasedInitialisationEnabled can be called repeatedly and in any order.
 */
internal class InitialisationConfigFileParser(private val context: Context) {

    /**
     * Returns a fully populated InitConfig or throws, so no partly built config escapes.
     * ConfigurationMismatchError comes from a blank workspace id or an unrecognised data center.
     * Errors from the resource reads propagate unchanged, such as a missing resource id or an
     * activity name that Class.forName can't load.
     */
    fun getInitConfig(): InitConfig {

        val workspaceId = getWorkspaceId()

        // This check runs before any other resource is read, so a missing workspace id is reported
        // even when other values are also wrong. getWorkspaceId has already trimmed the text, so a
        // value of spaces only also counts as blank.
        if (workspaceId.isBlank()) {
            throw ConfigurationMismatchError("Workspace id can't be empty")
        }

        val config = InitConfig(workspaceId)

        // Inside apply, this is the Resources object handed to every builder. The data center is
        // resolved first, so a bad data center throws before the class lookups in the tracking and
        // in-app builders run.
        context.resources.apply {
            config.dataCenter = getDataCenter(this)
            config.cardConfig = getCardConfig(this)
            config.push = getPushConfig(this)
            config.log = getLogConfig(this)
            config.trackingOptOut = getTrackingOptOutConfig(this)
            config.rtt = getRttConfig(this)
            config.inApp = getInAppConfig(this)
            config.dataSync = getDataSyncConfig(this)
            config.integrationPartner = getIntegrationPartner(this)
            config.storageSecurityConfig = getStorageSecurityConfig(this)
            config.networkRequestConfig = getNetworkRequestConfig(this)
            config.userRegistrationConfig = getUserRegistrationConfig(this)
            config.environmentConfig = getEnvironmentConfig(this)
            // The source is a constant, not a resource value, and marks this config as coming from
            // the file-based path.
            config.source = InitialisationConfigSource.FILE
            config.projectConfig = getProjectConfig(this)
        }

        return config
    }

    /**
     * For STRING reads, getResource ignores the default and returns the trimmed resource text. For
     * example, " abc " comes back as "abc".
     */
    fun getWorkspaceId(): String = context.resources.getResource(
        InitialisationConfigDataType.STRING,
        R.string.com_moengage_core_workspace_id,
        ""
    )

    /**
     * As with every BOOLEAN read, the true argument is not consulted; the result is whatever the
     * bool resource resolves to.
     */
    fun isFileBasedInitialisationEnabled(): Boolean = context.resources.getResource(
        InitialisationConfigDataType.BOOLEAN,
        R.bool.com_moengage_core_file_based_initialisation_enabled,
        true
    )

    private fun getDataCenter(resources: Resources): DataCenter {

        val center = resources.getResource(
            InitialisationConfigDataType.INTEGER,
            R.integer.com_moengage_core_data_center,
            -1
        )

        // Only the values 1 through 6 and 101 are accepted. For example, 3 gives DATA_CENTER_3,
        // while 0, 7 or any other integer throws ConfigurationMismatchError. The -1 default is
        // never used, because INTEGER reads don't fall back.
        return when (center) {
            1 -> DataCenter.DATA_CENTER_1
            2 -> DataCenter.DATA_CENTER_2
            3 -> DataCenter.DATA_CENTER_3
            4 -> DataCenter.DATA_CENTER_4
            5 -> DataCenter.DATA_CENTER_5
            6 -> DataCenter.DATA_CENTER_6
            101 -> DataCenter.DATA_CENTER_100
            else -> throw ConfigurationMismatchError("Data center not configured properly")
        }
    }

    /**
     * The two image fields hold resource ids, not loaded drawables. Each keeps its R id when that
     * drawable is defined and switches to the matching CARD_CONFIG_DEFAULT constant only when the
     * id is unknown. The date format is passed on as trimmed text.
     */
    private fun getCardConfig(resources: Resources): CardConfig {

        val placeHolderImage = resources.getResource(
            InitialisationConfigDataType.DRAWABLE,
            R.drawable.com_moengage_cards_ui_place_holder_image,
            CARD_CONFIG_DEFAULT_PLACE_HOLDER_IMAGE_RESOURCE_ID
        )

        val inboxEmptyImage = resources.getResource(
            InitialisationConfigDataType.DRAWABLE,
            R.drawable.com_moengage_cards_ui_inbox_empty_image,
            CARD_CONFIG_DEFAULT_EMPTY_INBOX_IMAGE_RESOURCE_ID
        )

        val dateFormat = resources.getResource(
            InitialisationConfigDataType.STRING,
            R.string.com_moengage_cards_ui_date_format,
            CARD_CONFIG_DEFAULT_DATE_FORMAT
        )

        val swipeRefreshEnabled = resources.getResource(
            InitialisationConfigDataType.BOOLEAN,
            R.bool.com_moengage_cards_ui_swipe_refresh_enabled,
            true
        )

        return CardConfig(placeHolderImage, inboxEmptyImage, dateFormat, swipeRefreshEnabled)
    }

    private fun getPushConfig(resources: Resources): PushConfig {

        // This is read as an integer resource and widened to Long, so it is bounded by Int range;
        // for example, 20 becomes 20L.
        val tokenRegistrationRetryInterval = resources.getResource(
            InitialisationConfigDataType.LONG,
            R.integer.com_moengage_push_notification_token_retry_interval,
            PUSH_CONFIG_DEFAULT_TOKEN_RETRY_INTERVAL
        )

        // The three nested push configs are built here and passed positionally, so their order
        // must match PushConfig's constructor.
        val notificationConfig = getNotificationConfig(resources)
        val fcmConfig = getFcmConfig(resources)
        val pushKitConfig = getPushKitConfig(resources)

        return PushConfig(
            tokenRegistrationRetryInterval,
            notificationConfig,
            fcmConfig,
            pushKitConfig
        )
    }

    /**
     * Icons and color use the DRAWABLE/COLOR fallback: each keeps its R id when the resource
     * exists and takes the NOTIFICATION_CONFIG_DEFAULT constant only when the existence probe
     * throws. The four flags are plain bool resources passed positionally, so their order must
     * match NotificationConfig's constructor.
     */
    private fun getNotificationConfig(resources: Resources): NotificationConfig {

        val smallIcon = resources.getResource(
            InitialisationConfigDataType.DRAWABLE,
            R.drawable.com_moengage_push_notification_small_icon,
            NOTIFICATION_CONFIG_DEFAULT_SMALL_ICON_RESOURCE_ID
        )

        val largeIcon = resources.getResource(
            InitialisationConfigDataType.DRAWABLE,
            R.drawable.com_moengage_push_notification_large_icon,
            NOTIFICATION_CONFIG_DEFAULT_LARGE_ICON_RESOURCE_ID
        )

        val color = resources.getResource(
            InitialisationConfigDataType.COLOR,
            R.color.com_moengage_push_notification_color,
            NOTIFICATION_CONFIG_DEFAULT_COLOR_RESOURCE_ID
        )

        val multiplePushInDrawer = resources.getResource(
            InitialisationConfigDataType.BOOLEAN,
            R.bool.com_moengage_push_multiple_notification_in_drawer_enabled,
            false
        )

        val backStackEnabled = resources.getResource(
            InitialisationConfigDataType.BOOLEAN,
            R.bool.com_moengage_push_building_back_stack_enabled,
            true
        )

        val largeIconDisplayOptions = resources.getResource(
            InitialisationConfigDataType.BOOLEAN,
            R.bool.com_moengage_push_large_icon_display_enabled,
            true
        )

        val directPostingForHeads = resources.getResource(
            InitialisationConfigDataType.BOOLEAN,
            R.bool.com_moengage_push_direct_posting_for_heads_up_enabled,
            false
        )

        return NotificationConfig(
            smallIcon,
            largeIcon,
            color,
            multiplePushInDrawer,
            backStackEnabled,
            largeIconDisplayOptions,
            directPostingForHeads
        )
    }

    /**
     * This is a single bool resource; the true default is not consulted.
     */
    private fun getFcmConfig(resources: Resources): FcmConfig {

        val fcmTokenRegistrationEnabled = resources.getResource(
            InitialisationConfigDataType.BOOLEAN,
            R.bool.com_moengage_fcm_registration_enabled,
            true
        )

        return FcmConfig(fcmTokenRegistrationEnabled)
    }

    private fun getPushKitConfig(resources: Resources): PushKitConfig {

        val voipTokenRegistrationEnabled = resources.getResource(
            InitialisationConfigDataType.BOOLEAN,
            R.bool.com_moengage_push_kit_registration_enabled,
            false
        )

        return PushKitConfig(voipTokenRegistrationEnabled)
    }

    private fun getLogConfig(resources: Resources): LogConfig {

        // The raw integer from the resource is passed to LogConfig, with no check that it equals
        // any LogLevel value. The INFO default is not used.
        val logLevel = resources.getResource(
            InitialisationConfigDataType.INTEGER,
            R.integer.com_moengage_core_log_level,
            LogLevel.INFO.value
        )

        val isLoggingEnabledForRelease = resources.getResource(
            InitialisationConfigDataType.BOOLEAN,
            R.bool.com_moengage_core_log_enabled_for_release_build,
            false
        )

        return LogConfig(logLevel, isLoggingEnabledForRelease)
    }

    private fun getTrackingOptOutConfig(resources: Resources): TrackingOptOutConfig {

        val carrierTrackingEnabled = resources.getResource(
            InitialisationConfigDataType.BOOLEAN,
            R.bool.com_moengage_core_carrier_tracking_enabled,
            true
        )

        val deviceAttributeTrackingEnabled = resources.getResource(
            InitialisationConfigDataType.BOOLEAN,
            R.bool.com_moengage_core_device_attribute_tracking_enabled,
            true
        )

        // The activity names are loaded as classes, as the config holds them.
        val optedOutActivities = resources.getResource(
            InitialisationConfigDataType.STRING_LIST,
            R.array.com_moengage_core_screen_tracking_opt_out_activities,
            TRACKING_CONFIG_DEFAULT_OPTED_OUT_ACTIVITIES
        )

        // Screen-name settings are built by a separate builder and nested into the tracking
        // opt-out config.
        val screenNameTrackingConfig = getScreenNameTrackingConfig(resources)

        return TrackingOptOutConfig(
            carrierTrackingEnabled,
            deviceAttributeTrackingEnabled,
            optedOutActivities,
            screenNameTrackingConfig
        )
    }

    private fun getScreenNameTrackingConfig(resources: Resources): ScreenNameTrackingConfig {

        val packageFilteringEnabled = resources.getResource(
            InitialisationConfigDataType.BOOLEAN,
            R.bool.com_moengage_core_screen_tracking_package_filtering_enabled,
            false
        )

        // STRING_SET turns the string array into a Set<String>, so a package listed twice
        // collapses into one entry. Unlike STRING_LIST, no class lookup happens here.
        val whiteListedPackages = resources.getResource(
            InitialisationConfigDataType.STRING_SET,
            R.array.com_moengage_core_screen_tracking_whitelisted_packages,
            TRACKING_CONFIG_WHITE_LISTED_PACKAGES
        )

        return ScreenNameTrackingConfig(packageFilteringEnabled, whiteListedPackages)
    }

    private fun getRttConfig(resources: Resources): RttConfig {

        val isRttBackgroundSyncEnabled = resources.getResource(
            InitialisationConfigDataType.BOOLEAN,
            R.bool.com_moengage_rtt_background_sync_enabled,
            true
        )

        return RttConfig(isRttBackgroundSyncEnabled)
    }

    private fun getInAppConfig(resources: Resources): InAppConfig {

        // This uses the same class lookup as the tracking opt-out list, so every entry must be
        // loadable. Repeated names yield one class, because the result is a Set.
        val optedOutActivities = resources.getResource(
            InitialisationConfigDataType.STRING_LIST,
            R.array.com_moengage_inapp_display_opt_out_activities,
            INAPP_CONFIG_DEFAULT_INAPP_OPT_OUT_ACTIVITIES
        )

        val isInAppDisplayNewActivityEnabled = resources.getResource(
            InitialisationConfigDataType.BOOLEAN,
            R.bool.com_moengage_inapp_show_in_new_activity_enabled,
            false
        )

        return InAppConfig(optedOutActivities, isInAppDisplayNewActivityEnabled)
    }

    private fun getDataSyncConfig(resources: Resources): DataSyncConfig {

        val isPeriodicDataSyncEnabled = resources.getResource(
            InitialisationConfigDataType.BOOLEAN,
            R.bool.com_moengage_core_periodic_data_sync_enabled,
            true
        )

        // The interval is an integer resource widened to Long, which caps it at Int range;
        // DataSyncConfig receives the three values in the order they are read.
        val periodicDataSyncInterval = resources.getResource(
            InitialisationConfigDataType.LONG,
            R.integer.com_moengage_core_periodic_data_sync_interval,
            DATA_SYNC_CONFIG_DEFAULT_PERIODIC_SYNC_INTERVAL
        )

        val isBackgroundFlushEnabled = resources.getResource(
            InitialisationConfigDataType.BOOLEAN,
            R.bool.com_moengage_core_background_data_sync_enabled,
            true
        )

        return DataSyncConfig(
            isPeriodicDataSyncEnabled,
            periodicDataSyncInterval,
            isBackgroundFlushEnabled
        )
    }

    private fun getIntegrationPartner(resources: Resources): IntegrationPartner? {

        // getString never yields null, so partner is the trimmed, lowercased text. The nullable
        // type and null default exist only to fit the generic cast.
        val partner: String? = resources.getResource<String?>(
            InitialisationConfigDataType.STRING,
            R.string.com_moengage_core_integration_partner,
            null
        )?.lowercase()

        // The lowercased text must equal a partner's value exactly. Any other text, including an
        // empty string, returns null.
        return if (partner == IntegrationPartner.SEGMENT.value) {
            IntegrationPartner.SEGMENT
        } else if (partner == IntegrationPartner.M_PARTICLE.value) {
            IntegrationPartner.M_PARTICLE
        } else {
            null
        }
    }

    private fun getStorageSecurityConfig(resources: Resources): StorageSecurityConfig {
        // Storage security here is built from the encryption flag alone.
        return StorageSecurityConfig(getStorageEncryptionConfig(resources))
    }

    private fun getStorageEncryptionConfig(resources: Resources): StorageEncryptionConfig {

        val storageEncryptionEnabled = resources.getResource(
            InitialisationConfigDataType.BOOLEAN,
            R.bool.com_moengage_core_storage_encryption_enabled,
            false
        )

        return StorageEncryptionConfig(storageEncryptionEnabled)
    }

    /**
     * Builds the security and authorization sub-configs, reads the connection-caching flag, then
     * builds the domain config, and passes all four positionally to NetworkRequestConfig.
     */
    private fun getNetworkRequestConfig(resources: Resources): NetworkRequestConfig {

        val networkDataSecurityConfig = getNetworkDataSecurityConfig(resources)
        val networkAuthorizationConfig = getNetworkAuthorizationConfig(resources)

        val shouldCacheConnection = resources.getResource(
            InitialisationConfigDataType.BOOLEAN,
            R.bool.com_moengage_core_should_cache_connection,
            true
        )

        val domainConfig = getDomainConfig(resources)

        return NetworkRequestConfig(
            networkDataSecurityConfig,
            networkAuthorizationConfig,
            shouldCacheConnection,
            domainConfig
        )
    }

    private fun getNetworkDataSecurityConfig(resources: Resources): NetworkDataSecurityConfig {

        val isDataEncryptionEnabled = resources.getResource(
            InitialisationConfigDataType.BOOLEAN,
            R.bool.com_moengage_core_network_encryption_enabled,
            false
        )

        // Both keys are read as trimmed strings and passed on as they are. Nothing here decodes or
        // validates them, or ties them to the encryption flag.
        val debugEncryptionKey = resources.getResource(
            InitialisationConfigDataType.STRING,
            R.string.com_moengage_core_encryption_encoded_debug_key,
            ""
        )

        val releaseEncryptionKey = resources.getResource(
            InitialisationConfigDataType.STRING,
            R.string.com_moengage_core_encryption_encoded_release_key,
            ""
        )

        return NetworkDataSecurityConfig(
            isDataEncryptionEnabled,
            debugEncryptionKey,
            releaseEncryptionKey
        )
    }

    private fun getNetworkAuthorizationConfig(resources: Resources): NetworkAuthorizationConfig {

        // The two JWT flags are independent bool resources; nothing here makes one depend on the
        // other.
        val isJwtAuthorizationModeEnabled = resources.getResource(
            InitialisationConfigDataType.BOOLEAN,
            R.bool.com_moengage_core_jwt_authorization_enabled,
            false
        )

        val isJwtAuthorizationSupportedForAllUsers = resources.getResource(
            InitialisationConfigDataType.BOOLEAN,
            R.bool.com_moengage_core_authorization_enabled_all_users,
            false
        )

        return NetworkAuthorizationConfig(
            isJwtAuthorizationModeEnabled,
            isJwtAuthorizationSupportedForAllUsers
        )
    }

    private fun getDomainConfig(resources: Resources): DomainConfig {

        // The custom base domain is trimmed text handed to DomainConfig without any format check.
        val customBaseDomain = resources.getResource(
            InitialisationConfigDataType.STRING,
            R.string.com_moengage_core_custom_base_domain,
            ""
        )

        return DomainConfig(customBaseDomain)
    }

    private fun getUserRegistrationConfig(resources: Resources): UserRegistrationConfig {

        val isRegistrationEnabled = resources.getResource(
            InitialisationConfigDataType.BOOLEAN,
            R.bool.com_moengage_core_user_registration_enabled,
            false
        )

        return UserRegistrationConfig(isRegistrationEnabled)
    }

    private fun getEnvironmentConfig(resources: Resources): MoEngageEnvironmentConfig {
        return MoEngageEnvironmentConfig(getEnvironment(resources))
    }

    private fun getEnvironment(resources: Resources): MoEngageEnvironment {

        val environment = resources.getResource(
            InitialisationConfigDataType.STRING,
            R.string.com_moengage_core_environment,
            "DEFAULT"
        )

        // Matching ignores case and surrounding spaces: " Live " trims to "Live", lowercases to
        // "live" and maps to LIVE. Any other text, such as "staging", falls to DEFAULT rather than
        // failing.
        return when (environment.lowercase()) {
            "LIVE".lowercase() -> MoEngageEnvironment.LIVE
            "TEST".lowercase() -> MoEngageEnvironment.TEST
            else -> MoEngageEnvironment.DEFAULT
        }
    }

    private fun getProjectConfig(resources: Resources): ProjectConfig {

        // Unlike the workspace id, the project id is not checked for blankness, so an empty value
        // passes straight into ProjectConfig.
        val projectId = resources.getResource(
            InitialisationConfigDataType.STRING,
            R.string.com_moengage_core_project_id,
            ""
        )

        return ProjectConfig(projectId)
    }

    /**
     * Reads one resource by the requested kind and casts it to T, which is inferred from
     * defaultValue. defaultValue is returned only for DRAWABLE and COLOR when the id is unknown.
     * Every other kind reads the resource directly, so a missing id raises
     * Resources.NotFoundException.
     */
    private inline fun <reified T> Resources.getResource(
        dataType: InitialisationConfigDataType,
        resId: Int,
        defaultValue: T
    ): T {
        val resource: Any? = when (dataType) {
            // The text is trimmed so that stray whitespace in XML values doesn't reach ids,
            // domains, keys or the enum matching done by callers.
            InitialisationConfigDataType.STRING -> getString(resId).trim()
            InitialisationConfigDataType.INTEGER -> getInteger(resId)
            // There is no long resource accessor, so LONG values come from an int resource and
            // can't exceed Int range.
            InitialisationConfigDataType.LONG -> getInteger(resId).toLong()
            InitialisationConfigDataType.BOOLEAN -> getBoolean(resId)
            // Each entry must be a fully qualified class name that Class.forName can load;
            // otherwise ClassNotFoundException escapes to getInitConfig. toSet then drops
            // duplicate classes.
            InitialisationConfigDataType.STRING_LIST -> getStringArray(resId).map { Class.forName(it) }.toSet()
            InitialisationConfigDataType.STRING_SET -> getStringArray(resId).toSet()
            // Drawables and colours fall back to the default when the resource isn't defined
            InitialisationConfigDataType.DRAWABLE -> try {
                // This is called only to probe that the id exists. Its result is discarded, and
                // the id itself, not the drawable, becomes the value.
                getResourceTypeName(resId)
                resId
            } catch (e: Resources.NotFoundException) {
                defaultValue
            }
            // This is the same existence probe as for DRAWABLE, so the config stores a color
            // resource id rather than a resolved color value.
            InitialisationConfigDataType.COLOR -> try {
                getResourceTypeName(resId)
                resId
            } catch (e: Resources.NotFoundException) {
                defaultValue
            }
        }

        // Because T is reified, this cast checks T's class at run time. A data type paired with a
        // default of a different type fails with ClassCastException, but element types inside a
        // Set are not checked.
        return resource as T
    }
}
