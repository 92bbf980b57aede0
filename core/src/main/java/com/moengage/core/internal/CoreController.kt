/*
 * Routes one SDK instance's calls to the handlers that do the work. Event and attribute calls run
 * on the caller's thread through DataTrackingHandler or UserIdentityHandler, while logout, app
 * open and close, install or update status, user deletion and background-mode setup are wrapped in
 * Jobs on the instance's task handler. It also owns the activity and process lifecycle observers,
 * registering each at most once and clearing both in removeObserverCallbacks. Most entry points
 * catch Throwable and only log it. syncConfig and setupSdkForBackgroundMode compare sync times
 * stored in the instance repository with the current time to decide whether a sync is started.
 */
package com.moengage.core.internal

import android.app.Application
import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import com.moengage.core.LogLevel
import com.moengage.core.MoEAppStateHelper
import com.moengage.core.Properties
import com.moengage.core.internal.data.DataTrackingHandler
import com.moengage.core.internal.data.device.DeviceAddHandler
import com.moengage.core.internal.data.getBackgroundSyncInterval
import com.moengage.core.internal.data.reports.ReportSyncTriggerPoint
import com.moengage.core.internal.data.reports.ReportsManager
import com.moengage.core.internal.data.reports.SYNC_TYPE_BACKGROUND_MODE_PERIODIC_SYNC
import com.moengage.core.internal.data.userattributes.UserIdentityHandler
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.global.GlobalState
import com.moengage.core.internal.lifecycle.ActivityLifeCycleObserver
import com.moengage.core.internal.lifecycle.ActivityLifecycleHandler
import com.moengage.core.internal.lifecycle.ApplicationLifecycleHandler
import com.moengage.core.internal.lifecycle.ApplicationLifecycleObserver
import com.moengage.core.internal.model.Attribute
import com.moengage.core.internal.model.AttributeType
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.push.pushamp.PushAmpManager
import com.moengage.core.internal.remoteconfig.RemoteConfigHandler
import com.moengage.core.internal.rtt.RttManager
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.internal.utils.currentMillis
import com.moengage.core.listeners.UserDeletionListener
import com.moengage.core.model.AppStatus
import java.util.Locale

/**
 * Every handler field below is built from the same sdkInstance passed here.
 */
class CoreController(
    private val sdkInstance: SdkInstance
) {

    /**
     * Prefix for every log message written by this controller.
     */
    private val TAG = "Core_CoreController"

    /**
     * Created together with the controller and shared by trackEvent, the attribute setters and the
     * install or update job.
     */
    internal val dataHandler = DataTrackingHandler(sdkInstance)

    /**
     * Used only inside the job that logoutUser submits.
     */
    internal val logoutHandler = LogoutHandler(sdkInstance)

    /**
     * Built on first access; Kotlin's lazy delegate synchronizes creation by default, so
     * concurrent first reads get the same handler.
     */
    internal val deviceAddHandler by lazy {
        DeviceAddHandler(sdkInstance)
    }

    /**
     * Null until registerProcessLifecycleObserver creates it, and null again after
     * removeObserverCallbacks. It is guarded by the CoreController class lock, not by this
     * instance's monitor.
     */
    private var processLifeCycleObserver: ApplicationLifecycleObserver? = null
    private var activityLifeCycleObserver: ActivityLifeCycleObserver? = null
    /**
     * Its onAppOpen runs inside a Job from onAppOpen, and directly on the caller's thread from
     * onUserRegistrationSuccessful.
     */
    private val applicationLifecycleHandler = ApplicationLifecycleHandler(sdkInstance)
    /**
     * Given to the activity observer, which passes activity callbacks on to it.
     */
    private val activityLifecycleHandler = ActivityLifecycleHandler(sdkInstance)

    /**
     * Created on first use by identifyUser.
     */
    internal val userIdentificationHandler by lazy {
        UserIdentityHandler(sdkInstance)
    }

    /**
     * Only syncConfig locks on this object, so its time check and job scheduling are serialized
     * without blocking the lifecycle locks.
     */
    private val remoteConfigSyncLock = Any()

    internal fun trackEvent(
        context: Context,
        eventName: String,
        properties: Properties
    ) {
        // Failures are logged as errors and never reach the caller. The same applies to the other
        // data calls below.
        try {
            dataHandler.trackEvent(context, eventName, properties)
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, message = { "$TAG trackEvent() : " }, throwable = t)
        }
    }

    internal fun setUserAttribute(context: Context, attribute: Attribute) {
        try {
            dataHandler.setUserAttribute(context, attribute)
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, message = { "$TAG setUserAttribute() : " }, throwable = t)
        }
    }

    internal fun setAlias(context: Context, attribute: Attribute) {
        try {
            dataHandler.setAlias(context, attribute)
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, message = { "$TAG setAlias() : " }, throwable = t)
        }
    }

    internal fun setUniqueId(context: Context, attribute: Attribute) {
        try {
            dataHandler.setUniqueId(context, attribute)
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, message = { "$TAG setUniqueId() : " }, throwable = t)
        }
    }

    internal fun identifyUser(context: Context, identity: Map<String, String>) {
        try {
            userIdentificationHandler.identifyUser(context, identity)
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, message = { "$TAG identifyUser() : " }, throwable = t)
        }
    }

    internal fun logoutUser(context: Context, isForced: Boolean) {
        try {
            // Only the submission sits inside this try. An exception thrown later by handleLogout
            // happens inside the job, outside this catch.
            sdkInstance.taskHandler.submit(Job(TAG_LOGOUT_USER, false) {
                logoutHandler.handleLogout(context, isForced)
            })
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, message = { "$TAG logoutUser() : " }, throwable = t)
        }
    }

    internal fun registerApplicationCallbacks(application: Application) {
        // Activity callbacks are registered before the process observer. Both steps return early
        // when their observer already exists, so repeated calls register nothing twice.
        registerActivityLifecycle(application)
        registerProcessLifecycleObserver(application.applicationContext)
    }

    /**
     * Registers a lifecycle observer for the entire application.
     *
     * It is used to handle application open and close callbacks.
     *
     * It provides an application context to the observer.
     *
     * @param context : Context for the observer
     */
    private fun registerProcessLifecycleObserver(context: Context) {
        // The lock is the class object, so registration is serialized across every CoreController,
        // not only this one.
        synchronized(CoreController::class.java) {
            try {

                sdkInstance.logger.log {
                    "$TAG registerProcessLifecycleObserver() : "
                }

                // A second call on this controller finds the field set and adds no second
                // observer.
                if (processLifeCycleObserver != null) {
                    sdkInstance.logger.log {
                        "$TAG registerProcessLifecycleObserver() : Observer already registered."
                    }
                    return
                }
                processLifeCycleObserver = ApplicationLifecycleObserver(
                    context.applicationContext,
                    sdkInstance
                )
                // ProcessLifecycleOwner observers are added on the main thread, so off-main
                // callers post addObserver. The posted call reads the field when it runs, so if
                // removeObserverCallbacks clears it first, nothing is added.
                if (CoreUtils.isMainThread()) addObserver() else {
                    sdkInstance.logger.log {
                        "$TAG registerProcessLifecycleObserver() : Registering on main thread"
                    }
                    CoreUtils.postOnMainThread {
                        addObserver()
                    }
                }
            } catch (e: Throwable) {
                sdkInstance.logger.log(
                    LogLevel.ERROR,
                    message = {
                        "$TAG registerProcessLifecycleObserver() : Cannot register process lifecycle"
                    },
                    throwable = e
                )
            }
        }
    }

    /**
     * Registers the Process lifecycle observer with @ProcessLifecycleOwner.
     *
     * It provides the lifecycle callbacks which also handles the Application
     * open and close events.
     *
     * Must run on the main thread.
     */
    private fun addObserver() {
        try {
            // Returns without adding anything when the field was cleared between posting and
            // running.
            val observer = processLifeCycleObserver ?: return
            ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
        } catch (e: Throwable) {
            sdkInstance.logger.log(
                LogLevel.ERROR,
                message = {
                    "$TAG addObserver() : "
                },
                throwable = e
            )
        }
    }

    /**
     * Registers an observer for all the activities in the application.
     *
     * It is used to handle the screen open and close callbacks.
     *
     */
    @Synchronized
    private fun registerActivityLifecycle(application: Application) {
        sdkInstance.logger.log(message = { "$TAG registerActivityLifecycle() : " })
        // Null means this controller has no registered activity observer yet, either never
        // registered or cleared by removeObserverCallbacks.
        if (activityLifeCycleObserver == null) {
            sdkInstance.logger.log(message = {
                "$TAG registerActivityLifecycle() : Registering observer."
            })
            val observer = ActivityLifeCycleObserver(sdkInstance, activityLifecycleHandler)
            // The field is set before registering, so the @Synchronized lock already records the
            // observer when Android starts delivering callbacks.
            activityLifeCycleObserver = observer
            application.registerActivityLifecycleCallbacks(observer)
            return
        }

        sdkInstance.logger.log {
            "$TAG registerActivityLifecycle() : Observer registered"
        }
    }

    /**
     * Unregisters the activity callbacks and the process lifecycle observer of this instance.
     */
    internal fun removeObserverCallbacks(application: Application) {
        try {
            sdkInstance.logger.log { "$TAG removeObserverCallbacks() : " }
            // Each field is cleared under the same lock that registration uses for it, so this
            // races with neither register method.
            synchronized(this) {
                activityLifeCycleObserver?.let { application.unregisterActivityLifecycleCallbacks(it) }
                activityLifeCycleObserver = null
            }
            synchronized(CoreController::class.java) {
                // The observer is captured before the field is nulled, so the posted removal still
                // has it. Removal is always posted, even on the main thread, so it runs later than
                // this method returns.
                processLifeCycleObserver?.let { observer ->
                    CoreUtils.postOnMainThread {
                        ProcessLifecycleOwner.get().lifecycle.removeObserver(observer)
                    }
                }
                processLifeCycleObserver = null
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, message = { "$TAG removeObserverCallbacks() : " }, throwable = t)
        }
    }

    internal fun onAppOpen(context: Context) {
        // The handler runs on the task thread. Any exception from it is not caught by this method.
        sdkInstance.taskHandler.submit(Job(TAG_APP_OPEN_TASK, false) {
            applicationLifecycleHandler.onAppOpen(context)
        })
    }

    internal fun onAppClose(context: Context) {
        sdkInstance.taskHandler.submit(Job(TAG_APP_CLOSE_TASK, false) {
            applicationLifecycleHandler.onAppClose(context)
        })
    }

    internal fun trackLocale(context: Context) {
        // Each attribute goes through setUserAttribute, which logs its own failure, so one failed
        // attribute does not stop the others. Locale.getDefault() is read anew for every
        // attribute.
        setUserAttribute(
            context, Attribute(
                CoreConstants.LOCALE_COUNTRY, Locale.getDefault().country,
                AttributeType.GENERAL
            )
        )
        setUserAttribute(
            context, Attribute(
                CoreConstants.LOCALE_COUNTRY_DISPLAY, Locale.getDefault().displayCountry,
                AttributeType.GENERAL
            )
        )
        setUserAttribute(
            context, Attribute(
                CoreConstants.LOCALE_LANGUAGE, Locale.getDefault().language,
                AttributeType.GENERAL
            )
        )
        setUserAttribute(
            context,
            Attribute(
                CoreConstants.LOCALE_LANGUAGE_DISPLAY, Locale.getDefault().displayLanguage,
                AttributeType.GENERAL
            )
        )
        setUserAttribute(
            context,
            Attribute(
                CoreConstants.LOCALE_DISPLAY, Locale.getDefault().displayName,
                AttributeType.GENERAL
            )
        )
        // isO3Country throws MissingResourceException when no three-letter code exists (a numeric
        // region, say). That throw happens while the argument is built, outside setUserAttribute's
        // catch, so it is caught here and the language attribute after it is still set.
        try {
            setUserAttribute(
                context, Attribute(
                    CoreConstants.LOCALE_COUNTRY_ISO3, Locale.getDefault().isO3Country,
                    AttributeType.GENERAL
                )
            )
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, message = { "$TAG trackLocale() : " }, throwable = t)
        }
        setUserAttribute(
            context, Attribute(
                CoreConstants.LOCALE_LANGUAGE_ISO3, Locale.getDefault().isO3Language,
                AttributeType.GENERAL
            )
        )
    }

    fun trackAppStatus(context: Context, status: AppStatus) {
        try {
            // Only the submission is caught here; errors inside trackInstallOrUpdate occur within
            // the job.
            sdkInstance.taskHandler.submit(
                Job(TAG_INSTALL_UPDATE_TASK, true) {
                    dataHandler.trackInstallOrUpdate(context, status)
                }
            )
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, message = { "$TAG trackAppStatus() : " }, throwable = e)
        }
    }

    /**
     * Synchronize the remote configuration of the SDK. This will get the updated configuration of the SDK from
     * the MoEngage server.
     *
     * The sync will not be executed if the last sync is done before the [delayInterval].
     *
     * @param context Context for synchronization.
     * @param delayInterval The minimum delay required between two successive sync requests.
     */
    fun syncConfig(context: Context, delayInterval: Long = CoreConstants.CONFIG_API_SYNC_DELAY) {
        synchronized(remoteConfigSyncLock) {
            try {
                sdkInstance.logger.log {
                    "$TAG syncConfig() : "
                }
                // The sync starts only when the stored time plus delayInterval is already past.
                // For example, with a stored time of 1000, a delay of 500 and a current time of
                // 1600, 1500 < 1600 and the job runs; at 1400 it is skipped. A stored time of 0
                // always passes for any realistic clock.
                if (CoreInstanceProvider.getRepositoryForInstance(
                        context,
                        sdkInstance
                    ).getConfigSyncTime() + delayInterval < currentMillis()
                ) {
                    // This method uses execute on the task handler, whereas the other jobs here
                    // use submit.
                    sdkInstance.taskHandler.execute(Job(TAG_SYNC_CONFIG_API, true) {
                        RemoteConfigHandler().syncConfig(context, sdkInstance)
                    })
                }
            } catch (t: Throwable) {
                sdkInstance.logger.log(
                    LogLevel.ERROR,
                    message = { "$TAG syncConfig() : " },
                    throwable = t
                )
            }
        }
    }

    fun setupSdkForBackgroundMode(context: Context) {
        try {
            sdkInstance.logger.log { "$TAG setupSdkForBackgroundMode() : " }
            // Does nothing while GlobalState reports the app in the foreground.
            if (GlobalState.isForeground) return

            // The job works with this application context instead of the context passed in.
            val appContext = CoreUtils.getApplicationContext(context)

            sdkInstance.taskHandler.submit(Job(TAG_APP_BACKGROUND_MODE_TASK, true) {
                // CONFIG_API_BACKGROUND_MODE_SYNC_DELAY is 12 hours, so in background mode the
                // config sync below runs at most once per 12 hours.
                // This runs inside the job, so the config check and the remoteConfigSyncLock are
                // taken on the task thread.
                syncConfig(appContext, CoreConstants.CONFIG_API_BACKGROUND_MODE_SYNC_DELAY)
                // A single interval is derived from every instance in SdkInstanceManager, not only
                // this one.
                val configSyncInterval = getBackgroundSyncInterval(
                    SdkInstanceManager.allInstances,
                    SYNC_TYPE_BACKGROUND_MODE_PERIODIC_SYNC
                )
                val lastSyncTime = CoreInstanceProvider
                    .getRepositoryForInstance(appContext, sdkInstance)
                    .getLastEventSyncTime()
                // For example, a last sync at 10_000, an interval of 5_000 and a current time of
                // 16_000 give 15_000 < 16_000, so data is batched and synced. At 14_000 the flush
                // is skipped.
                if (lastSyncTime + configSyncInterval < currentMillis()) {
                    ReportsManager.batchAndSyncDataAsync(
                        appContext,
                        sdkInstance,
                        ReportSyncTriggerPoint.APP_BACKGROUND_PERIODIC_FLUSH
                    )
                }
                // Event-sync scheduling and the push-amp and RTT setup run whether or not the
                // flush above started.
                ReportsManager.scheduleEventSyncForBackgroundMode(appContext)
                PushAmpManager.setupPushAmpForBackgroundMode(appContext, sdkInstance)
                RttManager.setupRttForBackgroundMode(appContext, sdkInstance)
            })
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, message = {
                "$TAG setupSdkForBackgroundMode() : "
            }, throwable = t)
        }
    }

    fun onUserRegistrationSuccessful(context: Context) {
        try {
            sdkInstance.logger.log {
                "$TAG onUserRegistrationSuccessful() : "
            }
            // When MoEAppStateHelper reports the app is not in the foreground, neither the
            // notifier nor the open handling runs.
            if (!MoEAppStateHelper.isAppForeground()) {
                return
            }
            Notifier.onUserRegistered(sdkInstance)
            // Unlike onAppOpen, this calls the handler directly on the caller's thread instead of
            // submitting a Job.
            applicationLifecycleHandler.onAppOpen(context)
        } catch (t: Throwable) {
            sdkInstance.logger.log(
                LogLevel.ERROR,
                message = {
                    "$TAG onUserRegistrationSuccessful() : "
                },
                throwable = t
            )
        }
    }

    internal fun deleteUser(context: Context, listener: UserDeletionListener) {
        try {
            sdkInstance.taskHandler.submit(
                Job(TAG_DELETE_USER, true) {
                    // The deletion handler is looked up when the job runs, and it receives the
                    // application context instead of the caller's context.
                    val userDeletionHandler = CoreInstanceProvider.getUserDeletionHandlerForInstance(sdkInstance)
                    userDeletionHandler.deleteUser(context.applicationContext, listener)
                }
            )
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, message = {
                "$TAG deleteUser() : "
            }, throwable = e)
        }
    }
}
