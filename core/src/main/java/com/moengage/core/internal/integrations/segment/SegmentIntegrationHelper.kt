/*
 * Forwards analytics calls from a partner integration to a core SDK instance picked by workspace
 * id. Every public method logs its inputs, then resolves an SdkInstance through getSdkInstance.
 * All but initialize pass their work to the inline execute. Event and attribute calls go through
 * one shared SegmentTrackingHandler, while identity, alias, logout and anonymous id calls go to
 * core helpers keyed by the instance id. If no instance resolves, the call only writes a log line.
 */
package com.moengage.core.internal.integrations.segment

import android.app.Application
import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.MoECoreHelper
import com.moengage.core.analytics.MoEAnalyticsHelper
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.integrations.MoEIntegrationHelper
import com.moengage.core.internal.integrations.initializeForPartner
import com.moengage.core.internal.integrations.trackAnonymousId
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.IntegrationMeta
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.model.IntegrationPartner
import org.json.JSONObject

/**
 * Holds no per-call state, only the context, the log tag and the tracking handler, so methods may
 * be called in any order.
 */
internal class SegmentIntegrationHelper(private val context: Context) {

    private val tag = "Core_SegmentIntegrationHelper"

    private val trackingHandler = SegmentTrackingHandler()

    fun initialize(application: Application, workspaceId: String?, integrationMeta: IntegrationMeta) {
        Logger.print { "$tag initialize() : Workspace Id: $integrationMeta" }
        // Resolves the instance with the same rule as execute, but keeps its own try/catch. If
        // initializeForPartner throws, addIntegrationMeta is skipped for that instance.
        val sdkInstance = getSdkInstance(workspaceId)

        if (sdkInstance != null) {
            try {
                initializeForPartner(application, sdkInstance)
                // The meta is stored against the resolved instance's id, not against the workspace
                // id that was passed in.
                MoEIntegrationHelper.addIntegrationMeta(integrationMeta, sdkInstance.instanceMeta.instanceId)
            } catch (ex: Throwable) {
                sdkInstance.logger.log(LogLevel.ERROR, ex) { "$tag execute() : " }
            }
        } else {
            Logger.print { "$tag execute() : SdkInstance not found for $workspaceId" }
        }
    }

    fun trackEvent(eventName: String, properties: JSONObject, workspaceId: String?) {
        Logger.print { "$tag trackEvent() : EventName: $eventName, properties: $properties, workspaceId: $workspaceId" }
        execute(workspaceId) { sdkInstance ->
            trackingHandler.trackEvent(context, eventName, properties, sdkInstance)
        }
    }

    fun trackUserAttributes(userAttributes: Map<String, Any?>, workspaceId: String?) {
        Logger.print { "$tag trackUserAttributes() : user attributes $userAttributes, workspaceId: $workspaceId" }
        execute(workspaceId) { sdkInstance ->
            trackingHandler.trackUserAttribute(context, sdkInstance, userAttributes)
        }
    }

    fun trackUserAttribute(name: String, value: Any, workspaceId: String?) {
        Logger.print { "$tag trackUserAttribute() : Name: $name, value: $value, workspaceId: $workspaceId" }
        execute(workspaceId) { sdkInstance ->
            trackingHandler.trackUserAttribute(context, sdkInstance, mapOf(name to value))
        }
    }

    fun setUniqueId(uniqueId: Any, workspaceId: String?) {
        Logger.print { "$tag setUniqueId() : UniqueId: $uniqueId, workspaceId: $workspaceId" }
        execute(workspaceId) { sdkInstance ->
            MoEAnalyticsHelper.setUniqueId(context, uniqueId, sdkInstance.instanceMeta.instanceId)
        }
    }

    fun setAlias(alias: String, workspaceId: String?) {
        Logger.print { "$tag setAlias() : Alias : $alias, WorkspaceId: $workspaceId" }
        execute(workspaceId) { sdkInstance ->
            MoEAnalyticsHelper.setAlias(context, alias, sdkInstance.instanceMeta.instanceId)
        }
    }

    fun trackAnonymousId(anonymousId: String, workspaceId: String?) {
        Logger.print { "$tag trackAnonymousId() : AnonymousId: $anonymousId, workspaceId: $workspaceId"}
        execute(workspaceId) { sdkInstance ->
            trackAnonymousId(context, sdkInstance, anonymousId)
        }
    }

    fun logout(workspaceId: String?) {
        Logger.print { "$tag logout() : WorkspaceId: $workspaceId" }
        execute(workspaceId) { sdkInstance ->
            MoECoreHelper.logoutUser(context, sdkInstance.instanceMeta.instanceId)
        }
    }

    fun identifyUser(identity: String, workspaceId: String?) {
        Logger.print { "$tag identifyUser() : Identity: $identity, workspaceId: $workspaceId" }
        execute(workspaceId) { sdkInstance ->
            MoEAnalyticsHelper.identifyUser(context, identity, sdkInstance.instanceMeta.instanceId)
        }
    }

    private fun getSdkInstance(workspaceId: String?): SdkInstance? {
        // A non-null workspace id is looked up by itself and never falls back to the
        // partner-registered instance. Only a null id uses the IntegrationPartner.SEGMENT lookup.
        return if (workspaceId != null) {
            SdkInstanceManager.getSdkInstance(workspaceId)
        } else {
            SdkInstanceManager.getInstanceForIntegrationPartner(IntegrationPartner.SEGMENT)
        }
    }

    // Runs the action on the resolved instance and logs any failure instead of throwing.
    internal inline fun execute(workspaceId: String?, action: (SdkInstance) -> Unit) {
        // Resolved again on every call, so instances registered after initialize are picked up by
        // later calls.
        val sdkInstance = getSdkInstance(workspaceId)
        if (sdkInstance != null) {
            // Catching Throwable means even Errors thrown by the action are logged instead
            // of reaching the caller.
            try {
                action(sdkInstance)
            } catch (ex: Throwable) {
                sdkInstance.logger.log(LogLevel.ERROR, ex) { "$tag execute() : " }
            }
        } else {
            // The action never runs here, and the caller gets no exception or return value showing
            // that nothing was sent.
            Logger.print { "$tag execute() : SdkInstance not found for $workspaceId" }
        }
    }
}
