/*
 * Runs the user register and unregister flows for one SDK instance through the repository, with
 * bounded retries and a listener result for most outcomes. Each public entry point checks SDK and
 * app enablement and the registration config, sets the shared inProgress flag, and submits a job
 * that calls the internal overload with a retry count of 0. A failure callback goes through
 * retry(), which schedules the same overload again with the count raised by one until
 * MAX_RETRY_COUNT is reached. Every final outcome stores the registration state or leaves it as it
 * is, and posts a RegistrationData to the listener on the main thread. Unregister sends pending
 * data before its call and wipes module data after a successful result.
 */
package com.moengage.core.internal.user.registration

import android.content.Context
import androidx.annotation.WorkerThread
import com.moengage.core.LogLevel
import com.moengage.core.internal.CoreConstants.USER_REGISTRATION_CONFIG_DEFAULT_RETRY_INTERVAL
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.TAG_NOTIFY_MODULES_USER_REGISTRATION_SUCCESS
import com.moengage.core.internal.TAG_USER_REGISTRATION_REGISTER_USER
import com.moengage.core.internal.TAG_USER_REGISTRATION_RETRY_REGISTER_USER
import com.moengage.core.internal.TAG_USER_REGISTRATION_RETRY_UNREGISTER_USER
import com.moengage.core.internal.TAG_USER_REGISTRATION_UNREGISTER_USER
import com.moengage.core.internal.cards.CardManager
import com.moengage.core.internal.data.reports.ReportSyncTriggerPoint
import com.moengage.core.internal.data.reports.ReportsManager
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.inapp.InAppManager
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.push.PushManager
import com.moengage.core.internal.push.pushamp.PushAmpManager
import com.moengage.core.internal.rtt.RttManager
import com.moengage.core.internal.state.evaluateUserContext
import com.moengage.core.internal.storage.FileManager
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.listeners.UserRegistrationListener
import com.moengage.core.model.user.registration.RegistrationData
import com.moengage.core.model.user.registration.RegistrationResult
import com.moengage.core.model.user.registration.RegistrationState
import com.moengage.core.model.user.registration.RegistrationType
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * This is the maximum retry count for the user registration
 */
private const val MAX_RETRY_COUNT = 3

/**
 * Holds the in-flight state for one SDK instance, but its critical sections lock on the class
 * object, so register, unregister and retry steps of every instance in the process run one at a
 * time inside those blocks.
 */
internal class UserRegistrationHandler(
    private val context: Context,
    private val sdkInstance: SdkInstance,
) {

    private val tag: String = "Core_UserRegistrationHandler"

    /**
     * Created lazily by retry() as a single-thread scheduled pool, and replaced there whenever
     * onAppClose has shut it down.
     */
    private var scheduler: ScheduledExecutorService? = null

    /**
     * Set for the whole register or unregister cycle, including retries, from the moment the
     * public entry point submits its job. Cleared on completion or once retries are exhausted.
     * While it is set, the public entry points return without calling the listener.
     */
    @Volatile
    private var inProgress: Boolean = false

    /**
     * Not volatile. It is set inside the unregister job only after syncData() returns, and cleared
     * when unregister completes or its retries run out.
     */
    private var isUnRegisterInProgress: Boolean = false

    /**
     * Reports only the unregister network phase, not the pre-unregister sync.
     */
    internal fun isUnRegisterInProgress() = isUnRegisterInProgress

    fun registerUser(data: String, listener: UserRegistrationListener) {
        try {
            sdkInstance.logger.log(LogLevel.DEBUG) { "$tag registerUser(): will try to register user" }
            // Either the stored SDK-enabled flag or the remote app flag being off ends the call
            // with a SDK_OR_ACCOUNT_DISABLED failure, which also stores the user as not
            // registered.
            if (!CoreInstanceProvider.getRepositoryForInstance(
                    context,
                    sdkInstance
                ).isSdkEnabled() || !sdkInstance.remoteConfig.isAppEnabled
            ) {
                sdkInstance.logger.log {
                    "$tag registerUser(): App is Blocked or SDK is not enabled"
                }
                handleSDKOrAccountDisabled(listener, RegistrationType.REGISTER)
                return
            }
            if (!sdkInstance.initConfig.userRegistrationConfig.isRegistrationEnabled) {
                sdkInstance.logger.log {
                    "$tag registerUser(): User cannot be registered without enabling the User registration."
                }
                handleRegisterFlowNotEnabled(listener, RegistrationType.REGISTER)
                return
            }
            // inProgress is shared with unregister, so a register call is dropped while either
            // flow, including its retry waits, is running.
            if (inProgress) {
                sdkInstance.logger.log {
                    "$tag registerUser(): User unregister is in progress, cannot register until unregister task is completed."
                }
                return
            }
            // The flag is set here on the caller's thread, before the job runs. A second call made
            // before the job starts is then rejected as well.
            inProgress = true
            sdkInstance.taskHandler.submit(
                Job(TAG_USER_REGISTRATION_REGISTER_USER, false) {
                    sdkInstance.logger.log(LogLevel.INFO) { "$tag registerUser() : will register user" }
                    registerUser(data, listener, 0)
                }
            )
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag registerUser(): " }
        }
    }

    /**
     * Performs one attempt. retryCount is 0 for the first call and grows by one per scheduled
     * retry. The success callback ends the flow, and the failure callback hands the attempt number
     * to retry().
     */
    internal fun registerUser(data: String, listener: UserRegistrationListener, retryCount: Int) {
        try {
            synchronized(UserRegistrationHandler::class.java) {
                // Set again because retries enter here directly through a scheduled job and not
                // through the public guard.
                inProgress = true
                CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
                    .registerUser(data,
                        {
                            sdkInstance.logger.log { "$tag registerUser(): onComplete: $it" }
                            // Only a SUCCESS result stores the user as registered. Any other
                            // completed result stores false and then re-evaluates the user
                            // context.
                            saveRegistrationState(it.result == RegistrationResult.SUCCESS)
                            // Called with true on every completion, whatever the result.
                            CoreInstanceProvider.getControllerForInstance(sdkInstance).deviceAddHandler.updateDeviceRegistrationState(
                                context,
                                true
                            )
                            // Cleared before the listener and the modules are notified. Both of
                            // those steps are submitted asynchronously, so the flag is already
                            // false when they run.
                            inProgress = false
                            notifyListener(listener, it)
                            // Other modules hear about the result only when it is SUCCESS.
                            notifyModulesIfRequired(it)
                        },
                        {
                            // The lambda passed to retry() is the only place a new attempt comes
                            // from. It resubmits this overload as a job with retryCount + 1.
                            retry(listener, RegistrationType.REGISTER, retryCount) {
                                sdkInstance.taskHandler.submit(
                                    Job(
                                        TAG_USER_REGISTRATION_RETRY_REGISTER_USER,
                                        true
                                    ) {
                                        registerUser(data, listener, retryCount + 1)
                                    }
                                )
                            }
                        }
                    )
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag registerUser(): " }
        }
    }

    /**
     * Persists the flag first so that evaluateUserContext reads the new registration state.
     */
    private fun saveRegistrationState(isRegistered: Boolean) {
        CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            .storeUserRegistrationState(isRegistered)
        sdkInstance.evaluateUserContext(context)
    }

    fun unregisterUser(data: String, listener: UserRegistrationListener) {
        try {
            sdkInstance.logger.log(LogLevel.DEBUG) { "$tag unregisterUser(): will try to unregister user" }
            if (!CoreInstanceProvider.getRepositoryForInstance(
                    context,
                    sdkInstance
                ).isSdkEnabled() || !sdkInstance.remoteConfig.isAppEnabled
            ) {
                sdkInstance.logger.log {
                    "$tag registerUser(): App is Blocked or SDK is not enabled"
                }
                handleSDKOrAccountDisabled(listener, RegistrationType.UNREGISTER)
                return
            }
            if (!sdkInstance.initConfig.userRegistrationConfig.isRegistrationEnabled) {
                sdkInstance.logger.log { "$tag unregisterUser(): User registration config is not enabled. Cannot process further." }
                handleRegisterFlowNotEnabled(listener, RegistrationType.UNREGISTER)
                return
            }
            // An unregister for a user not stored as registered fails at once with
            // USER_NOT_REGISTERED. It does not touch the stored state or inProgress.
            if (!CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
                    .isUserRegistered()
            ) {
                sdkInstance.logger.log {
                    "$tag unregisterUser(): user is not registered, cannot process unregister"
                }
                val registrationData = RegistrationData(
                    CoreUtils.accountMetaForInstance(sdkInstance),
                    RegistrationType.UNREGISTER,
                    RegistrationState.USER_NOT_REGISTERED,
                    RegistrationResult.FAILURE
                )
                notifyListener(listener, registrationData)
                return
            }
            // The same shared flag as registerUser, so an unregister is dropped while a register
            // or another unregister is running.
            if (inProgress) {
                sdkInstance.logger.log {
                    "$tag unregisterUser(): user registration is in progress, cannot process unregister until registration task is complete"
                }
                return
            }
            inProgress = true
            sdkInstance.taskHandler.submit(
                Job(TAG_USER_REGISTRATION_UNREGISTER_USER, false) {
                    sdkInstance.logger.log(LogLevel.INFO) { "$tag unregisterUser() : will register user" }
                    // Pending card, report and in-app data is sent before the unregister request,
                    // because a successful unregister later clears those stores.
                    syncData()
                    isUnRegisterInProgress = true
                    unregisterUser(data, listener, 0)
                }
            )
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag unregisterUser(): " }
        }
    }

    /**
     * This overload does not set inProgress itself. It relies on the public entry point having set
     * it, and the flag stays set through the retry waits.
     */
    internal fun unregisterUser(data: String, listener: UserRegistrationListener, retryCount: Int) {
        try {
            synchronized(UserRegistrationHandler::class.java) {
                CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
                    .unregisterUser(data,
                        {
                            sdkInstance.logger.log { "$tag unregisterUser(): onComplete: $it" }
                            // A failed result leaves the stored registration state untouched, so
                            // the user remains registered.
                            if (it.result == RegistrationResult.SUCCESS) {
                                saveRegistrationState(false)
                            }
                            // Clears data only for SUCCESS. Its own try/catch means a failure
                            // while clearing still lets the listener be notified and the flags be
                            // reset.
                            clearDataIfRequired(it)
                            notifyListener(listener, it)
                            inProgress = false
                            isUnRegisterInProgress = false
                        },
                        { _ ->
                            retry(listener, RegistrationType.UNREGISTER, retryCount) {
                                sdkInstance.taskHandler.submit(
                                    Job(
                                        TAG_USER_REGISTRATION_RETRY_UNREGISTER_USER,
                                        true
                                    ) {
                                        unregisterUser(data, listener, retryCount + 1)
                                    }
                                )
                            }
                        }
                    )
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag unregisterUser(): " }
        }
    }

    /**
     * retryCount is the number of the attempt that just failed. The counts run 0, 1, 2 and 3, so
     * the repository is called at most four times. When attempt 3 fails, 3 < 3 is false and the
     * flow ends with a failure.
     */
    private fun retry(
        listener: UserRegistrationListener,
        type: RegistrationType,
        retryCount: Int = 0,
        retry: () -> Unit
    ) {
        try {
            // Guards the check-and-replace of the scheduler, so only one scheduler exists while a
            // retry is being set up.
            synchronized(UserRegistrationHandler::class.java) {
                if (retryCount < MAX_RETRY_COUNT) {
                    sdkInstance.logger.log(LogLevel.DEBUG) { "$tag retry(): Scheduling user registration " }
                    // A missing or shut-down scheduler is replaced. A live one is reused, so
                    // pending retries share its single thread.
                    scheduler?.let {
                        if (it.isShutdown) {
                            scheduler = Executors.newScheduledThreadPool(1)
                        }
                    } ?: run {
                        scheduler = Executors.newScheduledThreadPool(1)
                    }
                    // The retry lambda only submits a job. The actual network attempt runs on the
                    // task handler, not on the scheduler thread.
                    scheduler?.schedule(
                        {
                            retry.invoke()
                        },
                        USER_REGISTRATION_CONFIG_DEFAULT_RETRY_INTERVAL, TimeUnit.SECONDS
                    )
                } else {
                    sdkInstance.logger.log(LogLevel.DEBUG) { "$tag retry(): retry $type failed." }
                    // The reported state is the one the user stays in after giving up: still
                    // REGISTERED after a failed unregister, UNREGISTERED after a failed register.
                    val data = RegistrationData(
                        CoreUtils.accountMetaForInstance(sdkInstance),
                        type,
                        if (type == RegistrationType.UNREGISTER) RegistrationState.REGISTERED else RegistrationState.UNREGISTERED,
                        RegistrationResult.FAILURE
                    )
                    inProgress = false
                    // After exhausted retries, unregister keeps the stored state, while register
                    // stores false and re-evaluates the user context.
                    if (type == RegistrationType.UNREGISTER)
                        isUnRegisterInProgress = false
                    else
                        saveRegistrationState(false)
                    notifyListener(listener, data)
                }
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag retry(): " }
        }
    }

    /**
     * Used when the registration config is disabled. Even for an unregister request it stores the
     * user as not registered before reporting FLOW_NOT_ENABLED.
     */
    private fun handleRegisterFlowNotEnabled(
        listener: UserRegistrationListener,
        type: RegistrationType
    ) {
        val data = RegistrationData(
            CoreUtils.accountMetaForInstance(sdkInstance),
            type,
            RegistrationState.FLOW_NOT_ENABLED,
            RegistrationResult.FAILURE
        )
        saveRegistrationState(false)
        notifyListener(listener, data)
    }

    /**
     * Runs inside the unregister job, so each sync call blocks that job until it returns.
     */
    @WorkerThread
    private fun syncData() {
        sdkInstance.logger.log { "$tag syncData(): will sync data" }
        CardManager.syncData(context, sdkInstance)
        ReportsManager.batchAndSyncData(
            context,
            sdkInstance,
            ReportSyncTriggerPoint.UN_REGISTER_USER
        )
        InAppManager.syncData(context, sdkInstance)
    }

    /**
     * Notifier.onUserUnRegistered runs only after all stores have been cleared, and it is skipped
     * if clearing throws.
     */
    private fun clearDataIfRequired(registrationData: RegistrationData) {
        try {
            sdkInstance.logger.log { "$tag clearDataIfRequired(): will clear data. " }
            if (registrationData.result == RegistrationResult.SUCCESS) {
                clearData()
                Notifier.onUserUnRegistered(sdkInstance)
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag clearDataIfRequired(): " }
        }
    }

    /**
     * The module stores and files are cleared first and the core repository last.
     */
    private fun clearData() {
        sdkInstance.logger.log { "$tag clearData(): will clear data" }
        CardManager.clearData(context, sdkInstance)
        InAppManager.clearData(context, sdkInstance)
        PushManager.clearData(context, sdkInstance)
        PushAmpManager.clearData(context, sdkInstance)
        RttManager.clearData(context, sdkInstance)
        FileManager(context, sdkInstance).clearFiles()
        CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance).clearData()
    }

    private fun notifyListener(listener: UserRegistrationListener, registrationData: RegistrationData) {
        sdkInstance.logger.log { "$tag notifyListener() :  will notify" }
        // Routes the callback through the task handler and then onto the main thread.
        // listener.onComplete therefore always runs on the main thread, after the caller has
        // returned.
        sdkInstance.taskHandler.submitRunnable {
            try {
                CoreUtils.postOnMainThread {
                    listener.onComplete(registrationData)
                }
            } catch (t: Throwable) {
                sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag notifyListener() : " }
            }
        }
    }

    /**
     * shutdown lets a retry that is still waiting run, so its flow completes and its listener is
     * called; the scheduler's thread then ends. A later retry() creates a fresh scheduler.
     */
    fun onAppClose() {
        try {
            // A null scheduler means no retry was ever scheduled, so there is nothing to shut
            // down.
            scheduler?.let {
                if (!it.isShutdown) {
                    sdkInstance.logger.log { "$tag onAppBackground() : Shutting down scheduler." }
                    scheduler?.shutdown()
                }
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag onAppBackground() : " }
        }
    }

    /**
     * The modules are notified in a separate job, so their handling does not delay the
     * registration callback.
     */
    private fun notifyModulesIfRequired(registrationData: RegistrationData) {
        if (registrationData.result == RegistrationResult.SUCCESS) {
            sdkInstance.taskHandler.submit(
                Job(TAG_NOTIFY_MODULES_USER_REGISTRATION_SUCCESS, true) {
                    try {
                        sdkInstance.logger.log { "$tag notifyModulesIfRequired() : will notify modules." }
                        CoreInstanceProvider.getControllerForInstance(sdkInstance)
                            .onUserRegistrationSuccessful(context)
                    } catch (t: Throwable) {
                        sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag notifyModulesIfRequired() : " }
                    }
                }
            )
        }
    }

    /**
     * Shared by both flows. It stores false whatever the type, so the user is treated as not
     * registered while the SDK or app is disabled.
     */
    private fun handleSDKOrAccountDisabled(
        listener: UserRegistrationListener,
        type: RegistrationType
    ) {
        val data = RegistrationData(
            CoreUtils.accountMetaForInstance(sdkInstance),
            type,
            RegistrationState.SDK_OR_ACCOUNT_DISABLED,
            RegistrationResult.FAILURE
        )
        saveRegistrationState(false)
        notifyListener(listener, data)
    }
}
