/*
 * Tests that user identities and unique ids set through MoEAnalyticsHelper and MoEHelper reach the
 * server, the locally stored identities and user-state observers. Each test works on its own app
 * id. Any observer or server config is put in place before the calls under test. After the calls,
 * the test hands syncUntil a condition on the server's data and asserts only once that condition
 * holds.
 */
package com.moengage.core.analytics

import com.moe.pushlibrary.MoEHelper
import com.moengage.core.application
import com.moengage.core.awaitMain
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.notifier.state.State
import com.moengage.core.internal.notifier.state.UserStateData
import com.moengage.core.internal.notifier.state.UserStateObserver
import com.moengage.core.server
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class UserIdentityTest {

    /**
     * Runs getUserIdentities on a new single-thread executor and blocks on the future, so the read
     * happens off the test thread. The result is nullable, and the second test expects null after
     * a logout.
     */
    private fun identities(appId: String) =
        Executors.newSingleThreadExecutor().submit<Map<String, String>?> {
            MoEAnalyticsHelper.getUserIdentities(application, appId)
        }.get()

    @Test
    fun identifiedUserTravelsInTheReportIdentifiers() {
        val appId = "IDENTITY_APP"
        initialise(appId)
        // A thread-safe list, because the observer appends to it while the test thread reads it.
        val states = CopyOnWriteArrayList<UserStateData>()
        Notifier.addUserStateObserver(SdkInstanceManager.getInstanceForAppId(appId)!!, object : UserStateObserver {
            override fun onStateChange(data: UserStateData) { states.add(data) }
        })
        // The phone value is only a space, so everything below expects it dropped: only uid and
        // email appear.
        MoEAnalyticsHelper.identifyUser(application, mapOf("uid" to "user-1", "email" to "a@b.c", "phone" to " "), appId)
        MoEAnalyticsHelper.trackEvent(application, "Login", com.moengage.core.Properties(), appId)
        // Waits until the server holds exactly one identity map whose uid is user-1, so the
        // single() calls below cannot fail on an empty map.
        syncUntil(appId) { server.app(appId).identities().values.singleOrNull()?.get("uid") == "user-1" }

        val expected = mapOf("uid" to "user-1", "email" to "a@b.c")
        assertEquals(expected, server.app(appId).identities().values.single())
        assertEquals(expected, identities(appId))
        // Exactly one user-state change is expected, USER_IDENTITY_SET, and it carries the same
        // two identities under "identities".
        assertEquals(State.USER_IDENTITY_SET, states.single().state)
        assertEquals(expected, states.single().data.getMap("identities"))
    }

    @Test
    fun uniqueIdAndAliasThroughTheDeprecatedCalls() {
        val appId = "UNIQUE_ID_APP"
        // The pattern guest-.* is put under b_uid_r before initialising, and the test then waits
        // until blockedUniqueIdRegex is non-empty before calling setUniqueId.
        server.app(appId).putConfig("b_uid_r", listOf("guest-.*"))
        initialise(appId, isDefault = true)
        val instance = SdkInstanceManager.getInstanceForAppId(appId)!!
        assertTrue(awaitMain { instance.remoteConfig.dataTrackingConfig.blockedUniqueIdRegex.isNotEmpty() })
        // guest-7 matches guest-.*, so no user attribute event may contain it. The next call, with
        // first, is the id the server has to see.
        MoEAnalyticsHelper.setUniqueId(application, "guest-7")
        MoEAnalyticsHelper.setUniqueId(application, "first")
        syncUntil(appId) { server.app(appId).userAttributes().values.any { it["USER_ATTRIBUTE_UNIQUE_ID"] == "first" } }
        MoEHelper.getInstance(application).setAlias("renamed")
        syncUntil(appId) { server.app(appId).userAttributes().values.any { it["USER_ATTRIBUTE_UNIQUE_ID"] == "renamed" } }
        MoEHelper.getInstance(application).setUniqueId("other")
        syncUntil(appId) { server.app(appId).userAttributes().values.any { it["USER_ATTRIBUTE_UNIQUE_ID"] == "other" } }

        // The blocked id was dropped, the alias replaced the id on the same device and the new
        // unique id logged that user out.
        assertTrue(server.app(appId).events("EVENT_ACTION_USER_ATTRIBUTE").none { "guest-7" in it.attributes().values })
        val devices = server.app(appId).userAttributes()
        // Two entries are expected. The first holds only uid renamed, so neither first nor guest-7
        // was kept as an identity.
        assertEquals(2, devices.size)
        assertEquals(mapOf("uid" to "renamed"), server.app(appId).identities()[devices.keys.first()])
        // After the logout caused by setUniqueId("other"), getUserIdentities gives null rather
        // than an empty map.
        assertEquals(null, identities(appId))
    }
}
