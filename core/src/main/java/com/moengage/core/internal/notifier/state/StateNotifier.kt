/*
 * Keeps a registry of UserStateObserver instances and broadcasts user lifecycle changes to them.
 * Each on* method logs, packs its arguments into a Data map under the STATE_EXTRA_* keys, and
 * wraps that map in a UserStateData with a State value and an async flag. It then passes the
 * UserStateData to notifyObservers. notifyObservers walks the registry in registration order and
 * hands the same object to every observer. Registration and notification may run on different
 * threads because the set is synchronized.
 */
package com.moengage.core.internal.notifier.state

import com.moengage.core.LogLevel
import com.moengage.core.internal.analytics.trafficSourceToJson
import com.moengage.core.internal.collection.buildDataMap
import com.moengage.core.internal.collection.emptyDataMap
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.analytics.UserSession
import java.util.Collections
import java.util.LinkedHashSet

internal class StateNotifier(private val sdkInstance: SdkInstance) {
    private val tag = "Core_StateNotifier"
    /**
     * The synchronized wrapper makes each single add or remove atomic. LinkedHashSet keeps
     * insertion order and ignores an observer that is added twice.
     */
    private val observers = Collections.synchronizedSet<UserStateObserver>(LinkedHashSet())

    fun addObserver(observer: UserStateObserver) {
        try {
            observers.add(observer)
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag addObserver() : " }
        }
    }

    fun removeObserver(observer: UserStateObserver) {
        try {
            observers.remove(observer)
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag removeObserver() : " }
        }
    }

    fun onLogoutStarted(isForcedLogout: Boolean) {
        sdkInstance.logger.log { "$tag onLogoutStarted() : " }
        val data = buildDataMap {
            put(STATE_EXTRA_LOGOUT_TYPE, isForcedLogout)
        }
        // LOGOUT_STARTED, USER_DELETED and USER_UN_REGISTERED are sent with the async flag false;
        // every other state passes true.
        notifyObservers(UserStateData(State.LOGOUT_STARTED, false, data))
    }

    fun onLogoutCompleted(isForcedLogout: Boolean) {
        sdkInstance.logger.log { "$tag onLogoutCompleted() : " }
        val data = buildDataMap {
            put(STATE_EXTRA_LOGOUT_TYPE, isForcedLogout)
        }
        notifyObservers(UserStateData(State.LOGOUT_COMPLETED, true, data))
    }

    fun onUserDeletion() {
        sdkInstance.logger.log { "$tag onUserDeletion() : " }
        notifyObservers(UserStateData(State.USER_DELETED, false, emptyDataMap()))
    }

    fun onUserRegistered() {
        sdkInstance.logger.log { "$tag onUserRegistered() : " }
        notifyObservers(UserStateData(State.USER_REGISTERED, true, emptyDataMap()))
    }

    fun onUserUnRegistered() {
        sdkInstance.logger.log { "$tag onUserUnRegistered() : " }
        notifyObservers(UserStateData(State.USER_UN_REGISTERED, false, emptyDataMap()))
    }

    fun onSessionChanged(session: UserSession) {
        sdkInstance.logger.log { "$tag onSessionChanged() : session - $session" }
        val data = buildDataMap {
            put(STATE_EXTRA_SESSION_ID, session.sessionId)
            put(STATE_EXTRA_SESSION_START_TIME, session.startTime)
            // The traffic source key is present only when trafficSourceToJson returns a value, so
            // observers must treat it as optional.
            trafficSourceToJson(session.source)?.let {
                put(STATE_EXTRA_SESSION_TRAFFIC_SOURCE, it)
            }
        }
        notifyObservers(UserStateData(State.SESSION_CHANGED, true, data))
    }

    private fun notifyObservers(data: UserStateData) {
        sdkInstance.logger.log { "$tag notifyObservers() : Notifying observers - $data" }
        try {
            // A synchronized set must be locked by hand while it is iterated. Holding that lock
            // also makes addObserver and removeObserver on other threads wait until every observer
            // has returned.
            synchronized(observers) {
                observers.forEach {
                    // This per-observer catch lets the remaining observers still run when one of
                    // them throws.
                    try {
                        it.onStateChange(data)
                    } catch (e: Throwable) {
                        sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag () : " }
                    }
                }
            }
        } catch (e: Throwable) {
            // Reached only by failures outside a single callback, such as an observer changing the
            // set on this thread during the loop, which ends the remaining notifications.
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag notifyObservers() : " }
        }
    }

    fun onUserIdentitySet(identities: Map<String, String>) {
        sdkInstance.logger.log { "$tag onUserIdentitySet() : $identities" }

        val data = buildDataMap {
            put(STATE_EXTRA_USER_IDENTITIES, identities)
        }
        notifyObservers(UserStateData(State.USER_IDENTITY_SET, true, data))
    }

    fun onUserIdentityUpdated(
        identity: Map<String, String>,
        previousIdentity: Map<String, String>,
    ) {
        sdkInstance.logger.log {
            "$tag onUserIdentityUpdated() : current: $identity, previous:$previousIdentity"
        }

        val data = buildDataMap {
            // The current and previous identities go under separate keys, so observers can compare
            // the new map against the old one.
            put(STATE_EXTRA_USER_IDENTITIES, identity)
            put(STATE_EXTRA_PREVIOUS_USER_IDENTITIES, previousIdentity)
        }
        notifyObservers(UserStateData(State.USER_IDENTITY_UPDATED, true, data))
    }

    fun onUserUniqueIdSet(uniqueId: String) {
        sdkInstance.logger.log { "$tag onUserUniqueIdSet() : $uniqueId" }
        val data = buildDataMap {
            put(STATE_EXTRA_USER_UNIQUE_ID, uniqueId)
        }
        notifyObservers(UserStateData(State.USER_UNIQUE_ID_SET, true, data))
    }
}
