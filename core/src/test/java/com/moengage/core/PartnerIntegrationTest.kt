/*
 * Checks partner integration and configuration validation. A Segment-configured default instance
 * stays quiet until the Segment helper initialises it. After that, events, identities, attributes
 * and anonymous ids arrive at the server, and the integration name and version show up in the
 * report. A second Segment instance keeps its anonymous ids on its own user. A missing partner
 * module raises ModuleMissingError in a debug build. An invalid authorization config in a release
 * build removes the instance before any config call. debugBuild sets the flag that chooses between
 * those two outcomes.
 */
package com.moengage.core

import android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE
import com.moengage.core.config.DomainConfig
import com.moengage.core.config.NetworkAuthorizationConfig
import com.moengage.core.config.NetworkDataSecurityConfig
import com.moengage.core.config.NetworkRequestConfig
import com.moengage.core.exceptions.ModuleMissingError
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.integrations.MoEIntegrationHelper
import com.moengage.core.internal.integrations.segment.SegmentIntegrationHelper
import com.moengage.core.internal.model.IntegrationMeta
import com.moengage.core.model.IntegrationPartner
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections

/** Partner integration, configuration validation and de-initialisation. */
@RunWith(RobolectricTestRunner::class)
class PartnerIntegrationTest {

    private fun debugBuild(debug: Boolean) {
        val info = application.applicationInfo
        // Sets or clears FLAG_DEBUGGABLE on the shared application's info in place.
        info.flags = if (debug) info.flags or FLAG_DEBUGGABLE else info.flags and FLAG_DEBUGGABLE.inv()
    }

    @Test
    fun segmentPartnerTracksThroughThePartnerPath() {
        val appId = "SEGMENT_APP"
        debugBuild(false)
        var initialised = false
        MoECoreHelper.addSDKInitialisedListener(appId) { initialised = true }
        MoEngage.configureForDefaultInstance(builder(appId), IntegrationPartner.SEGMENT)
        assertTrue(awaitMain { initialised })
        // No config call yet: the partner-configured instance waits for the Segment helper at 661.
        assertTrue(server.app(appId).configCalls().isEmpty())

        val segment = SegmentIntegrationHelper(application)
        // The calls with null act on the default instance set up at 656, as the checks against
        // appId below show.
        segment.initialize(application, null, IntegrationMeta("segment", "1.2.0"))
        assertTrue(awaitMain { server.app(appId).configCalls().isNotEmpty() })
        segment.identifyUser("user-1", null)
        // The ISO time must come back as epoch millis: 2024-05-01T10:00:00Z is 1714557600 seconds,
        // checked at 678 as 1714557600000.
        segment.trackEvent("segment_event", JSONObject().put("when", "2024-05-01T10:00:00Z"), null)
        MoEIntegrationHelper(application, IntegrationPartner.SEGMENT)
            .trackEvent("helper_event", JSONObject().put("plan", "gold"), appId)
        segment.trackUserAttributes(mapOf("USER_ATTRIBUTE_SEGMENT_ID" to "seg-7", "tier" to 3), null)
        // The anonymous id replaces the seg-7 value set at 667, so the check at 673 expects
        // anon-1.
        segment.trackAnonymousId("anon-1", null)
        MoECoreHelper.syncInteractionData(application, appId)
        val data = server.app(appId)
        // Same polling as elsewhere: sync, sleep 300 ms, retry for up to 20 seconds until all
        // three kinds of data arrive.
        val ok = awaitMain(20_000) {
            data.events("helper_event").isNotEmpty() && data.identities().values.any { "user-1" in it.values } &&
                data.userAttributes().values.any { it["USER_ATTRIBUTE_SEGMENT_ID"] == "anon-1" } ||
                run { MoECoreHelper.syncInteractionData(application, appId); Thread.sleep(300); false }
        }
        assertTrue("${data.events().map { it.name() + it.attributes() }} ${data.identities()} ${data.userAttributes()}", ok)
        val event = data.events("segment_event").single()
        assertTrue("${event.attributes()}", event.attributes().toString().contains("when=1714557600000"))
        assertEquals("gold", data.events("helper_event").single().attributes()["plan"])
        // The tier attribute may come back as Long or Int.
        assertTrue(data.userAttributes().values.any { it["tier"] == 3L || it["tier"] == 3 })
        val reports = { server.requests("/v2/sdk/report/").filter { it.appId() == appId }.map { it.body().toString() } }
        assertTrue(awaitMain { reports().any { "segment" in it && "1.2.0" in it } })

        // A second partner instance keeps its anonymous ids on its own user, on both paths.
        val other = "SEGMENT_APP_2"
        initialised = false
        MoECoreHelper.addSDKInitialisedListener(other) { initialised = true }
        // configure, not configureForDefaultInstance, adds a second Segment instance under its own
        // appId.
        MoEngage.configure(builder(other), IntegrationPartner.SEGMENT)
        assertTrue(awaitMain { initialised })
        segment.initialize(application, other, IntegrationMeta("segment", "1.2.0"))
        segment.trackAnonymousId("anon-nd-2", other)
        MoEIntegrationHelper(application, IntegrationPartner.SEGMENT).trackAnonymousId("anon-nd-3", other)
        val ids = { app: String -> server.app(app).events("EVENT_ACTION_USER_ATTRIBUTE").map { it.attributes()["USER_ATTRIBUTE_SEGMENT_ID"] } }
        assertTrue(awaitMain(20_000) {
            ids(other).containsAll(listOf("anon-nd-2", "anon-nd-3")) ||
                run { MoECoreHelper.syncInteractionData(application, other); Thread.sleep(300); false }
        })
        MoECoreHelper.syncInteractionData(application, appId)
        // Expected false: neither anon-nd id shows up under the first app.
        assertFalse(awaitMain(2_000) { ids(appId).any { it.toString().startsWith("anon-nd") } })

        // null targets the default instance, whose data must then hold a MOE_LOGOUT event.
        segment.logout(null)
        assertTrue(awaitMain(20_000) {
            data.events("MOE_LOGOUT").isNotEmpty() ||
                run { MoECoreHelper.syncInteractionData(application, appId); Thread.sleep(300); false }
        })
    }

    @Test
    fun partnerMissingFromTheClassPathRaisesModuleMissingErrorInADebugBuild() {
        debugBuild(true)
        val raised = Collections.synchronizedList(mutableListOf<Throwable>())
        // Captures the error raised on a background thread instead of letting it end the test.
        Thread.setDefaultUncaughtExceptionHandler { _, t -> raised.add(t) }

        MoEngage.configure(builder("MPARTICLE_APP"), IntegrationPartner.M_PARTICLE)

        assertTrue(awaitMain { raised.isNotEmpty() })
        // Exactly one error is raised, and it must be ModuleMissingError naming mParticle.
        assertTrue("$raised", raised.single() is ModuleMissingError)
        assertTrue(raised.single().message!!.contains("mParticle"))
    }

    @Test
    fun invalidConfigurationRemovesTheInstanceInAReleaseBuild() {
        debugBuild(false)
        val appId = "INVALID_CONFIG_APP"
        var initialised = false
        MoECoreHelper.addSDKInitialisedListener(appId) { initialised = true }
        // Enabling authorization for all users while JWT is off is the invalid combination.
        val allUsersWithoutJwt = NetworkAuthorizationConfig(isJwtEnabled = false, shouldEnableForAllUsers = true)
        MoEngage.initialiseInstance(
            builder(appId).configureNetworkRequest(
                NetworkRequestConfig(
                    NetworkDataSecurityConfig.defaultConfig(), allUsersWithoutJwt,
                    domainConfig = DomainConfig(server.authority())
                )
            ).build()
        )

        // The instance is removed, the listener never fires, and no config call reaches the
        // server.
        assertTrue(awaitMain { SdkInstanceManager.getInstanceForAppId(appId) == null })
        assertFalse(initialised)
        assertTrue(server.app(appId).configCalls().isEmpty())
        assertNull(SdkInstanceManager.getInstanceForAppId(appId))
    }
}
