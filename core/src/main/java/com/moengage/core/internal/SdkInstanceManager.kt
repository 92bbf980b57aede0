/*
 * Keeps a registry of SDK instances keyed by instance id, capped at MAX_NUMBER_INSTANCES, with at
 * most one default instance also held in its own field. Adding and removing take one shared lock,
 * so the map and the default reference change together. Lookups by id read the synchronized map
 * without that lock. getSdkInstance uses the id lookup when an id is given and falls back to the
 * default otherwise.
 */
package com.moengage.core.internal

import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.model.IntegrationPartner
import java.util.Collections
import java.util.LinkedHashMap

internal const val MAX_NUMBER_INSTANCES = 5

object SdkInstanceManager {

    private const val tag = "Core_SdkInstanceManager"

    internal var defaultInstance: SdkInstance? = null
        private set

    private val lock = Any()

    /**
     * Insertion order is kept, so getInstanceForIntegrationPartner returns the earliest added
     * match.
     */
    private val instances: MutableMap<String, SdkInstance> = Collections.synchronizedMap(LinkedHashMap())

    internal fun addInstanceIfPossible(sdkInstance: SdkInstance): Boolean = synchronized(lock) {
        Logger.print { "$tag addInstanceIfPossible() Current Instance Count: ${instances.size}" }
        Logger.print { "$tag addInstanceIfPossible() Is default instance initialised? ${getDefaultInstance() != null}" }
        Logger.print { "$tag addInstanceIfPossible() Is incoming instance default? ${sdkInstance.instanceMeta.isDefaultInstance}" }
        // The cap is checked before any old default is removed, so with five instances held, a new
        // default is rejected even though it would replace one.
        if (canAddInstance()) {
            if (sdkInstance.instanceMeta.isDefaultInstance) {
                // Only one default instance is kept; the previous one is replaced.
                defaultInstance?.let { instances.remove(it.instanceMeta.instanceId) }
                defaultInstance = sdkInstance
            }

            // An entry with the same id is overwritten rather than duplicated.
            instances[sdkInstance.instanceMeta.instanceId] = sdkInstance
            return true
        }

        Logger.print { "$tag addInstanceIfPossible() Ignoring instance max limit reached." }
        return false
    }

    private fun canAddInstance() = instances.size < MAX_NUMBER_INSTANCES

    fun getInstanceForAppId(appId: String): SdkInstance? = instances[appId]

    fun getAllInstances(): Map<String, SdkInstance> {
        // Callers get the registry map itself, so later adds and removes show through it.
        return instances
    }

    internal val allInstances: Map<String, SdkInstance>
        get() = instances

    fun getDefaultInstance(): SdkInstance? = defaultInstance

    /**
     * Drops the instance; the default instance is cleared when it is the one removed.
     */
    internal fun removeInstance(sdkInstance: SdkInstance) {
        synchronized(lock) {
            instances.remove(sdkInstance.instanceMeta.instanceId)
            if (defaultInstance?.instanceMeta?.instanceId == sdkInstance.instanceMeta.instanceId) {
                defaultInstance = null
            }
        }
    }

    /**
     * First instance initialised for the given integration partner, null when there is none.
     */
    internal fun getInstanceForIntegrationPartner(partner: IntegrationPartner): SdkInstance? =
        synchronized(lock) {
            instances.values.firstOrNull { it.initConfig.integrationPartner == partner }
        }

    fun getSdkInstance(appId: String? = null): SdkInstance? {
        return if (appId != null) {
            getInstanceForAppId(appId)
        } else {
            defaultInstance
        }
    }
}
