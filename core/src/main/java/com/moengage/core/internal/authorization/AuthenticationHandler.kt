package com.moengage.core.internal.authorization

import com.moengage.core.model.authentication.AuthenticationData

/**
 * Holds the user authentication data of each SDK instance, keyed by instance id.
 */
internal object AuthenticationHandler {

    private val authenticationData = mutableMapOf<String, AuthenticationData>()

    /**
     * Drops the authentication data of the de-initialised instance.
     */
    fun removeInstance(instanceId: String) {
        synchronized(authenticationData) {
            authenticationData.remove(instanceId)
        }
    }
}
