/*
 * Checks against the stub server three things: the config fetched at initialisation is applied to
 * the instance, the sync interval it carries decides whether a later forced sync sends another
 * config request, and an account the server blocks sends nothing but config calls. The helpers
 * look the instance up by app id on each call. They sync through its controller with the interval
 * the instance holds at that moment, so each forced sync is judged by the last config answer
 * applied.
 */
package com.moengage.core

import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.model.SdkInstance
import com.moengage.stubs.AppData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteConfigSyncTest {

    private fun instance(appId: String): SdkInstance = SdkInstanceManager.getInstanceForAppId(appId)!!

    private fun syncConfig(appId: String) = instance(appId).let {
        CoreInstanceProvider.getControllerForInstance(it).syncConfig(application, it.remoteConfig.syncInterval)
    }

    @Test
    fun configIsSyncedAtInitialisationAppliedAndItsSyncIntervalRateLimitsTheNextSync() {
        val appId = "CONFIG_APP"
        // The 7 given here is the batch size awaited after initialisation, and the zero interval
        // lets the first forced sync go out.
        server.setConfig(appId, AppData.defaultConfig() + mapOf("r_c_s_i" to 0L, "e_b_c" to 7L))

        MoEngage.initialiseDefaultInstance(builder(appId).build())

        val call = server.awaitRequest("/v3/sdkconfig/android/$appId", 10_000)
        assertEquals(appId, call.header("MOE-APPKEY"))
        assertEquals(appId, (call.body["query_params"] as Map<*, *>)["app_id"])
        assertTrue(awaitMain { instance(appId).remoteConfig.dataTrackingConfig.batchSize == 7 })
        assertEquals(0L, instance(appId).remoteConfig.syncInterval)

        // a sync interval of 0 lets the next sync go out; its answer brings back an hour
        server.app(appId).putConfig("r_c_s_i", 3600L)
        // The 3600 put on the server is read back as 3_600_000, so the stored interval is in
        // milliseconds.
        assertTrue(repeatUntil({ syncConfig(appId) }) { instance(appId).remoteConfig.syncInterval == 3_600_000L })
        assertEquals(2, server.app(appId).configCalls().size)

        // With the hour-long interval in place, forced syncs repeated for 1_500 ms must leave the
        // count of config calls at two.
        assertFalse(repeatUntil({ syncConfig(appId) }, 1_500) { server.app(appId).configCalls().size > 2 })
    }

    @Test
    fun anAccountTheServerDisablesStopsTracking() {
        // Set before initialisation, so the very first config answer for this account already
        // blocks it.
        server.app("CONFIG_OFF").putConfig("a_s", "blocked")
        listOf("CONFIG_ON", "CONFIG_OFF").forEach { MoEngage.initialiseInstance(builder(it).build()) }
        assertTrue(awaitMain { !instance("CONFIG_OFF").remoteConfig.isAppEnabled })
        // Both accounts have had their config answered before the syncs below run.
        assertTrue(awaitMain { server.app("CONFIG_ON").configCalls().isNotEmpty() })

        listOf("CONFIG_ON", "CONFIG_OFF").forEach {
            MoECoreHelper.syncInteractionData(application, it)
        }

        assertTrue(awaitMain { server.app("CONFIG_ON").devices().isNotEmpty() })
        // The blocked account may still have made config calls, but no request on any other path.
        assertTrue(server.requests().none { it.appId == "CONFIG_OFF" && !it.path.startsWith("/v3/sdkconfig") })
    }
}
