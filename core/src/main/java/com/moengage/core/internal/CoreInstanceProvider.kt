/*
 * Keeps at most one of each core helper per SDK instance id, building it on the first request and
 * returning the same object afterwards. Each getter first reads its map without a lock, and only
 * on a miss takes the lock on the CoreInstanceProvider class, reads again, then creates and stores
 * the object. Every getter and removeInstance use that one lock. The repository is built with the
 * authorization handler taken from this same provider, so for one instance id both hold the same
 * handler object.
 */
package com.moengage.core.internal

import android.content.Context
import com.moengage.core.internal.analytics.AnalyticsHandler
import com.moengage.core.internal.authorization.AuthorizationHandler
import com.moengage.core.internal.data.reports.ReportsHandler
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.repository.CoreCache
import com.moengage.core.internal.repository.CoreRepository
import com.moengage.core.internal.repository.local.LocalRepositoryImpl
import com.moengage.core.internal.repository.remote.ApiManager
import com.moengage.core.internal.repository.remote.RemoteRepositoryImpl
import com.moengage.core.internal.storage.ConfigurationCache
import com.moengage.core.internal.storage.StorageProvider
import com.moengage.core.internal.user.deletion.UserDeletionHandler
import com.moengage.core.internal.user.registration.UserRegistrationHandler

/**
 * An object that caches the different managers.
 *
 */
internal object CoreInstanceProvider {

    /**
     * Every map is keyed by instanceId, so each SDK instance gets its own set of objects. An entry
     * lives until removeInstance() drops the instance.
     */
    private val controllerMap = mutableMapOf<String, CoreController>()

    /**
     * Each handler stored here was built with the Context of the first call that found no entry;
     * later calls pass their Context but get the stored handler back, and the same holds for the
     * other maps whose getters take a Context.
     */
    private val analyticsHandlerMap = mutableMapOf<String, AnalyticsHandler>()

    /**
     * A ConfigurationCache is created with no arguments, so its entry depends only on the instance
     * id.
     */
    private val configCache = mutableMapOf<String, ConfigurationCache>()

    /**
     * Creating an entry here also fills authorizationHandlerCache for that id if it is still
     * empty.
     */
    private val repositoryCache = mutableMapOf<String, CoreRepository>()

    private val caches = mutableMapOf<String, CoreCache>()

    private val reportsHandlerCache: MutableMap<String, ReportsHandler> = mutableMapOf()

    private val authorizationHandlerCache: MutableMap<String, AuthorizationHandler> = mutableMapOf()

    private val userRegistrationHandlerCache: MutableMap<String, UserRegistrationHandler> = mutableMapOf()

    private val deviceIdHandlerCache: MutableMap<String, DeviceIdHandler> = mutableMapOf()

    private val userDeletionHandlerCache: MutableMap<String, UserDeletionHandler> = mutableMapOf()

    /**
     * The second lookup inside the lock keeps two threads that both missed from each creating a
     * controller; without it the later thread would overwrite the entry and the two callers would
     * hold different controllers.
     */
    internal fun getControllerForInstance(sdkInstance: SdkInstance): CoreController = controllerMap[sdkInstance.instanceMeta.instanceId] ?: synchronized(CoreInstanceProvider::class.java) {
        controllerMap[sdkInstance.instanceMeta.instanceId] ?: CoreController(sdkInstance).also {
            controllerMap[sdkInstance.instanceMeta.instanceId] = it
        }
    }

    internal fun getAnalyticsHandlerForInstance(context: Context, sdkInstance: SdkInstance): AnalyticsHandler =
        analyticsHandlerMap[sdkInstance.instanceMeta.instanceId] ?: synchronized(CoreInstanceProvider::class.java) {
            analyticsHandlerMap[sdkInstance.instanceMeta.instanceId] ?: AnalyticsHandler(context, sdkInstance).also {
                analyticsHandlerMap[sdkInstance.instanceMeta.instanceId] = it
            }
        }

    internal fun getConfigurationCache(sdkInstance: SdkInstance): ConfigurationCache = configCache[sdkInstance.instanceMeta.instanceId] ?: synchronized(CoreInstanceProvider::class.java) {
        configCache[sdkInstance.instanceMeta.instanceId] ?: ConfigurationCache().also {
            configCache[sdkInstance.instanceMeta.instanceId] = it
        }
    }

    /**
     * The repository gets context.applicationContext, or the given context when that is null,
     * while LocalRepositoryImpl and the storage lookup get the raw context. The nested
     * getAuthorizationHandlerInstance call takes the class lock again while this getter already
     * holds it, which works because JVM monitors are reentrant.
     */
    internal fun getRepositoryForInstance(context: Context, sdkInstance: SdkInstance): CoreRepository =
        repositoryCache[sdkInstance.instanceMeta.instanceId] ?: synchronized(CoreInstanceProvider::class.java) {
            repositoryCache[sdkInstance.instanceMeta.instanceId] ?: CoreRepository(
                context.applicationContext ?: context,
                RemoteRepositoryImpl(ApiManager(sdkInstance, getAuthorizationHandlerInstance(context, sdkInstance))),
                LocalRepositoryImpl(
                    context,
                    StorageProvider.getDataAccessorForInstance(context, sdkInstance), sdkInstance
                ),
                sdkInstance
            ).also { repositoryCache[sdkInstance.instanceMeta.instanceId] = it }
        }

    internal fun getCacheForInstance(sdkInstance: SdkInstance): CoreCache = caches[sdkInstance.instanceMeta.instanceId] ?: synchronized(CoreInstanceProvider::class.java) {
        caches[sdkInstance.instanceMeta.instanceId] ?: CoreCache().also {
            caches[sdkInstance.instanceMeta.instanceId] = it
        }
    }

    internal fun getReportsHandlerForInstance(sdkInstance: SdkInstance): ReportsHandler =
        reportsHandlerCache[sdkInstance.instanceMeta.instanceId] ?: synchronized(CoreInstanceProvider::class.java) {
            reportsHandlerCache[sdkInstance.instanceMeta.instanceId] ?: ReportsHandler(sdkInstance)
                .also { reportsHandlerCache[sdkInstance.instanceMeta.instanceId] = it }
        }

    /**
     * The ApiManager inside the repository and any direct caller of this getter receive the same
     * handler for one instance id, until removeInstance drops it.
     */
    internal fun getAuthorizationHandlerInstance(context: Context, sdkInstance: SdkInstance): AuthorizationHandler =
        authorizationHandlerCache[sdkInstance.instanceMeta.instanceId] ?: synchronized(CoreInstanceProvider::class.java) {
            authorizationHandlerCache[sdkInstance.instanceMeta.instanceId] ?: AuthorizationHandler(context, sdkInstance)
                .also { authorizationHandlerCache[sdkInstance.instanceMeta.instanceId] = it }
        }

    internal fun getUserRegistrationHandlerForInstance(context: Context, sdkInstance: SdkInstance): UserRegistrationHandler =
        userRegistrationHandlerCache[sdkInstance.instanceMeta.instanceId] ?: synchronized(CoreInstanceProvider::class.java) {
            userRegistrationHandlerCache[sdkInstance.instanceMeta.instanceId] ?: UserRegistrationHandler(context, sdkInstance)
                .also { userRegistrationHandlerCache[sdkInstance.instanceMeta.instanceId] = it }
        }

    internal fun getDeviceIdHandlerForInstance(context: Context, sdkInstance: SdkInstance): DeviceIdHandler =
        deviceIdHandlerCache[sdkInstance.instanceMeta.instanceId] ?: synchronized(CoreInstanceProvider::class.java) {
            deviceIdHandlerCache[sdkInstance.instanceMeta.instanceId] ?: DeviceIdHandler(context, sdkInstance)
                .also { deviceIdHandlerCache[sdkInstance.instanceMeta.instanceId] = it }
        }

    internal fun getUserDeletionHandlerForInstance(sdkInstance: SdkInstance): UserDeletionHandler =
        userDeletionHandlerCache[sdkInstance.instanceMeta.instanceId] ?: synchronized(CoreInstanceProvider::class.java) {
            userDeletionHandlerCache[sdkInstance.instanceMeta.instanceId] ?: UserDeletionHandler(sdkInstance)
                .also { userDeletionHandlerCache[sdkInstance.instanceMeta.instanceId] = it }
        }

    /**
     * Drops every object cached for the instance, so a later lookup builds fresh ones.
     */
    internal fun removeInstance(instanceId: String) {
        // Holding the getters' lock means no getter can be between its locked second lookup and
        // its put while entries are removed.
        synchronized(CoreInstanceProvider::class.java) {
            // Removing an id that a map does not hold leaves that map unchanged, so calling this
            // twice, or for an id never used, has no further effect; the next getter call for the
            // id builds a new object.
            listOf(
                controllerMap, analyticsHandlerMap, configCache, repositoryCache, caches,
                reportsHandlerCache, authorizationHandlerCache, userRegistrationHandlerCache,
                deviceIdHandlerCache, userDeletionHandlerCache
            ).forEach { it.remove(instanceId) }
        }
    }
}
