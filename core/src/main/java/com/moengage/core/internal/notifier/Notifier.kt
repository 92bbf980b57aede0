/*
 * Routes events and user attribute changes to per-instance ActionNotifiers, and user lifecycle
 * changes (logout, deletion, registration, session, identity, unique id) to per-instance
 * StateNotifiers. Activity and app foreground or background changes go to AppStateNotifier
 * instead. Feature modules attach observers through the add and remove methods, while internal
 * code calls the on and notify methods. Notifiers are created lazily on first use, so no setup
 * call is needed before notifying. clearInstance drops them, and the next call for that id builds
 * a fresh notifier with no observers.
 */
package com.moengage.core.internal.notifier

import android.app.Activity
import android.content.Intent
import com.moengage.core.internal.model.Attribute
import com.moengage.core.internal.model.Event
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.analytics.UserSession
import com.moengage.core.internal.notifier.action.ActionNotifier
import com.moengage.core.internal.notifier.action.ActionObserver
import com.moengage.core.internal.notifier.appstate.AppState
import com.moengage.core.internal.notifier.appstate.AppStateNotifier
import com.moengage.core.internal.notifier.appstate.GlobalAppStateNotifier
import com.moengage.core.internal.notifier.state.StateNotifier
import com.moengage.core.internal.notifier.state.UserStateObserver

/**
 * Holds all the {@link ActionNotifier} and {@link StateNotifier} for all SDK instance registered(
 * by apk). Also exposes all the APIs which allows
 * a feature SDK to add or remove their observers from the ActionNotifier or StateNotifier. Moreover,
 * exposes APIs which are used by internal modules to notify
 * about an action to the registered observers.
 */
object Notifier {
    /**
     * Prefix for the log messages written by this object.
     */
    private const val TAG = "Core_Notifier"

    /**
     * One ActionNotifier per SDK instance, keyed by instance id; entries are created lazily and
     * removed by clearInstance.
     */
    private val actionNotifiers: MutableMap<String, ActionNotifier> = LinkedHashMap()
    /**
     * Returns the cached notifier for the instance id, creating and storing one on first use; an
     * id keeps the same notifier until clearInstance removes it.
     */
    private fun getActionNotifierForInstance(sdkInstance: SdkInstance): ActionNotifier {
        // Lock-free read first, so the common case of an existing notifier takes no lock.
        return actionNotifiers[sdkInstance.instanceMeta.instanceId]
            ?: synchronized(actionNotifiers) {
                // Re-checked under the lock: if two threads miss at once for id "A", the second
                // finds the notifier the first stored and does not replace it, so observers added
                // through either stay together.
                actionNotifiers[sdkInstance.instanceMeta.instanceId] ?: ActionNotifier(sdkInstance)
                    .apply {
                        actionNotifiers[sdkInstance.instanceMeta.instanceId] = this
                    }
            }
    }

    /**
     * Per-instance StateNotifiers keyed by instance id, filled and removed the same way as
     * actionNotifiers but under their own lock.
     */
    private val stateNotifiers: MutableMap<String, StateNotifier> = LinkedHashMap()

    private fun getStateNotifierForInstance(sdkInstance: SdkInstance): StateNotifier {
        return stateNotifiers[sdkInstance.instanceMeta.instanceId]
            ?: synchronized(stateNotifiers) {
                stateNotifiers[sdkInstance.instanceMeta.instanceId] ?: StateNotifier(sdkInstance)
                    .apply {
                        stateNotifiers[sdkInstance.instanceMeta.instanceId] = this
                    }
            }
    }

    fun addActionObserver(sdkInstance: SdkInstance, observer: ActionObserver) {
        getActionNotifierForInstance(sdkInstance).addObserver(observer)
    }

    /**
     * Removing on an instance with no notifier yet creates an empty notifier for it as a side
     * effect.
     */
    fun removeActionObserver(sdkInstance: SdkInstance, observer: ActionObserver) {
        getActionNotifierForInstance(sdkInstance).removeObserver(observer)
    }

    internal fun onEventTracked(sdkInstance: SdkInstance, event: Event) {
        sdkInstance.logger.log { TAG + " onEventTracked() : Even: $event" }
        getActionNotifierForInstance(sdkInstance).onEventTracked(event)
    }

    internal fun onUserAttributeTracked(sdkInstance: SdkInstance, attribute: Attribute) {
        sdkInstance.logger.log { TAG + " onUserAttributeTracked() : $attribute" }
        getActionNotifierForInstance(sdkInstance).onUserAttributeTracked(attribute)
    }

    fun addUserStateObserver(sdkInstance: SdkInstance, observer: UserStateObserver) {
        getStateNotifierForInstance(sdkInstance).addObserver(observer)
    }

    fun removeStateObserver(sdkInstance: SdkInstance, observer: UserStateObserver) {
        getStateNotifierForInstance(sdkInstance).removeObserver(observer)
    }

    internal fun onLogoutStarted(sdkInstance: SdkInstance, isForcedLogout: Boolean) {
        sdkInstance.logger.log { TAG + " onLogoutStarted()" }
        getStateNotifierForInstance(sdkInstance).onLogoutStarted(isForcedLogout)
    }

    internal fun onLogoutCompleted(sdkInstance: SdkInstance, isForcedLogout: Boolean) {
        sdkInstance.logger.log { TAG + " onLogoutCompleted()" }
        getStateNotifierForInstance(sdkInstance).onLogoutCompleted(isForcedLogout)
    }

    internal fun onUserDeleted(sdkInstance: SdkInstance) {
        sdkInstance.logger.log { TAG + " onUserDeleted()" }
        getStateNotifierForInstance(sdkInstance).onUserDeletion()
    }

    internal fun onUserRegistered(sdkInstance: SdkInstance) {
        sdkInstance.logger.log { TAG + " onUserRegistered()" }
        getStateNotifierForInstance(sdkInstance).onUserRegistered()
    }

    internal fun onUserUnRegistered(sdkInstance: SdkInstance) {
        sdkInstance.logger.log { TAG + " onUserUnRegistered()" }
        getStateNotifierForInstance(sdkInstance).onUserUnRegistered()
    }

    internal fun onSessionChanged(sdkInstance: SdkInstance, session: UserSession) {
        sdkInstance.logger.log { TAG + " onSessionChanged() : Session: $session" }
        getStateNotifierForInstance(sdkInstance).onSessionChanged(session)
    }

    internal fun onUserIdentitySet(sdkInstance: SdkInstance, identities: Map<String, String>) {
        sdkInstance.logger.log { TAG + " onUserIdentitySet() : Identifiers: $identities" }
        getStateNotifierForInstance(sdkInstance).onUserIdentitySet(identities)
    }

    /**
     * Passes both the new and the previous identity maps so observers can compare them; unlike the
     * methods above, it writes no log.
     */
    internal fun onUserIdentityUpdated(
        sdkInstance: SdkInstance,
        identity: Map<String, String>,
        previousIdentity: Map<String, String>,
    ) {
        getStateNotifierForInstance(sdkInstance).onUserIdentityUpdated(identity, previousIdentity)
    }

    internal fun onUserUniqueIdSet(sdkInstance: SdkInstance, uniqueId: String) {
        getStateNotifierForInstance(sdkInstance).onUserUniqueIdSet(uniqueId)
    }

    /**
     * App state goes through AppStateNotifier's own per-instance lookup, not the maps above, so
     * clearInstance clears it in a separate step.
     */
    internal fun notifyActivityStateChange(state: AppState, intent: Intent, sdkInstance: SdkInstance) {
        sdkInstance.logger.log { "$TAG notifyActivityStateChange() : State: $state" }
        AppStateNotifier.getAppStateNotifier(sdkInstance).onActivityStateChange(state, intent)
    }

    /**
     * Same as the Intent overload, but passes the Activity itself.
     */
    internal fun notifyActivityStateChange(state: AppState, activity: Activity, sdkInstance: SdkInstance) {
        sdkInstance.logger.log { "$TAG notifyActivityStateChange() : State: $state" }
        AppStateNotifier.getAppStateNotifier(sdkInstance).onActivityStateChange(state, activity)
    }

    /**
     * Foreground and background are forwarded without an activity or intent, unlike the activity
     * state calls.
     */
    internal fun notifyAppForeground(sdkInstance: SdkInstance) {
        sdkInstance.logger.log { "$TAG notifyAppForeground() : " }
        AppStateNotifier.getAppStateNotifier(sdkInstance).onAppForeground()
    }

    internal fun notifyAppBackground(sdkInstance: SdkInstance) {
        sdkInstance.logger.log { "$TAG notifyAppBackground() : " }
        AppStateNotifier.getAppStateNotifier(sdkInstance).onAppBackground()
    }

    /**
     * The process-wide app state observers are dropped only with the last instance.
     */
    internal fun notifySdkDeInitialised(sdkInstance: SdkInstance, shouldDeInitialiseGlobalInstance: Boolean) {
        sdkInstance.logger.log {
            "$TAG notifySdkDeInitialised() : Global: $shouldDeInitialiseGlobalInstance"
        }
        // With the flag false this method only logs; per-instance notifiers are left to
        // clearInstance.
        if (shouldDeInitialiseGlobalInstance) GlobalAppStateNotifier.clearObservers()
    }

    /**
     * Drops the notifiers, and with them the observers, held for [instanceId].
     */
    internal fun clearInstance(instanceId: String, isLastInstance: Boolean) {
        // Each map is changed under the same lock used for its lazy creation, so removal and
        // creation on one map cannot interleave.
        synchronized(actionNotifiers) { actionNotifiers.remove(instanceId) }
        synchronized(stateNotifiers) { stateNotifiers.remove(instanceId) }
        // When this is the last instance, all app state notifiers are dropped at once; otherwise
        // only this id's entry goes, leaving other instances' observers in place.
        if (isLastInstance) AppStateNotifier.clear() else AppStateNotifier.removeInstance(instanceId)
    }
}
