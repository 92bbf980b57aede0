/*
 * Holds the core module's shared keys and limits in one internal object. Attribute names, event
 * names, header names, timing delays and defaults are all here, and other code reads them by name
 * instead of repeating literals. Each `const val` is inlined at compile time wherever it is used.
 * Because the object is `internal`, that code is limited to this module, and it picks up a changed
 * value only after it is rebuilt. The one non-const member is the event set, which is built once
 * when the object is first initialized.
 */
package com.moengage.core.internal

internal object CoreConstants {

    const val MODULE_TAG = "Core_"

    const val BASE_TAG = "MoEngage"

    /**
     * Event Attributes
     */
    const val EVENT_ATTRIBUTE_NAME_LOGOUT_TYPE = "type"
    /**
     * Pairs with EVENT_ATTRIBUTE_NAME_LOGOUT_TYPE as a key and value. ATTR_INTEGRATION_TYPE also
     * holds "type", so the two constants share a string but are kept separate per context.
     */
    const val EVENT_ATTRIBUTE_VALUE_LOGOUT_TYPE_FORCED = "forced"

    /**
     * Events
     */
    const val EVENT_ACTIVITY_NAME = "ACTIVITY_NAME"
    /**
     * These action names are also listed in DEFAULT_GDPR_WHITELIST_EVENTS below, so renaming one
     * changes that set's contents as well.
     */
    const val EVENT_ACTION_ACTIVITY_START = "EVENT_ACTION_ACTIVITY_START"
    const val EVENT_ACTION_DEVICE_ATTRIBUTE = "EVENT_ACTION_DEVICE_ATTRIBUTE"
    const val EVENT_ACTION_USER_ATTRIBUTE = "EVENT_ACTION_USER_ATTRIBUTE"

    /**
     * Generic Android parameters.
     */
    const val GENERIC_PARAM_V2_KEY_OS = "os"
    const val GENERIC_PARAM_V2_KEY_FCM_PUSH_ID = "push_id"
    const val GENERIC_PARAM_V2_KEY_APP_ID = "app_id"
    const val GENERIC_PARAM_V2_KEY_UUID = "unique_id"
    const val GENERIC_PARAM_V2_KEY_ANDROID_ID = "android_id"
    const val GENERIC_PARAM_V2_KEY_APP_VERSION = "app_ver"
    const val GENERIC_PARAM_V2_KEY_OS_VERSION = "os_ver"
    const val GENERIC_PARAM_V2_KEY_SDK_VERSION = "sdk_ver"
    const val GENERIC_PARAM_V2_KEY_TIMESTAMP = "device_ts"
    const val GENERIC_PARAM_V2_KEY_TIMEZONE = "device_tz"
    const val GENERIC_PARAM_V2_KEY_TIMEZONE_OFFSET = "device_tz_offset"
    const val GENERIC_PARAM_V2_KEY_MODEL = "model"
    const val GENERIC_PARAM_V2_KEY_APP_VERSION_NAME = "app_version_name"
    const val GENERIC_PARAM_V2_KEY_GAID = "moe_gaid"
    const val GENERIC_PARAM_V2_KEY_PUSH_SERVER = "moe_push_ser"
    const val GENERIC_PARAM_KEY_NW_TYPE = "networkType"
    const val PARAM_DEVICE_DRM_ID = "moe_drm_id"
    const val REQUEST_ATTR_QUERY_PARAMS = "query_params"
    const val GENERIC_PARAM_V2_KEY_OEM_TOKEN = "mi_push_id"
    const val GENERIC_PARAM_KEY_OS_TYPE = "moe_os_type"

    const val EVENT_APP_UPDATE = "UPDATE"
    const val EVENT_APP_INSTALL = "INSTALL"
    const val FROM_VERSION = "VERSION_FROM"
    const val TO_VERSION = "VERSION_TO"
    const val VERSION = "VERSION"
    const val TIME_OF_INSTALL = "INSTALLED_TIME"
    const val TIME_OF_UPDATE = "UPDATED_ON"

    /**
     * 60 * 60 * 1000 = 3,600,000 ms. The `L` suffix makes the whole product a Long.
     */
    const val CONFIG_API_SYNC_DELAY = 60 * 60 * 1000L // One hour
    const val MAX_TEST_DEVICE_TIME = 60L

    /**
     * This is a count of items, not a time value.
     */
    const val REPORTS_BATCH_SIZE = 100
    const val ATTRIBUTE_WIDGET_ID = "widget_id"

    const val PUSH_EXTRA_INAPP_META = "moe_inapp"
    const val PUSH_EXTRA_INAPP_LEGACY_META = "moe_inapp_cid"

    const val LOCALE_COUNTRY = "LOCALE_COUNTRY"
    const val LOCALE_COUNTRY_DISPLAY = "LOCALE_COUNTRY_DISPLAY"
    const val LOCALE_LANGUAGE = "LOCALE_LANGUAGE"
    const val LOCALE_LANGUAGE_DISPLAY = "LOCALE_LANGUAGE_DISPLAY"
    const val LOCALE_DISPLAY = "LOCALE_DISPLAY"
    const val LOCALE_COUNTRY_ISO3 = "LOCALE_COUNTRY_ISO3"
    const val LOCALE_LANGUAGE_ISO3 = "LOCALE_LANGUAGE_ISO3"

    const val ATTRIBUTE_COUPON_CODE = "coupon_code"

    const val ATTR_MOE_GAID = "MOE_GAID"
    const val ATTR_IS_LAT = "MOE_ISLAT"

    const val REQUEST_HEADER_APP_KEY = "MOE-APPKEY"

    const val ATTR_INTERACTION_VIEWS_COUNT = "viewsCount"
    const val ATTR_INTERACTION_VIEWS_INFO = "viewsInfo"
    const val ATTR_SDK_IDENTIFIERS = "identifiers"
    const val ATTR_BATCH_ID = "bid"
    const val ATTR_SDK_META = "meta"
    const val REQUEST_HEADER_REQUEST_ID = "MOE-REQUEST-ID"
    const val ATTR_INTEGRATIONS = "integrations"
    const val ATTR_INTEGRATION_TYPE = "type"
    const val ATTR_INTEGRATION_VERSION = "version"
    const val ATTR_DEVICE_ADD_RESPONSE = "dev_add_res"
    const val REQUEST_ATTR_REQUEST_TIME = "request_time"
    const val REQUEST_ATTR_DEVICE_PREFERENCE = "dev_pref"
    const val REQUEST_ATTR_DATA_TRACKING_PREFERENCE = "e_t_p"

    /**
     * Kept as its own suffix string, not joined to any other constant here.
     */
    const val DEBUG_BUILD_IDENTIFIER = "_DEBUG"

    /**
     * User attributes
     * */
    const val USER_ATTRIBUTE_USER_MOBILE = "USER_ATTRIBUTE_USER_MOBILE"
    const val USER_ATTRIBUTE_USER_NAME = "USER_ATTRIBUTE_USER_NAME"
    const val USER_ATTRIBUTE_USER_FIRST_NAME = "USER_ATTRIBUTE_USER_FIRST_NAME"
    const val USER_ATTRIBUTE_USER_LAST_NAME = "USER_ATTRIBUTE_USER_LAST_NAME"
    const val USER_ATTRIBUTE_USER_EMAIL = "USER_ATTRIBUTE_USER_EMAIL"
    const val USER_ATTRIBUTE_USER_LOCATION = "last_known_location"
    const val USER_ATTRIBUTE_USER_BDAY = "USER_ATTRIBUTE_USER_BDAY"
    const val USER_ATTRIBUTE_UNIQUE_ID = "USER_ATTRIBUTE_UNIQUE_ID"
    const val USER_ATTRIBUTE_USER_GENDER = "USER_ATTRIBUTE_USER_GENDER"
    const val USER_ATTRIBUTE_USER_PUSH_PREFERENCE = "USER_PUSH_PREFERENCE"
    const val UNIQUE_USER_IDENTIFIER = "uid"
    const val USER_ATTRIBUTE_SEGMENT_ID = "USER_ATTRIBUTE_SEGMENT_ID"
    const val USER_ATTRIBUTE_M_PARTICLE_ID = "USER_ATTRIBUTE_MPARTICLE_ID"

    /**
     * Event Constants
     */

    // Cards
    const val EVENT_CARD_DELIVERED = "MOE_CARD_DELIVERED"
    const val EVENT_CARD_IMPRESSION = "MOE_CARD_IMPRESSION"
    const val EVENT_CARD_CLICKED = "MOE_CARD_CLICKED"
    const val EVENT_CARD_DISMISSED = "MOE_CARD_DISMISSED"
    const val EVENT_INBOX_OPEN = "MOE_CARD_INBOX_CLICKED"
    //In-App
    const val EVENT_IN_APP_SHOWN = "MOE_IN_APP_SHOWN"
    const val EVENT_IN_APP_CLICKED = "MOE_IN_APP_CLICKED"
    const val EVENT_IN_APP_AUTO_DISMISS = "MOE_IN_APP_AUTO_DISMISS"
    const val EVENT_IN_APP_DISMISSED = "MOE_IN_APP_DISMISSED"

    //Notification
    const val EVENT_NOTIFICATION_RECEIVED = "NOTIFICATION_RECEIVED_MOE"
    const val EVENT_NOTIFICATION_CLICKED = "NOTIFICATION_CLICKED_MOE"
    const val EVENT_NOTIFICATION_DISMISSED = "MOE_NOTIFICATION_DISMISSED"
    const val EVENT_NOTIFICATION_SHOWN = "MOE_NOTIFICATION_SHOWN"
    const val EVENT_NOTIFICATION_PERMISSION_ALLOWED = "MOE_PUSH_PERMISSION_STATE_ALLOWED"
    const val EVENT_NOTIFICATION_PERMISSION_BLOCKED = "MOE_PUSH_PERMISSION_STATE_BLOCKED"
    const val EVENT_NOTIFICATION_OFFLINE = "NOTIFICATION_OFFLINE_MOE"
    const val EVENT_CAMPAIGN_SCHEDULED = "DT_CAMPAIGN_SCHEDULED"

    //Push
    const val TOKEN_EVENT = "TOKEN_EVENT"

    //Generic Engagement
    const val EVENT_APP_RATED = "MOE_APP_RATED"
    const val EVENT_LOGOUT = "MOE_LOGOUT"
    const val MOE_APP_EXIT_EVENT = "MOE_APP_EXIT"
    const val EVENT_ACTION_COUPON_CODE_COPY = "EVENT_ACTION_COUPON_CODE_COPY"

    /**
     * Campaign attributes
     * */
    const val MOE_CAMPAIGN_ID = "campaign_id"
    const val MOE_CAMPAIGN_NAME = "campaign_name"

    /**
     * Unique Identifiers.
     */
    const val KEY_MOENGAGE_UNIQUE_ID = "APP_UUID"

    /**
     * PUSH Service.
     * */
    const val PUSH_SERVICE_FCM = "FCM"
    const val PUSH_SERVICE_MI_PUSH = "MI_PUSH"
    const val PUSH_SERVICE_PUSH_KIT = "HMS_PUSH"

    /**
     * Device manufacturer
     * */
    const val MANUFACTURER_HUAWEI = "HUAWEI"
    const val MANUFACTURER_VIVO = "VIVO"

    /**
     * Extras
     * */
    const val EXTRA_IS_EMBEDDED_WEB_VIEW = "isEmbeddedWebView"

    /**
     * Upper bound on threads, kept as an Int count.
     */
    const val MAX_THREAD_POOL_SIZE_BACK_GROUND_SYNC = 5

    /**
     * Device Encryption
     * */

    const val ENCRYPTION_FAIL_MESSAGE = "Encryption failed!"
    /**
     * The two failure codes are negative and differ, -1 versus -2, so a caller can tell them
     * apart. Keep them distinct if either one is changed.
     */
    const val ENCRYPTION_FAIL = -1
    const val ENCRYPTION_MODULE_MISSING = -2

    /**
     * The three tracking defaults differ: Android ID and GAID start off (false), and device ID
     * starts on (true).
     */
    const val DEFAULT_ANDROID_ID_TRACKING_STATE: Boolean = false
    const val DEFAULT_GAID_TRACKING_STATE: Boolean = false
    const val DEFAULT_DEVICE_ID_TRACKING_STATE: Boolean = true

    // Mi Push
    const val MI_REGION_ATTRIBUTE_NAME = "mi_push_region"

    const val DEVICE_ATTRIBUTE_NOTIFICATION_PERMISSION_STATE = "moe_push_opted" // notification state

    /**
     * 12 * 60 * 60 * 1000L = 43,200,000 ms, twelve times CONFIG_API_SYNC_DELAY. It stays a Long
     * because of the `L` suffix.
     */
    const val CONFIG_API_BACKGROUND_MODE_SYNC_DELAY = 12 * 60 * 60 * 1000L

    //Push Permission prompt
    const val MOE_NOTIFICATION_PERMISSION_REQUEST_ATTEMPTED = "MOE_NOTIFICATION_PERMISSION_REQUEST_ATTEMPTED"
    /**
     * A small whole-number cap; its unit is attempts, not time.
     */
    const val MAX_REQUEST_NOTIFICATION_PERMISSION_ATTEMPT = 2
    const val EVENT_ATTRIBUTE_FLOW = "flow"
    const val DEVICE_ATTRIBUTE_DEVICE_TYPE = "deviceType"

    const val HEADER_MOE_PAYLOAD_ENC_ALGO = "MOE-PAYLOAD-ENC-ALGO"
    const val NETWORK_API_ENCRYPTION_ALGO = "V2"
    const val HEADER_MOE_PAYLOAD_ENC_KEY_VERSION = "MOE-PAYLOAD-ENC-KEY-VERSION"
    const val HEADER_MOE_PAYLOAD_AUTHORIZATION = "Authorization"
    const val AUTHORIZATION_TOKEN_TYPE = "Bearer"
    const val HEADER_MOE_PAYLOAD_AUTH_VERSION = "MOENGAGE-AUTH-VERSION"
    const val NETWORK_AUTHORIZATION_VERSION = "v1"
    /**
     * Typed Long while the attempt cap below is an Int, so code that mixes them needs an explicit
     * conversion.
     */
    const val NETWORK_CONFIG_DEFAULT_DEVICE_AUTHORIZATION_RETRY_INTERVAL = 60L
    /*
     * RSA encryption public key to use for encrypting the payload.
     */
    const val RSA_ENCRYPTION_PUBLIC_KEY =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuejZIFAZj58pWiERt2wmXqd" +
                "JEJ9Vs3x0ipfO8rncfnUF5OtP1pk0biHuSHi2PWtFd25gmvVlGA8tydOn/eUGsB0S" +
                "w8vtTe7/TD+jbz0afS9cqRKAwatVEV7dEdxpYREeyXLb83sXAvfTqnv+C8OyEieWK" +
                "opbL+3oALMg/4t5QebB90jOaPavFbWyBPpSwDjdI2eMZP82ZQr6Micx3aTKvTCp89" +
                "Tz5ZqfyUqH6E9ybaneATFMM4gno174+fz1IjJ8G0k/p55/OM+lNFDspfH2qBdnmdZ" +
                "U4IPqd0IcicG5Z1fDeRvhLi6XAto2WSiRoC8wYrvOCkdZLa+DOQErQVph5wIDAQAB"
    const val HEADER_JWTOKEN = "JWToken"
    /**
     * Long, like the authorization retry interval above.
     */
    const val USER_REGISTRATION_CONFIG_DEFAULT_RETRY_INTERVAL = 10L
    const val MAX_RETRY_COUNT_FOR_DEVICE_AUTHENTICATION = 5

    const val APPLICATION_STATE_FOREGROUND = "foreground"
    const val APPLICATION_STATE_BACKGROUND = "background"
    const val DELETE_USER_KEY_IDENTITY_TYPE = "identity_type"
    const val DELETE_USER_KEY_IDENTITY_VALUE = "identity_value"

    const val RESPONSE_ATTR_MESSAGE = "message"

    /**
     * Computed in Int arithmetic: 24 * 60 * 60 * 1000 = 86,400,000, which is below Int.MAX_VALUE
     * (2,147,483,647). Any factor that pushes it past that limit would overflow before a Long
     * could hold it, unlike the `L`-suffixed delays above.
     */
    const val MINIMUM_DELAY_PERMISSION_TRACKING = 24 * 60 * 60 * 1000 // 24hours

    //Default whitelist events
    val DEFAULT_GDPR_WHITELIST_EVENTS = setOf(
            EVENT_NOTIFICATION_RECEIVED,
            EVENT_NOTIFICATION_CLICKED,
            EVENT_ACTION_COUPON_CODE_COPY,
            TOKEN_EVENT, EVENT_IN_APP_SHOWN,
            EVENT_IN_APP_CLICKED,
            EVENT_IN_APP_AUTO_DISMISS,
            EVENT_IN_APP_DISMISSED,
            EVENT_APP_RATED,
            EVENT_CARD_DELIVERED,
            EVENT_CARD_IMPRESSION,
            EVENT_CARD_CLICKED,
            EVENT_CARD_DISMISSED,
            EVENT_INBOX_OPEN,
            EVENT_NOTIFICATION_OFFLINE,
            EVENT_CAMPAIGN_SCHEDULED, EVENT_ACTION_ACTIVITY_START,
            MOE_APP_EXIT_EVENT, EVENT_APP_INSTALL, EVENT_APP_UPDATE)

    /**
     * This name is not part of DEFAULT_GDPR_WHITELIST_EVENTS.
     */
    const val INSTALL_REFERRER_EVENT = "MOE_INSTALL_REFERRER"

    // Partner Integration constants.
    const val M_PARTICLE_KIT_CLASS_PATH = "com.moengage.mparticle.kits.MoEngageKit"
    const val SEGMENT_DESTINATION_CLASS_PATH = "com.segment.analytics.kotlin.destinations.moengage.MoEngageDestination"
    const val KMM_CONDITION_EVALUATOR_CLASS_PATH = "com.moengage.condition.evaluator.ConditionEvaluator"

    //TV Specific constants
    const val APPLICATION_STATE = "appState"
    /**
     * These are plain string values grouped together; each one is a separate constant with no link
     * between them in this object.
     */
    const val FIRE_TV_IDENTIFIER = "amazon.hardware.fire_tv"
    const val PLATFORM_VALUE_ANDROID = "ANDROID"
    const val PLATFORM_VALUE_TV = "TV"
    const val OS_TYPE_ANDROID_TV = "AndroidTV"
    const val OS_TYPE_FIRE_TV = "FireOS"

    //Configuration Authority sync delay time
    const val AUTHORITY_SYNC_DELAY_TIME = 60 * 60 * 1000  //Default 1 hour
}
