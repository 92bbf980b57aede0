/*
 * Broadcasts user lifecycle events to registered observers: logout start and end, deletion,
 * registration, session changes and identity changes. Each on... method logs the event and puts
 * any details into a data map under the STATE_EXTRA_ keys. It then wraps that map in a
 * UserStateData with a State value and a boolean, and hands it to notifyObservers. notifyObservers
 * calls the observers one by one under the set's lock, and each call is isolated so that a failing
 * observer cannot block the rest.
 */
package com.moengage.core.internal.notifier.state

import com.moengage.core.LogLevel
import com.moengage.core.internal.analytics.trafficSourceToJson
import com.moengage.core.internal.collection.buildDataMap
import com.moengage.core.internal.collection.emptyDataMap
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.analytics.UserSession
import java.util.Collections

/**
 * Class for notifying changes in user state to registered observers.
 *
 * @property sdkInstance An instance of the SDK used for logging.
 *
 */
internal class UserStateNotifier(private val sdkInstance: SdkInstance) {

    private val tag = "Core_StateNotifier"

    /**
     * The set holds one entry per distinct observer. Only single add and remove calls are
     * synchronized by the wrapper, so iteration locks explicitly.
     */
    private val observers = Collections.synchronizedSet(
        mutableSetOf<UserStateObserver>(),
    )

    fun addObserver(observer: UserStateObserver) {
        try {
            observers.add(observer)
        } catch (ex: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, ex) {
                "$tag addObserver() : "
            }
        }
    }

    fun removeObserver(observer: UserStateObserver) {
        try {
            observers.remove(observer)
        } catch (ex: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, ex) {
                "$tag removeObserver() : "
            }
        }
    }

    fun onLogoutStarted(isForcedLogout: Boolean) {
        sdkInstance.logger.log {
            "$tag onLogoutStarted() : "
        }
        // The same forced-logout flag is sent at both the start and the completion of a logout, so
        // observers can tell the two kinds of logout apart at each stage.
        val data = buildDataMap {
            put(STATE_EXTRA_LOGOUT_TYPE, isForcedLogout)
        }
        // LOGOUT_STARTED, USER_DELETED and USER_UN_REGISTERED are sent with false as the second
        // argument, while every other event in this class passes true.
        notifyObservers(UserStateData(State.LOGOUT_STARTED, false, data))
    }

    fun onLogoutCompleted(isForcedLogout: Boolean) {
        sdkInstance.logger.log {
            "$tag onLogoutCompleted() : "
        }
        val data = buildDataMap {
            put(STATE_EXTRA_LOGOUT_TYPE, isForcedLogout)
        }
        notifyObservers(UserStateData(State.LOGOUT_COMPLETED, true, data))
    }

    fun onUserDeletion() {
        sdkInstance.logger.log {
            "$tag onUserDeletion() : "
        }
        notifyObservers(UserStateData(State.USER_DELETED, false, emptyDataMap()))
    }

    fun onUserRegistered() {
        sdkInstance.logger.log {
            "$tag onUserRegistered() : "
        }
        notifyObservers(UserStateData(State.USER_REGISTERED, true, emptyDataMap()))
    }

    fun onUserUnRegistered() {
        sdkInstance.logger.log {
            "$tag onUserUnRegistered() : "
        }
        notifyObservers(UserStateData(State.USER_UN_REGISTERED, false, emptyDataMap()))
    }

    fun onSessionChanged(session: UserSession) {
        sdkInstance.logger.log {
            "$tag onSessionChanged() : session - $session"
        }
        // The session id and start time are always included.
        val data = buildDataMap {
            put(STATE_EXTRA_SESSION_ID, session.sessionId)
            put(STATE_EXTRA_SESSION_START_TIME, session.startTime)
            // The traffic source is added only when converting it to JSON gives a non-null value,
            // so observers must treat that key as optional.
            val trafficSource = trafficSourceToJson(session.source)
            if (trafficSource != null) {
                put(STATE_EXTRA_SESSION_TRAFFIC_SOURCE, trafficSource)
            }
        }
        notifyObservers(UserStateData(State.SESSION_CHANGED, true, data))
    }

    private fun notifyObservers(data: UserStateData) {
        sdkInstance.logger.log {
            "$tag notifyObservers() : Notifying observers - $data"
        }

        try {
            // Holding the set's monitor makes concurrent add and remove calls wait until every
            // observer has run. A slow observer therefore delays those calls on other threads.
            synchronized(observers) {
                observers.forEach { observer ->
                    try {
                        // Any throwable from a single observer is caught and logged here, and the
                        // loop goes on to the next observer.
                        observer.onStateChange(data)
                    } catch (ex: Throwable) {
                        sdkInstance.logger.log(LogLevel.ERROR, ex) {
                            "$tag () : "
                        }
                    }
                }
            }
        } catch (ex: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, ex) {
                "$tag notifyObservers() : "
            }
        }
    }

    /**
     * Identity values may be null, and the map is passed through to observers as given.
     */
    fun onUserIdentitySet(identities: Map<String, String?>) {
        sdkInstance.logger.log {
            "$tag onUserIdentitySet() : $identities"
        }
        val data = buildDataMap {
            put(STATE_EXTRA_USER_IDENTITIES, identities)
        }
        notifyObservers(UserStateData(State.USER_IDENTITY_SET, true, data))
    }

    fun onUserIdentityUpdated(
        identity: Map<String, String?>,
        previousIdentity: Map<String, String?>,
    ) {
        sdkInstance.logger.log {
            "$tag onUserIdentityUpdated() : current: $identity, previous:$previousIdentity"
        }
        val data = buildDataMap {
            // The current and previous identity maps go under separate keys so observers can
            // compare them. For example, a current map with an email key and a previous map
            // without it shows that the email was newly added.
            put(STATE_EXTRA_USER_IDENTITIES, identity)
            put(STATE_EXTRA_PREVIOUS_USER_IDENTITIES, previousIdentity)
        }
        notifyObservers(UserStateData(State.USER_IDENTITY_UPDATED, true, data))
    }

    fun onUserUniqueIdSet(uniqueId: String) {
        sdkInstance.logger.log {
            "$tag onUserUniqueIdSet() : $uniqueId"
        }
        val data = buildDataMap {
            // The unique id is the only detail carried by this event.
            put(STATE_EXTRA_USER_UNIQUE_ID, uniqueId)
        }
        notifyObservers(UserStateData(State.USER_UNIQUE_ID_SET, true, data))
    }
}
