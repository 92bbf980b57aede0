package com.moengage.core

import android.content.Context
import androidx.annotation.NonNull
import com.moengage.core.config.JavaScriptConfig
import com.moengage.core.internal.ComplianceHelper
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.global.GlobalCache
import com.moengage.core.internal.global.GlobalState
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance

/**
 * Provides APIs to control the SDK's runtime states.
 */
object MoESdkStateHelper {

    /**
     * Every log line from this object is prefixed with this tag so it can be filtered.
     */
    private const val TAG = "Core_MoESdkStateHelper"

    /**
     * Enables the MoEngage SDK in case it was disabled using the {@link #disableSdk(Context)} API.
     *
     * @param context: Context object
     */
    @JvmStatic
    fun enableSdk(context: Context) {
        try {
            // With no default instance this is a silent no-op, so calling it before any instance
            // exists has no effect.
            val instance = SdkInstanceManager.defaultInstance ?: return
            ComplianceHelper(instance).enableSdk(context)
        } catch (exception: Exception) {
            // Only the SDK enable/disable calls catch exceptions and log them; the tracking,
            // logging and state APIs below let exceptions reach the caller.
            Logger.print(LogLevel.ERROR, exception) { "$TAG enableSdk() : " }
        }
    }

    /**
     * Enables the MoEngage SDK for the specific workspace identified by appId, in case it was disabled using the {@link #disableSdk(Context, String)} API.
     *
     * @param context: Context object
     * @param appId App ID of the workspace
     */
    @JvmStatic
    fun enableSdk(context: Context, appId: String) {
        try {
            // An unknown appId returns quietly, so the call cannot tell the caller that nothing
            // was enabled.
            val instance = SdkInstanceManager.getInstanceForAppId(appId) ?: return
            ComplianceHelper(instance).enableSdk(context)
        } catch (exception: Exception) {
            Logger.print(LogLevel.ERROR, exception) { "$TAG enableSdk() : " }
        }
    }

    /**
     * API to disable the entire MoEngage SDK.
     *
     * @param context: Context object.
     */
    @JvmStatic
    fun disableSdk(context: Context) {
        try {
            // The ComplianceHelper is built fresh on each call, so any lasting disabled state
            // lives outside this helper.
            val instance = SdkInstanceManager.defaultInstance ?: return
            ComplianceHelper(instance).disableSdk(context)
        } catch (exception: Exception) {
            Logger.print(LogLevel.ERROR, exception) { "$TAG disableSdk() : " }
        }
    }

    /**
     *
     * API to disable the MoEngage SDK for specific workspace identified by appId.
     *
     * @param context: Context object.
     * @param appId App ID of the workspace
     */
    @JvmStatic
    fun disableSdk(context: Context, appId: String) {
        try {
            // An unknown appId returns quietly and leaves every other workspace untouched.
            val instance = SdkInstanceManager.getInstanceForAppId(appId) ?: return
            ComplianceHelper(instance).disableSdk(context)
        } catch (exception: Exception) {
            Logger.print(LogLevel.ERROR, exception) { "$TAG disableSdk() : " }
        }
    }

    /**
     * The API enables the MoEngage SDK to track the user data.
     *
     * @param context: Context object
     * @see [MoESdkStateHelper.disableDataTracking]
     */
    @JvmStatic
    fun enableDataTracking(context: Context) {
        // This method has no try/catch, so a failure inside ComplianceHelper propagates to the
        // caller.
        val instance = SdkInstanceManager.defaultInstance ?: return
        ComplianceHelper(instance).enableDataTracking(context)
    }

    /**
     * The API enables the MoEngage SDK to track the user data.
     *
     * @param context: Context object
     * @see [MoESdkStateHelper.disableDataTracking]
     */
    @JvmStatic
    fun enableDataTracking(context: Context, appId: String) {
        val instance = SdkInstanceManager.getInstanceForAppId(appId) ?: return
        ComplianceHelper(instance).enableDataTracking(context)
    }

    /**
     * The API disables the MoEngage SDK to track the user data.
     *
     * @param context: Context object
     * @see [MoESdkStateHelper.enableDataTracking]
     */
    @JvmStatic
    fun disableDataTracking(context: Context) {
        val instance = SdkInstanceManager.defaultInstance ?: return
        ComplianceHelper(instance).disableDataTracking(context)
    }

    /**
     * The API disables the MoEngage SDK to track the user data.
     *
     * @param context: Context object
     * @param appId: unique app ID of the workspace
     * @see [MoESdkStateHelper.enableDataTracking]
     */
    @JvmStatic
    fun disableDataTracking(@NonNull context: Context, @NonNull appId: String) {
        // An unknown appId returns without any effect, and no other workspace is affected.
        val instance = SdkInstanceManager.getInstanceForAppId(appId) ?: return
        ComplianceHelper(instance).disableDataTracking(context)
    }

    /**
     * The API disables all the logs for the SDK.
     *
     * @see [MoESdkStateHelper.enableAllLogs]
     */
    @JvmStatic
    fun disableAllLogs() {
        // This is a process-wide flag, not tied to any instance, so it affects every workspace.
        GlobalState.loggingEnabled = false
    }

    /**
     * The API configures the usage of java script in the SDK. You can configure JavaScriptConfig to enable or disable
     * js injection into inapps.
     *
     * @param config: configuration to enable or disable js injection
     */
    @JvmStatic
    fun configureJavascriptUsage(config: JavaScriptConfig) {
        // The config is stored globally rather than per instance, so the latest call applies to
        // all workspaces.
        GlobalCache.jsConfig = config
    }

    /**
     * The API enables the android id tracking in the sdk
     *
     * @param context: context to get sdk instance
     * @see [MoESdkStateHelper.disableAndroidIdTracking]
     */
    @JvmStatic
    fun enableAndroidIdTracking(context: Context) {
        // With no default instance the call is dropped and nothing is recorded for later.
        val instance = SdkInstanceManager.defaultInstance ?: return
        ComplianceHelper(instance).enableAndroidIdTracking(context)
    }

    /**
     * The API enables the android id tracking in the sdk
     *
     * @param context: context to get sdk instance
     * @param appId: unique app ID of the workspace
     * @see [MoESdkStateHelper.disableAndroidIdTracking]
     */
    @JvmStatic
    fun enableAndroidIdTracking(context: Context, appId: String) {
        val instance = SdkInstanceManager.getInstanceForAppId(appId) ?: return
        ComplianceHelper(instance).enableAndroidIdTracking(context)
    }

    /**
     * The API disables the android id tracking in the sdk
     *
     * @param context: context to get sdk instance
     * @see [MoESdkStateHelper.enableAndroidIdTracking]
     */
    @JvmStatic
    fun disableAndroidIdTracking(context: Context) {
        val instance = SdkInstanceManager.defaultInstance ?: return
        ComplianceHelper(instance).disableAndroidIdTracking(context)
    }

    /**
     * The API disables the android id tracking in the sdk
     *
     * @param context: context to get sdk instance
     * @param appId: unique app ID of the workspace
     * @see [MoESdkStateHelper.enableAndroidIdTracking]
     */
    @JvmStatic
    fun disableAndroidIdTracking(context: Context, appId: String) {
        val instance = SdkInstanceManager.getInstanceForAppId(appId) ?: return
        ComplianceHelper(instance).disableAndroidIdTracking(context)
    }

    /**
     * The API enables the ad id tracking in the sdk
     *
     * @param context: context to get sdk instance
     * @see [MoESdkStateHelper.disableAdIdTracking]
     */
    @JvmStatic
    fun enableAdIdTracking(context: Context) {
        // With no default instance the call is dropped and nothing is recorded for later.
        val instance = SdkInstanceManager.defaultInstance ?: return
        ComplianceHelper(instance).enableAdIdTracking(context)
    }

    /**
     * The API enables the ad id tracking in the sdk
     *
     * @param context: context to get sdk instance
     * @param appId: unique app ID of the workspace
     * @see [MoESdkStateHelper.disableAdIdTracking]
     */
    @JvmStatic
    fun enableAdIdTracking(context: Context, appId: String) {
        val instance = SdkInstanceManager.getInstanceForAppId(appId) ?: return
        ComplianceHelper(instance).enableAdIdTracking(context)
    }

    /**
     * The API disables the ad id tracking in the sdk
     *
     * @param context: context to get sdk instance
     * @see [MoESdkStateHelper.enableAdIdTracking]
     */
    @JvmStatic
    fun disableAdIdTracking(context: Context) {
        val instance = SdkInstanceManager.defaultInstance ?: return
        ComplianceHelper(instance).disableAdIdTracking(context)
    }

    /**
     * The API disables the ad id tracking in the sdk
     *
     * @param context: context to get sdk instance
     * @param appId: unique app ID of the workspace
     * @see [MoESdkStateHelper.enableAdIdTracking]
     */
    @JvmStatic
    fun disableAdIdTracking(context: Context, appId: String) {
        val instance = SdkInstanceManager.getInstanceForAppId(appId) ?: return
        ComplianceHelper(instance).disableAdIdTracking(context)
    }

    /**
     * The API disables the integration validator on sdk
     */
    @JvmStatic
    fun disableIntegrationValidator() {
        // This is a global switch, and this object offers no call that sets it back to true.
        GlobalState.integrationValidatorEnabled = false
    }

    /**
     * The API enables all the logs irrespective of the sdk being initialised or not.
     *
     * @see [MoESdkStateHelper.disableAllLogs]
     */
    @JvmStatic
    fun enableAllLogs() {
        // Also undoes disableAllLogs.
        GlobalState.loggingEnabled = true
        GlobalState.instanceAgnosticLogsEnabled = true
    }

    /**
     * The API will return a boolean value to indicate if the sdk is enabled or the sdk is disabled.
     *
     * @param context: context to get sdk instance
     * @param appId: unique app ID of the workspace
     */
    @JvmStatic
    @JvmOverloads
    fun isSdkEnabled(context: Context, appId: String? = null): Boolean {
        // A null appId falls back to the default instance, so Java callers get a single-argument
        // overload through JvmOverloads.
        val sdkInstance: SdkInstance? = if (appId != null) {
            SdkInstanceManager.getInstanceForAppId(appId)
        } else {
            SdkInstanceManager.defaultInstance
        }
        // When no instance exists for the appId or as default, this reports disabled rather than
        // throwing.
        val instance = sdkInstance ?: return false
        return CoreInternalHelper.getSdkStatus(context, instance).isEnabled
    }

    /**
     * The API will return a boolean value to indicate if the default instance of sdk is Initialized or not.
     */
    @JvmStatic
    fun isSdkInitialised() : Boolean {
        // With no default instance this returns false, the same as an instance that exists but is
        // not initialised.
        val instance = SdkInstanceManager.defaultInstance ?: return false
        return CoreInstanceProvider.getCacheForInstance(instance).instanceState.isInitialized()
    }

    /**
     * The API will return a boolean value to indicate if the sdk of the provided appId identified workspace is Initialised or not.
     */
    @JvmStatic
    fun isSdkInitialised(appId: String) : Boolean {
        // An appId with no registered instance yields false, not an error.
        val instance: SdkInstance = SdkInstanceManager.getInstanceForAppId(appId) ?: return false
        return CoreInstanceProvider.getCacheForInstance(instance).instanceState.isInitialized()
    }

    /**
     * The API enables the device id tracking via preferences for the sdk instance identified by the appId.
     *
     * @param context: context to get sdk instance
     * @param appId: unique app ID of the workspace
     *
     * @see [MoESdkStateHelper.disableDeviceIdTracking]
     */
    @JvmStatic
    @JvmOverloads
    fun enableDeviceIdTracking(context: Context, appId: String? = null) {
        // The lookup takes the nullable appId directly, and when no instance resolves the
        // preference is not stored.
        val instance = SdkInstanceManager.getSdkInstance(appId) ?: return
        CoreInternalHelper.storeDeviceIdPreference(context, instance, true)
    }

    /**
     * The API disables the device id tracking via preferences for the sdk instance identified by the appId.
     *
     * @param context: context to get sdk instance
     * @param appId: unique app ID of the workspace
     *
     * @see [MoESdkStateHelper.enableDeviceIdTracking]
     */
    @JvmStatic
    @JvmOverloads
    fun disableDeviceIdTracking(context: Context, appId: String? = null) {
        val instance = SdkInstanceManager.getSdkInstance(appId) ?: return
        // This shares the lookup in enableDeviceIdTracking, so both calls resolve the same
        // instance for the same appId.
        CoreInternalHelper.storeDeviceIdPreference(context, instance, false)
    }
}
