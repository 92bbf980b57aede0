/*
 * Every public method is synchronized on the handler, so the authority list and lastSyncTime are
 * only read or changed under that lock. Callers mark hosts as blocked, ask whether a host is
 * blocked, and ask for a usable host. Asking can trigger fetchAuthorities, which runs its network
 * request while still holding the lock, so other callers wait until it ends.
 */
package com.moengage.core.internal.rest

import com.moengage.core.LogLevel
import com.moengage.core.internal.CoreConstants.AUTHORITY_SYNC_DELAY_TIME
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.network.Authority
import com.moengage.core.internal.model.network.AuthorityRequest
import com.moengage.core.internal.repository.ResponseParser
import com.moengage.core.internal.repository.remote.ApiManager
import com.moengage.core.internal.rest.interceptor.InterceptorRequestHandler
import com.moengage.core.internal.utils.currentMillis
import java.util.TimeZone

/**
 * Keeps the authorities (hosts) known for the instance's data center and which of them are
 * blocked. The list is fetched from the authority API when no unblocked authority is left, at most
 * once per [AUTHORITY_SYNC_DELAY_TIME].
 */
internal class AuthorityHandler(
    private val sdkInstance: SdkInstance,
    private val apiManager: ApiManager
) : InterceptorRequestHandler {

    private val tag = "Core_AuthorityHandler"

    private val authorities = mutableListOf<Authority>()

    /**
     * Zero at start, so the first call that finds no usable authority fetches right away.
     */
    private var lastSyncTime = 0L

    @Synchronized
    fun isAuthorityBlocked(authority: String?): Boolean {
        return authorities.any { it.url == authority && it.isBlocked }
    }

    @Synchronized
    fun markAuthorityBlocked(authority: String?) {
        if (authority == null) return
        sdkInstance.logger.log { "$tag markAuthorityBlocked(): $authority" }
        val existing = authorities.firstOrNull { it.url == authority }
        if (existing != null) {
            existing.isBlocked = true
        } else {
            authorities.add(Authority(authority, true))
        }
    }

    @Synchronized
    fun getNonBlockedAuthority(): String? {
        // Both conditions must hold: no unblocked entry is left (also true for an empty list), and
        // the delay has passed. With delay D and a fetch at time T, a call at T + D - 1 with every
        // host blocked returns null without fetching.
        if (authorities.none { !it.isBlocked } && lastSyncTime + AUTHORITY_SYNC_DELAY_TIME < currentMillis()) {
            fetchAuthorities()
        }
        return authorities.firstOrNull { !it.isBlocked }?.url
    }

    private fun fetchAuthorities() {
        try {
            sdkInstance.logger.log { "$tag fetchAuthorities(): " }
            // Set before the request, so a failed fetch still waits a full delay before the next
            // attempt.
            lastSyncTime = currentMillis()
            val dataCenter = sdkInstance.initConfig.dataCenter.value
            val response = apiManager.fetchAuthorities(
                AuthorityRequest(
                    sdkInstance.initConfig.appId,
                    dataCenter,
                    authorities.filter { it.isBlocked }.map { it.url },
                    lastSyncTime,
                    TimeZone.getDefault().getOffset(lastSyncTime)
                )
            )
            // New hosts are appended as unblocked, while hosts already known keep their blocked
            // flag, so a fetched list cannot unblock them.
            ResponseParser().parseAuthorityResponse(dataCenter, response).forEach { url ->
                if (authorities.none { it.url == url }) authorities.add(Authority(url, false))
            }
        } catch (t: Throwable) {
            // Any failure is logged and swallowed; getNonBlockedAuthority then returns whatever
            // the list already holds.
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag fetchAuthorities(): " }
        }
    }
}
