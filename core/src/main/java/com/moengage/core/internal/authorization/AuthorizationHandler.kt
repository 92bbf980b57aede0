package com.moengage.core.internal.authorization

import android.content.Context
import androidx.annotation.WorkerThread
import com.moengage.core.LogLevel
import com.moengage.core.MoEAppStateHelper
import com.moengage.core.internal.CoreConstants.MAX_RETRY_COUNT_FOR_DEVICE_AUTHENTICATION
import com.moengage.core.internal.CoreConstants.NETWORK_CONFIG_DEFAULT_DEVICE_AUTHORIZATION_RETRY_INTERVAL
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.TAG_AUTHORIZATION_TOKEN_VALIDATE
import com.moengage.core.internal.TAG_DEVICE_NETWORK_AUTHORIZATION
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.lifecycle.LifecycleManager
import com.moengage.core.internal.listeners.AppBackgroundListenerInternal
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.SdkStatus
import com.moengage.core.internal.rest.interceptor.InterceptorRequestHandler
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.internal.utils.SynchronizedData
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * The [AuthorizationHandler] coordinates the state of API authorization.
 *
 * It should ensure all the device is authorized beforehand and all the apis have correct header
 * from the [InterceptorRequestHandler].
 */
internal class AuthorizationHandler(
    private val context: Context,
    private val sdkInstance: SdkInstance,
) : AppBackgroundListenerInternal, InterceptorRequestHandler {

    internal val tag = "Core_AuthorizationHandler"

    /**
     * This [scheduler] is used to schedule the authorization token refresh should it fail for any reason.
     */
    private var scheduler: ScheduledExecutorService? = null

    /**
     * [deviceAuthorizeFailedCountInSession] counts the number of failed authorizations in one session.
     * This counter is utilised for scheduling jobs and needs to be synchronized.
     */
    private val deviceAuthorizeFailedCountInSession = SynchronizedData(0)

    /**
     * [isDeviceValidatedInSession] is true when a successful device validation has occurred in the current
     * foreground session.
     * Once validation was attempted in the foreground, API calls are held back while this flag is false.
     */
    private val isDeviceValidatedInSession = SynchronizedData(false)

    /**
     * Flag to keep track of validation attempts
     * [isDeviceValidationAttemptedInSession] is to request for token only once
     */
    private val isDeviceValidationAttemptedInSession = SynchronizedData(false)

    /**
     * [authorizationToken] holds the latest device-specific access token.
     * Any change in the authorizationToken helps us understand a new token has been set and can be
     * used to avoid multiple authorization for the same API.
     */
    private var authorizationToken: String? = null

    /**
     * Registers the background listener when authorization is enabled.
     */
    internal fun initialiseListeners() {
        // Without JWT authorization no background listener is registered, so session flags are
        // never reset through onAppBackground.
        if (!sdkInstance.initConfig.networkRequestConfig.networkAuthorizationConfig.isJwtEnabled) {
            sdkInstance.logger.log(LogLevel.WARN) { "$tag initialiseListeners(): Authorization is not enabled" }
            return
        }
        LifecycleManager.addBackgroundListener(this)
    }

    /**
     * The [validateDevice] function is exposed to allow performing validation when desired explicitly.
     * This is useful when validation is expected on startup or SDK enable cases.
     * This does a logical validation of the auth token and does not use the circuit-breaker logic.
     * It will try to validate and if validation fails fallback to authorizing the device internally.
     */
    internal fun validateDevice() {
        try {
            if (!sdkInstance.initConfig.networkRequestConfig.networkAuthorizationConfig.isJwtEnabled) {
                sdkInstance.logger.log(LogLevel.WARN) { "$tag validateDevice(): Authorization is not enabled" }
                return
            }

            // Runs on the task handler, so this method returns at once. The surrounding catch only
            // covers errors in submitting the job.
            sdkInstance.taskHandler.execute(Job(TAG_AUTHORIZATION_TOKEN_VALIDATE, true) {
                sdkInstance.logger.log(LogLevel.DEBUG) { "$tag validateDevice(): Will try to validate device " }
                synchronized(this) {
                    // Reset first so that API calls made while validation is in flight wait for
                    // its outcome instead of using a possibly stale token.
                    isDeviceValidatedInSession.set(false)
                    val repository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
                    val token = authorizationToken
                    // A null or blank token is never sent for validation; it goes straight to
                    // authorizing the device.
                    if (!token.isNullOrBlank() && repository.validateAuthorizationToken(token)) {
                        sdkInstance.logger.log(LogLevel.DEBUG) { "$tag validateDevice(): Device Validated " }
                        onAuthorizationTokenAvailable(token)
                    } else {
                        sdkInstance.logger.log(LogLevel.DEBUG) { "$tag validateDevice(): Device Validation Failed " }
                        authorizeDevice()
                    }
                }
            })
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag validateDevice(): " }
        }
    }

    /**
     * The [shouldProceedWithApiCall] is used to understand if the API can be performed or not.
     *
     * The call would be logically allowed if:
     *  - The device is validated
     *  - Has not tried any API yet in the current session
     *  - The app is not in the foreground
     */
    @WorkerThread
    internal fun shouldProceedWithApiCall(): Boolean {
        return synchronized(this) {
            // Background calls always pass. In the foreground, calls pass until the first
            // authorization attempt of the session; after that they pass only once a token has
            // been validated.
            MoEAppStateHelper.isAppBackground() || !isDeviceValidationAttemptedInSession.get() || isDeviceValidatedInSession.get()
        }
    }

    /**
     * The [authorizeDeviceIfRequired] is used to fetch a new updated authorization token.
     * An app can perform multiple parallel API calls and if a single call was in the void of refreshing
     * the token with the server other parallel API calls may also expect authorization to throw error.
     * To avoid having to perform multiple network calls to the same authorization API for refreshing
     * the token, we perform a simple matching for the token. The latest token will be available to the
     * first call and the following calls will also compare the token which will be out of sync.
     */
    @WorkerThread
    internal fun authorizeDeviceIfRequired(oldAuthorizationToken: String?): String? {
        if (!sdkInstance.initConfig.networkRequestConfig.networkAuthorizationConfig.isJwtEnabled) {
            sdkInstance.logger.log(LogLevel.WARN) { "$tag authorizeDeviceIfRequired(): Authorization is not enabled" }
            return null
        }
        sdkInstance.logger.log(LogLevel.DEBUG) { "$tag authorizeDeviceIfRequired(): Will try to authorize device " }
        return synchronized(this) {
            // Equal tokens mean no other caller has refreshed since this caller read the token, so
            // this one authorizes. A mismatch means a parallel call already got a newer token,
            // which is returned without a network call. Two nulls also count as equal and trigger
            // authorization.
            if (oldAuthorizationToken == authorizationToken) {
                // Cleared before the network call so that, in the foreground,
                // shouldProceedWithApiCall holds other API calls back until the new token arrives.
                isDeviceValidatedInSession.set(false)
                authorizeDevice()
            } else {
                sdkInstance.logger.log(LogLevel.DEBUG) { "$tag authorizeDeviceIfRequired(): device authorization not required " }
                authorizationToken
            }
        }
    }

    /**
     * The [getToken] returns the cached authorization token and authorizes the device
     * when none is cached.
     *
     * This is a generic fetch api for authorization token that does not involve a circuit breaker logic.
     */
    @WorkerThread
    internal fun getToken(): String? {
        if (!sdkInstance.initConfig.networkRequestConfig.networkAuthorizationConfig.isJwtEnabled) {
            sdkInstance.logger.log(LogLevel.WARN) { "$tag getToken(): Authorization is not enabled" }
            return null
        }
        return synchronized(this) {
            if (authorizationToken == null) {
                // A failed authorization leaves the token null, so the next getToken call tries
                // again.
                authorizationToken = authorizeDevice()
            }
            authorizationToken
        }
    }

    /**
     * The [authorizeDevice] is used to fetch a new token for the device.
     * On success the token is stored, on failure a retry is scheduled.
     *
     * Refer to [onAuthorizationTokenAvailable] for further information on the authorization tracking logic.
     */
    @WorkerThread
    private fun authorizeDevice(): String? {
        return try {
            sdkInstance.logger.log(LogLevel.DEBUG) { "$tag authorizeDevice() : Will try to authorize device " }
            val repository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            val newAuthToken = repository
                .authorizeDeviceForNetworkCall(
                    {
                        sdkInstance.logger.log(LogLevel.DEBUG) {
                            "$tag authorizeDevice(): Success "
                        }
                        onAuthorizationTokenAvailable(it)
                    },
                    {
                        sdkInstance.logger.log(LogLevel.DEBUG) {
                            "$tag authorizeDevice(): Failed "
                        }
                        trySchedulingDeviceAuthorization()
                    }
                )
            // Set only after the repository call returns, whether it succeeded or failed. If the
            // call throws, the flag stays false, so API calls are not held back by an attempt that
            // never finished.
            isDeviceValidationAttemptedInSession.set(true)
            newAuthToken
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag authorizeDevice() : " }
            null
        }
    }

    /**
     * The [trySchedulingDeviceAuthorization] function handles all the logic for
     * retrying the authorization of the device after a specified interval, should the
     * authorization fail for the device during the current session.
     *
     * IMPORTANT:
     * The application has to be in the foreground to facilitate the refresh.
     *
     * Conditions for Scheduling:
     * 1. The device authorization must have failed in the current session (handled by calling function).
     * 2. We track the failure count in a session to avoid endless loops of authorization failure;
     *    at most 5 retries are scheduled per session, each 60 seconds apart.
     */
    private fun trySchedulingDeviceAuthorization() {
        try {
            // At most 5 retries are scheduled per session. The count is incremented after each
            // schedule, so counts 0 through 4 schedule and 5 stops. Retries are never scheduled
            // while in the background.
            if (MoEAppStateHelper.isAppBackground() || (deviceAuthorizeFailedCountInSession.get() >= MAX_RETRY_COUNT_FOR_DEVICE_AUTHENTICATION)) {
                sdkInstance.logger.log(LogLevel.DEBUG) {
                    "$tag trySchedulingDeviceAuthorization(): " + "scheduling not required  "
                }
                sdkInstance.logger.log {
                    "$tag trySchedulingDeviceAuthorization(): Retry Count: ${deviceAuthorizeFailedCountInSession.get()}"
                }
                return
            }
            sdkInstance.logger.log(LogLevel.DEBUG) { "$tag trySchedulingDeviceAuthorization(): Scheduling Token Fetch " }
            // Recreated when absent or after onAppBackground or resetAuthorizationState have shut
            // it down with shutdownNow.
            if (scheduler == null || scheduler?.isShutdown == true) {
                scheduler = Executors.newScheduledThreadPool(1)
            }
            scheduler?.schedule(
                {
                    sdkInstance.taskHandler.execute(Job(TAG_DEVICE_NETWORK_AUTHORIZATION, true) {
                        // Reads the current token when the job runs. The refresh is skipped only
                        // if another caller replaces the token before this one takes the lock.
                        authorizeDeviceIfRequired(oldAuthorizationToken = authorizationToken)
                    })
                },
                NETWORK_CONFIG_DEFAULT_DEVICE_AUTHORIZATION_RETRY_INTERVAL,
                TimeUnit.SECONDS
            )
            // Incremented only after a retry has actually been scheduled. If scheduling throws,
            // the count is unchanged.
            deviceAuthorizeFailedCountInSession.set(deviceAuthorizeFailedCountInSession.get() + 1)
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag trySchedulingDeviceAuthorization(): " }
        }
    }

    /**
     * The [onAuthorizationTokenAvailable] function is the callback for a  successful authorization of
     * the device. This will set the authorized token for future requests as well.
     * When the app is in the foreground, the session is marked as validated and the count for failed
     * authorization frequency is cleared.
     */
    private fun onAuthorizationTokenAvailable(token: String) {
        authorizationToken = token
        // In the background the token is still stored, but the session flags are left alone.
        // onAppBackground resets them and a new foreground session has to validate again.
        if (MoEAppStateHelper.isAppForeground()) {
            isDeviceValidatedInSession.set(true)
            deviceAuthorizeFailedCountInSession.set(0)
        }
    }

    /**
     * The [onSdkStateChanged] function validates the device in the foreground when the SDK is enabled,
     * authorization is enabled and the user is registered.
     */
    internal fun onSdkStateChanged(sdkStatus: SdkStatus) {
        if (!sdkStatus.isEnabled || !sdkInstance.initConfig.networkRequestConfig.networkAuthorizationConfig.isJwtEnabled || !CoreUtils.isUserRegistered(context, sdkInstance)) {
            sdkInstance.logger.log(LogLevel.WARN) { "$tag onSdkStateChanged(): checks failed, cannot process further" }
            return
        }
        sdkInstance.logger.log(LogLevel.DEBUG) { "$tag onSdkStateChanged(): Will validate device if needed" }
        // Only a foreground session that is not yet validated triggers validation. Registering the
        // listener here makes sure the session state is reset when the app goes to the background.
        if (MoEAppStateHelper.isAppForeground() && !isDeviceValidatedInSession.get()) {
            initialiseListeners()
            validateDevice()
        }
    }

    /**
     * The [onAppBackground] is the callback for on-application background.
     * The state management for the device token is dependent on the lifecycle of the application.
     */
    override fun onAppBackground(context: Context) {
        try {
            // The attempted flag is reset so that the next foreground session lets API calls
            // through until it makes its own authorization attempt.
            isDeviceValidationAttemptedInSession.setAsync(false)
            isDeviceValidatedInSession.setAsync(false)
            deviceAuthorizeFailedCountInSession.setAsync(0)
            // Cancels pending retries, since retries are meant to run only while the app is in the
            // foreground.
            scheduler?.also {
                if (!it.isShutdown) it.shutdownNow()
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag onAppBackground() : " }
        }
    }

    /**
     * The [resetAuthorizationState] method is responsible for reverting to the initial state.
     * This will nullify any cached token and other local variables regarding the task management.
     */
    @WorkerThread
    internal fun resetAuthorizationState() {
        try {
            if (!sdkInstance.initConfig.networkRequestConfig.networkAuthorizationConfig.isJwtEnabled) {
                sdkInstance.logger.log { "$tag resetAuthorizationState(): Authorization is not enabled" }
                return
            }
            sdkInstance.logger.log { "$tag resetAuthorizationState(): Removing the cached token" }
            // With the token cleared, the next getToken call authorizes again, and
            // authorizeDeviceIfRequired(null) also matches and re-authorizes.
            authorizationToken = null
            isDeviceValidationAttemptedInSession.set(false)
            isDeviceValidatedInSession.set(false)
            deviceAuthorizeFailedCountInSession.set(0)
            scheduler?.also {
                if (!it.isShutdown) it.shutdownNow()
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag resetAuthorizationState(): " }
        }
    }

}
