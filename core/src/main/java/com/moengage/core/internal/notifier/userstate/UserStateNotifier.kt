/*
 * Turns each user lifecycle event into a UserStateData and hands it to the observers kept by
 * BaseNotifier. Each on* method logs, builds a Data map from its arguments using the keys in
 * UserStateNotificationConstants, picks a fixed async flag for its state and calls
 * notifyObservers. notifyStateChange is the per-observer step that forwards that data to
 * onStateChange. The companion keeps one notifier per SDK instance id, so callers fetch it with
 * getUserStateNotifier instead of constructing one, and drop it with removeInstance or clear.
 */
package com.moengage.core.internal.notifier.userstate

import com.moengage.core.internal.analytics.trafficSourceToJson
import com.moengage.core.internal.cache.CachedInstanceProvider
import com.moengage.core.internal.collection.buildDataMap
import com.moengage.core.internal.collection.emptyDataMap
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.analytics.UserSession
import com.moengage.core.internal.notifier.BaseNotifier

/**
 * This class is responsible for notifying the user states lifecycle of the SDK.
 *
 */
internal class UserStateNotifier(private val sdkInstance: SdkInstance) :
    BaseNotifier<UserStateData, UserStateObserver>(sdkInstance, "Core_UserStateNotifier") {

    /**
     * Sends LOGOUT_STARTED with the forced flag under isForced and shouldHandleAsync false, while
     * onLogoutCompleted sends the same key but with the async flag true.
     */
    fun onLogoutStarted(isForcedLogout: Boolean) {
        sdkInstance.logger.log { "$tag onLogoutStarted() : " }
        val data = buildDataMap {
            put(STATE_EXTRA_LOGOUT_TYPE, isForcedLogout)
        }
        notifyObservers(
            UserStateData(
                state = UserState.LOGOUT_STARTED,
                shouldHandleAsync = false,
                data = data
            )
        )
    }

    fun onLogoutCompleted(isForcedLogout: Boolean) {
        sdkInstance.logger.log { "$tag onLogoutCompleted() : " }
        val data = buildDataMap {
            put(STATE_EXTRA_LOGOUT_TYPE, isForcedLogout)
        }
        notifyObservers(
            UserStateData(
                state = UserState.LOGOUT_COMPLETED,
                shouldHandleAsync = true,
                data = data
            )
        )
    }

    /**
     * Deletion start and deletion completion both carry an empty map and a false async flag, so
     * observers learn only which state was reached.
     */
    fun onUserDeletionStarted() {
        sdkInstance.logger.log { "$tag onUserDeletionStarted() : " }
        notifyObservers(
            UserStateData(
                state = UserState.USER_DELETION_STARTED,
                shouldHandleAsync = false,
                emptyDataMap()
            )
        )
    }

    fun onUserDeletionCompleted() {
        sdkInstance.logger.log { "$tag onUserDeletionCompleted() : " }
        notifyObservers(
            UserStateData(
                state = UserState.USER_DELETION_COMPLETED,
                shouldHandleAsync = false,
                emptyDataMap()
            )
        )
    }

    /**
     * Registration is sent with the async flag true, whereas both unregistration states below send
     * it false and, like this one, carry an empty map.
     */
    fun onUserRegistered() {
        sdkInstance.logger.log { "$tag onUserRegistered() : " }
        notifyObservers(
            UserStateData(
                state = UserState.USER_REGISTERED,
                shouldHandleAsync = true,
                emptyDataMap()
            )
        )
    }

    fun onUserUnRegistered() {
        sdkInstance.logger.log { "$tag onUserUnRegistered() : " }
        notifyObservers(
            UserStateData(
                state = UserState.USER_UN_REGISTERED,
                shouldHandleAsync = false,
                emptyDataMap()
            )
        )
    }

    fun onUserUnRegistrationStart() {
        sdkInstance.logger.log { "$tag onUserUnRegistrationStart() : " }
        notifyObservers(
            UserStateData(
                state = UserState.USER_UN_REGISTRATION_STARTED,
                shouldHandleAsync = false,
                emptyDataMap()
            )
        )
    }

    fun onSessionChanged(session: UserSession) {
        sdkInstance.logger.log { "$tag onSessionChanged() : session - $session" }
        // Session id and start time are always put, but the traffic source is added only when
        // trafficSourceToJson returns non-null, so observers must treat the source key as
        // optional.
        val data = buildDataMap {
            put(STATE_EXTRA_SESSION_ID, session.sessionId)
            put(STATE_EXTRA_SESSION_START_TIME, session.startTime)
            trafficSourceToJson(session.source)?.let {
                put(STATE_EXTRA_SESSION_TRAFFIC_SOURCE, it)
            }
        }
        notifyObservers(
            UserStateData(
                state = UserState.SESSION_CHANGED,
                shouldHandleAsync = true,
                data = data
            )
        )
    }

    /**
     * The whole identities map is stored as one value under the identities key rather than as
     * separate entries.
     */
    fun onUserIdentitySet(identities: Map<String, String>) {
        sdkInstance.logger.log { "$tag onUserIdentitySet() : $identities" }
        val data = buildDataMap {
            put(STATE_EXTRA_USER_IDENTITIES, identities)
        }
        notifyObservers(
            UserStateData(
                state = UserState.USER_IDENTITY_SET,
                shouldHandleAsync = true,
                data = data
            )
        )
    }

    /**
     * Carries both the new and the old identity maps, under identities and previousIdentities, so
     * observers can compare them without keeping their own copy.
     */
    fun onUserIdentityUpdated(
        identity: Map<String, String>,
        previousIdentity: Map<String, String>
    ) {
        sdkInstance.logger.log {
            "$tag onUserIdentityUpdated() : current: $identity, previous:$previousIdentity"
        }
        val data = buildDataMap {
            put(STATE_EXTRA_USER_IDENTITIES, identity)
            put(STATE_EXTRA_PREVIOUS_USER_IDENTITIES, previousIdentity)
        }
        notifyObservers(
            UserStateData(
                state = UserState.USER_IDENTITY_UPDATED,
                shouldHandleAsync = true,
                data = data
            )
        )
    }

    fun onUserUniqueIdSet(uniqueId: String) {
        sdkInstance.logger.log { "$tag onUserUniqueIdSet() : $uniqueId" }
        val data = buildDataMap {
            put(STATE_EXTRA_USER_UNIQUE_ID, uniqueId)
        }
        notifyObservers(
            UserStateData(
                state = UserState.USER_UNIQUE_ID_SET,
                shouldHandleAsync = true,
                data = data
            )
        )
    }

    /**
     * Forwards the data unchanged to the observer; in this class it is the only place a
     * UserStateObserver is called.
     */
    override fun notifyStateChange(observer: UserStateObserver, data: UserStateData) {
        observer.onStateChange(data)
    }

    companion object {
        /**
         * Cache of notifiers keyed by SDK instance id, held in the companion and so shared by
         * every caller.
         */
        private val userStateNotifiers: CachedInstanceProvider<UserStateNotifier> =
            CachedInstanceProvider()

        internal fun getUserStateNotifier(sdkInstance: SdkInstance): UserStateNotifier {
            // Returns the cached notifier for this instance id, building and storing one on the
            // first request, so repeated calls for the same id yield the same object.
            return userStateNotifiers.getOrPut(sdkInstance.instanceMeta.instanceId) {
                UserStateNotifier(sdkInstance)
            }
        }

        /**
         * Drops the notifier for one instance id; a later getUserStateNotifier call for that id
         * builds a fresh one.
         */
        internal fun removeInstance(instanceId: String) {
            userStateNotifiers.removeInstance(instanceId)
        }

        /**
         * Empties the cache for every instance id at once.
         */
        internal fun clear() {
            userStateNotifiers.clear()
        }
    }
}
