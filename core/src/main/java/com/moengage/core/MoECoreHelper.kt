package com.moengage.core

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import com.moengage.core.exceptions.SdkNotInitializedException
import com.moengage.core.internal.CoreConstants
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.data.reports.ReportSyncTriggerPoint
import com.moengage.core.internal.data.reports.ReportsManager
import com.moengage.core.internal.global.GlobalCache
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.accountMetaForInstance
import com.moengage.core.listeners.AppBackgroundListener
import com.moengage.core.listeners.IntentPreProcessingListener
import com.moengage.core.listeners.OnDeviceIdAvailableListener
import com.moengage.core.listeners.OnLogoutCompleteListener
import com.moengage.core.listeners.SDKInitialisedListener
import com.moengage.core.listeners.UserDeletionListener
import com.moengage.core.listeners.UserRegistrationListener
import com.moengage.core.model.user.registration.UserRegistrationStatus

/*
 * This is an Helper class for Core Module
 */
@SuppressLint("KotlinNullnessAnnotation")
object MoECoreHelper {

    /**
     * Logout the user from current session. No operation if the default instance is not available.
     *
     * @param context [Context] which will be used to execute logout task
     */
    fun logoutUser(context: Context) {
        // Does nothing when no default instance exists. Unlike getMoEngageDeviceId or
        // registerUser, nothing is thrown.
        SdkInstanceManager.getDefaultInstance()?.logoutUser(context)
    }

    /**
     * Logout the user from current session. No operation if no instance exists for the given app id.
     *
     * @param context [Context] which will be used to execute logout task
     * @param appId [instance Id] The instance identifier for the account for an application
     *
     */
    fun logoutUser(context: Context, appId: String) {
        SdkInstanceManager.getInstanceForAppId(appId)?.logoutUser(context)
    }

    private fun SdkInstance.logoutUser(context: Context) {
        // Every public logout path passes false here, so callers cannot choose this flag.
        CoreInstanceProvider.getControllerForInstance(this).logoutUser(context, false)
    }

    /**
     * Add [OnLogoutCompleteListener] listener so as to receive callback when the user logout is completed
     * @param listener : [OnLogoutCompleteListener]
     */
    fun addLogoutCompleteListener(listener: OnLogoutCompleteListener) {
        SdkInstanceManager.getDefaultInstance()?.addLogoutCompleteListener(listener)
    }

    /**
     * Add [OnLogoutCompleteListener] listener so as to receive callback when the user logout is completed
     *
     * @param appId [instance Id] The instance identifier for the account for an application
     *
     * @param listener : [OnLogoutCompleteListener] Stored in the cache of the instance.
     */

    fun addLogoutCompleteListener(appId: String, listener: OnLogoutCompleteListener) {
        SdkInstanceManager.getInstanceForAppId(appId)?.addLogoutCompleteListener(listener)
    }

    private fun SdkInstance.addLogoutCompleteListener(listener: OnLogoutCompleteListener) {
        // Listeners are kept in the instance's own cache. A listener added before its instance
        // exists is dropped without notice and has to be added again once the instance is
        // available.
        CoreInstanceProvider.getCacheForInstance(this).logoutListeners.add(listener)
    }

    /**
     * Remove the [OnLogoutCompleteListener] listener
     *
     * @param listener : [OnLogoutCompleteListener]
     */
    fun removeLogoutListener(listener: OnLogoutCompleteListener) {
        SdkInstanceManager.getDefaultInstance()?.removeLogoutListener(listener)
    }

    /**
     * Remove the [OnLogoutCompleteListener] listener
     *
     * @param appId [instance Id] The instance identifier for the account for an application
     *
     * @param listener : [OnLogoutCompleteListener]
     */
    fun removeLogoutListener(appId: String, listener: OnLogoutCompleteListener) {
        SdkInstanceManager.getInstanceForAppId(appId)?.removeLogoutListener(listener)
    }

    private fun SdkInstance.removeLogoutListener(listener: OnLogoutCompleteListener) {
        // Removal targets the same instance cache as add. It must name the same instance, default
        // or appId, that the listener was added to, or it has no effect on that listener.
        CoreInstanceProvider.getCacheForInstance(this).logoutListeners.remove(listener)
    }

    /**
     * Add [AppBackgroundListener] listener to receive callback whenever the app moves in/to background.
     *
     * @param listener : [AppBackgroundListener]
     */
    fun addAppBackgroundListener(listener: AppBackgroundListener) {
        SdkInstanceManager.getDefaultInstance()?.addAppBackgroundListener(listener)
    }

    /**
     * Add [AppBackgroundListener] listener to receive callback whenever the app moves in/to background.
     *
     * @param appId [instance Id] The instance identifier for the account for an application
     *
     * @param listener : [AppBackgroundListener]
     */
    fun addAppBackgroundListener(appId: String, listener: AppBackgroundListener) {
        SdkInstanceManager.getInstanceForAppId(appId)?.addAppBackgroundListener(listener)
    }

    private fun SdkInstance.addAppBackgroundListener(listener: AppBackgroundListener) {
        // Kept in the instance cache, so the same rule applies as for logout listeners: nothing is
        // stored while the instance is missing.
        CoreInstanceProvider.getCacheForInstance(this).appBackgroundListeners.add(listener)
    }

    /**
     * Remove the [AppBackgroundListener] listener
     *
     * @param listener : [AppBackgroundListener]
     */
    fun removeAppBackgroundListener(listener: AppBackgroundListener) {
        SdkInstanceManager.getDefaultInstance()?.removeAppBackgroundListener(listener)
    }

    /**
     * Remove the [AppBackgroundListener] listener
     *
     * @param appId [instance Id] The instance identifier for the account for an application
     *
     * @param listener : [AppBackgroundListener]
     */
    fun removeAppBackgroundListener(appId: String, listener: AppBackgroundListener) {
        SdkInstanceManager.getInstanceForAppId(appId)?.removeAppBackgroundListener(listener)
    }

    private fun SdkInstance.removeAppBackgroundListener(listener: AppBackgroundListener) {
        CoreInstanceProvider.getCacheForInstance(this).appBackgroundListeners.remove(listener)
    }

    /**
     * This method returns the instance identifier contained in the given bundle
     *
     * @param bundle : [Bundle] containing the payload
     * @return App-Id in [String] form for particular instance/account, if applicable.
     * Else returns `null`
     */
    fun getInstanceIdentifierFromBundle(bundle: Bundle): String? {
        // Bundle ids always have the "_DEBUG" suffix stripped, e.g. "ABC_DEBUG" gives "ABC". A
        // missing key gives null.
        return bundle.getString(MoEConstants.MOENGAGE_ACCOUNT_IDENTIFIER, null)?.let { accountIdentifier ->
            accountIdentifierFromString(accountIdentifier)
        }
    }

    /**
     * This method returns the instance identifier contained in the given map
     *
     * @param map payload
     * @return App-Id in [String] form for particular instance/account, if applicable.
     * Else returns `null`
     */
    fun getInstanceIdentifierFromMap(map: Map<String, String>): String? {
        // Gives the same result as the bundle variant. The suffix check only skips the helper call
        // for ids without "_DEBUG", which are returned as they are.
        return map[MoEConstants.MOENGAGE_ACCOUNT_IDENTIFIER]?.let { accountIdentifier ->
            if (accountIdentifier.endsWith(CoreConstants.DEBUG_BUILD_IDENTIFIER)) {
                accountIdentifierFromString(accountIdentifier)
            } else {
                accountIdentifier
            }
        }
    }

    // Strips the "_DEBUG" suffix from the identifier, if present.
    private fun accountIdentifierFromString(string: String): String {
        return if (string.endsWith(CoreConstants.DEBUG_BUILD_IDENTIFIER)) {
            // Cuts at the first occurrence of "_DEBUG", so "A_DEBUG_DEBUG" yields "A". The bare
            // string "_DEBUG" yields an empty id.
            string.substring(0, string.indexOf(CoreConstants.DEBUG_BUILD_IDENTIFIER))
        } else {
            string
        }
    }

    /**
     * This method syncs MoEngage reports on the device with the server. Thus, in case any reports are pending they
     * are batched and sent to the server when this method is called.
     *
     * @param context The context needed to init tasks
     */
    fun syncInteractionData(context: Context) {
        SdkInstanceManager.getDefaultInstance()?.syncInteractionData(context)
    }

    /**
     * This method syncs MoEngage reports on the device with the server. Thus, in case any reports are pending they
     * are batched and sent to the server when this method is called.
     *
     * @param context The context needed to init tasks
     * @param appId Instance identifier for the account for an application
     */
    fun syncInteractionData(context: Context, appId: String) {
        SdkInstanceManager.getInstanceForAppId(appId)?.syncInteractionData(context)
    }

    private fun SdkInstance.syncInteractionData(context: Context) {
        // Batching and sending run asynchronously, so this returns before any report reaches the
        // server. The trigger point records that the public sync method started it.
        ReportsManager.batchAndSyncDataAsync(
            context,
            this,
            ReportSyncTriggerPoint.SYNC_INTERACTION_DATA_METHOD_TRIGGERED
        )
    }

    /**
     * This method is used to register a pre processor for intents received by the SDK.
     *
     * @param appId [instance Id] The instance identifier for the account for an application
     *
     * @param listener [IntentPreProcessingListener] Stores in a global listener map.
     */
    fun registerPreProcessingListener(
        appId: String,
        listener: IntentPreProcessingListener
    ) {
        // Stored in GlobalCache keyed by appId with no instance lookup, so no initialised instance
        // is needed at call time. Registering again for the same appId goes through the same
        // setter.
        GlobalCache.setIntentPreProcessingListenerForAppId(appId, listener)
    }

    /**
     * To unregister a [IntentPreProcessingListener].
     *
     * @param listener The listener to be  removed from global listener map.
     *
     * @param appId [instance Id] The instance identifier for the account for an application
     *
     */
    fun unRegisterPreProcessingListener(
        appId: String,
        listener: IntentPreProcessingListener
    ) {
        // Needs both the appId and the same listener object that was registered.
        GlobalCache.removeIntentPreProcessingListenerForAppId(appId, listener)
    }

    /**
     * Sets up the SDK for background mode.
     *
     * @param context [Context] to execute background tasks
     * @param appId onAccountId for which the operation needs to be performed. If [appId] is not passed, default instance will be selected
     */
    @JvmOverloads
    fun setupSdkForBackgroundMode(context: Context, appId: String? = null) {
        // A null appId selects the default instance. If no matching instance exists, the call
        // returns without doing anything.
        val sdkInstance = SdkInstanceManager.getSdkInstance(appId) ?: return
        CoreInstanceProvider.getControllerForInstance(sdkInstance).setupSdkForBackgroundMode(context)
    }

    /**
     * Call this method to get the MoEngage device ID
     *
     * @param context Your context from which this function is called
     * @param listener [OnDeviceIdAvailableListener] Your callback to get the response
     */
    @Throws(SdkNotInitializedException::class)
    fun getMoEngageDeviceId(
        context: Context,
        listener: OnDeviceIdAvailableListener
    ) {
        // The extension returns Unit, which is never null. The elvis throw therefore fires only
        // when no default instance exists, not when fetching the id fails.
        SdkInstanceManager.getDefaultInstance()?.getMoEngageDeviceId(
            context,
            listener
        ) ?: throw SdkNotInitializedException("SDK not initialised with given App-id")
    }

    /**
     * Call this method to get the MoEngage device ID
     *
     * @param context Your context from which this function is called
     * @param appId App-id of the account for which device id should be returned
     * @param listener [OnDeviceIdAvailableListener] Your callback to get the response
     */
    @Throws(SdkNotInitializedException::class)
    fun getMoEngageDeviceId(
        context: Context,
        appId: String,
        listener: OnDeviceIdAvailableListener
    ) {
        // Same rule as the default overload: the exception means no instance is registered for
        // this appId.
        SdkInstanceManager.getInstanceForAppId(appId)
            ?.getMoEngageDeviceId(context, listener)
            ?: throw SdkNotInitializedException("SDK not initialised with given App-id")
    }

    @Throws(SdkNotInitializedException::class)
    private fun SdkInstance.getMoEngageDeviceId(
        context: Context,
        listener: OnDeviceIdAvailableListener
    ) {
        // The device id is delivered through the listener, not returned from this call.
        CoreInstanceProvider.getDeviceIdHandlerForInstance(context, this).getDeviceId(listener)
    }

    /**
     * Call this method to register a user with MoEngage and get a callback if user registration is done successfully.
     *
     * @param data Your unique identifier for the user
     * @param context Your context from which this function is called
     * @param listener [UserRegistrationListener] Your callback if the user registration is successful
     */
    @Throws(SdkNotInitializedException::class)
    fun registerUser(
        context: Context,
        data: String,
        listener: UserRegistrationListener
    ) {
        // Throws only when the default instance is missing. The registration outcome itself
        // arrives through the listener.
        SdkInstanceManager.getDefaultInstance()?.registerUser(
            context,
            data,
            listener
        ) ?: throw SdkNotInitializedException("SDK not initialised with given App-id")
    }

    /**
     * Call this method to register a user with MoEngage and get a callback if user registration is done successfully.
     *
     * @param data Your unique identifier for the user
     * @param context Your context from which this function is called
     * @param listener [UserRegistrationListener] Your callback if the user registration is successful
     * @param appId if multi-instance feature is used, account identifier should be provided to use the given instance. It can be fetched from [getInstanceIdentifierFromBundle]
     */
    @Throws(SdkNotInitializedException::class)
    fun registerUser(
        context: Context,
        appId: String,
        data: String,
        listener: UserRegistrationListener
    ) {
        SdkInstanceManager.getInstanceForAppId(appId)?.registerUser(
            context,
            data,
            listener
        ) ?: throw SdkNotInitializedException("SDK not initialised with given App-id")
    }

    private fun SdkInstance.registerUser(
        context: Context,
        data: String,
        listener: UserRegistrationListener
    ) {
        // The handler is obtained per instance and context, and the result is reported to the
        // listener.
        CoreInstanceProvider.getUserRegistrationHandlerForInstance(context, this).registerUser(data, listener)
    }

    /**
     * Call this method to un-register a user from MoEngage and get a callback if user un-registration is done successfully.
     *
     * @param data Your unique identifier for the user
     * @param context Your context from which this function is called
     * @param listener [UserRegistrationListener] Your callback if the user un-registration is successful
     */
    @Throws(SdkNotInitializedException::class)
    fun unregisterUser(
        context: Context,
        data: String,
        listener: UserRegistrationListener
    ) {
        SdkInstanceManager.getDefaultInstance()?.unregisterUser(
            context,
            data,
            listener
        ) ?: throw SdkNotInitializedException("SDK not initialised with given App-id")
    }

    /**
     * Call this method to un-register a user from MoEngage and get a callback if user un-registration is done successfully.
     *
     * @param data Your unique identifier for the user
     * @param context Your context from which this function is called
     * @param listener [UserRegistrationListener] Your callback if the user un-registration is successful
     * @param appId if multi-instance feature is used, account identifier should be provided to use the given instance. It can be fetched from [getInstanceIdentifierFromBundle]
     */
    @Throws(SdkNotInitializedException::class)
    fun unregisterUser(
        context: Context,
        appId: String,
        data: String,
        listener: UserRegistrationListener
    ) {
        // Looks up the instance through getSdkInstance, while the other appId overloads use
        // getInstanceForAppId. The exception is thrown only when that lookup gives null.
        SdkInstanceManager.getSdkInstance(appId)?.unregisterUser(
            context,
            data,
            listener
        ) ?: throw SdkNotInitializedException("SDK not initialised with given App-id")
    }

    private fun SdkInstance.unregisterUser(
        context: Context,
        data: String,
        listener: UserRegistrationListener
    ) {
        CoreInstanceProvider.getUserRegistrationHandlerForInstance(context, this).unregisterUser(data, listener)
    }

    /**
     * Call this method to check if the user is current registered or not.
     *
     * @param context Your context from which this function is called
     * @return [UserRegistrationStatus] containing user registration status along with the account meta
     */
    @Throws(SdkNotInitializedException::class)
    fun getUserRegistrationStatus(context: Context): UserRegistrationStatus {
        // Unlike the listener-based methods, this returns its answer directly and throws when the
        // default instance is missing.
        return SdkInstanceManager.getDefaultInstance()?.getUserRegistrationStatus(context)
            ?: throw SdkNotInitializedException("SDK not initialised with given App-id")
    }

    /**
     * Call this method to check if the user is current registered or not.
     *
     * @param context Your context from which this function is called
     * @param appId if multi-instance feature is used, account identifier should be provided to use the given instance. It can be fetched from [getInstanceIdentifierFromBundle]
     * @return [UserRegistrationStatus] containing user registration status along with the account meta
     */
    @Throws(SdkNotInitializedException::class)
    fun getUserRegistrationStatus(context: Context, appId: String): UserRegistrationStatus {
        return SdkInstanceManager.getInstanceForAppId(appId)?.getUserRegistrationStatus(context)
            ?: throw SdkNotInitializedException("SDK not initialised with given App-id")
    }

    private fun SdkInstance.getUserRegistrationStatus(context: Context): UserRegistrationStatus {
        // Read on the caller's thread, because the value is returned directly rather than through
        // a callback.
        val isUserRegistered = CoreInstanceProvider.getRepositoryForInstance(context, this).isUserRegistered()
        // Pairs the flag with the account meta, so callers can tell which instance the status
        // belongs to.
        return UserRegistrationStatus(
            accountMetaForInstance(this),
            isUserRegistered
        )
    }

    /**
     * Call this method to get a callback if SDK initialisation of the given app id is complete
     *
     * @param appId App-id of the account for which [listener] should be notified
     * @param listener [SDKInitialisedListener] Your callback if the SDK initialisation is completed
     */
    fun addSDKInitialisedListener(
        appId: String,
        listener: SDKInitialisedListener
    ) {
        // Kept in GlobalCache by appId with no instance lookup, so it can be added before
        // initialisation of that appId has finished.
        GlobalCache.setSdkInitialisedListener(appId, listener)
    }

    /**
     * Call this method to remove the SDK initialise complete listener
     *
     * @param appId App-id of the account for which [listener] was registered
     * @param listener [SDKInitialisedListener] Your callback if the SDK initialisation is completed
     */
    fun removeSDKInitialisedListener(
        appId: String,
        listener: SDKInitialisedListener
    ) {
        // Removes only the listener registered under this appId.
        GlobalCache.removeSdkInitialisedListener(appId, listener)
    }

    /**
     * Delete the user data of the default instance.
     *
     * @param context [Context] Your context from which this function is called
     * @param listener [UserDeletionListener] Your callback if the user data deletion is successful
     */
    @Throws(SdkNotInitializedException::class)
    fun deleteUser(context: Context, listener: UserDeletionListener) {
        // Throws when no default instance exists. Whether the data was deleted is reported only
        // through the listener.
        SdkInstanceManager.getDefaultInstance()?.deleteUser(context, listener)
            ?: throw SdkNotInitializedException("SDK not initialised with given App-id")
    }

    /**
     * Delete the user data of the given instance.
     *
     * @param context [Context] Your context from which this function is called
     * @param appId [String] if multi-instance feature is used, account identifier should be
     * provided to use the given instance. It can be fetched from [getInstanceIdentifierFromBundle].
     * @param listener [UserDeletionListener] Your callback if the user data deletion is successful
     */
    @Throws(SdkNotInitializedException::class)
    fun deleteUser(
        context: Context,
        appId: String,
        listener: UserDeletionListener
    ) {
        // Uses getSdkInstance for the lookup, like unregisterUser. A null result throws
        // SdkNotInitializedException.
        SdkInstanceManager.getSdkInstance(appId)?.deleteUser(context, listener)
            ?: throw SdkNotInitializedException("SDK not initialised with given App-id")
    }

    private fun SdkInstance.deleteUser(
        context: Context,
        listener: UserDeletionListener
    ) {
        // Deletion is delegated to the instance controller, which reports the outcome to the
        // listener.
        CoreInstanceProvider.getControllerForInstance(this).deleteUser(context, listener)
    }
}
