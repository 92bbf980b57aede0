/*
 * Drives one SDK instance per test through the state switches and checks what reaches the stub
 * server afterwards. The switches cover the SDK on and off, data tracking opt-out, identifier
 * tracking, logs, JavaScript and the integration validator. Most tests start through
 * initialiseAndAwait, so tracking begins only once the initialised listener has run. trackAndSync
 * is the common probe: it tracks a uniquely named event and syncs, then returns the report batch
 * that carried it, or returns at once when nothing is expected so the test can later assert the
 * event never arrived. Device add requests are matched by their index in the recorded list, so the
 * order of switch calls matters.
 */
package com.moengage.core

import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.provider.Settings
import com.moengage.core.analytics.MoEAnalyticsHelper
import com.moengage.core.config.LogConfig
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.global.GlobalCache
import com.moengage.core.internal.integrations.MoEIntegrationHelper
import com.moengage.core.internal.state.isInstanceOperational
import com.moengage.core.model.IntegrationPartner
import com.moengage.core.model.SdkState
import com.moengage.stubs.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** SDK state, data tracking, identifiers, listeners and diagnostics. */
@RunWith(RobolectricTestRunner::class)
class SdkStateJobsTest {

    /**
     * Passes the state to initialiseAndAwait only when given; null starts the instance with its
     * default state.
     */
    private fun start(appId: String, state: SdkState? = null, log: LogConfig? = null) {
        val b = builder(appId)
        if (log != null) b.configureLogs(log)
        initialiseAndAwait(appId, b.build(), state)
    }

    /** Tracks [event], syncs, and returns the report batch that carried it (null if none came). */
    private fun trackAndSync(appId: String, event: String, expectSent: Boolean = true): RecordedRequest? {
        MoEAnalyticsHelper.trackEvent(application, event, Properties(), appId)
        MoECoreHelper.syncInteractionData(application, appId)
        // Returns before any waiting: the caller checks later that the event is absent from the
        // server.
        if (!expectSent) return null
        // A sync before the device add has gone through only starts the device add: sync again.
        var polls = 0
        assertTrue(awaitMain {
            // awaitMain sleeps 20 ms per poll, so every 50th poll resyncs roughly once a second,
            // which covers a first sync that only started the device add.
            if (++polls % 50 == 0) MoECoreHelper.syncInteractionData(application, appId)
            server.requests("/v2/sdk/report/$appId").any { it.body().toString().contains(event) }
        })
        // The event must be stored exactly once, so the resyncs must not send it a second time.
        assertEquals(1, server.app(appId).events(event).size)
        // If several report requests mention the event, the latest one is the one returned.
        return server.requests("/v2/sdk/report/$appId").last { it.body().toString().contains(event) }
    }

    /** The device that sent [event] after its data was cleared has reached the server in a device add. */
    private fun assertDeviceAdded(appId: String, event: String) {
        // single fails unless exactly one such event exists; its device must then be among the
        // server's known devices, with the device id as the assert message.
        val device = server.app(appId).events(event).single().device()
        assertTrue(device, awaitMain { server.app(appId).devices().containsKey(device) })
    }

    @Suppress("UNCHECKED_CAST")
    private fun RecordedRequest.queryParams() = body()["query_params"] as Map<String, Any?>

    @Test
    fun disabledSdkTracksNothingAndEnablingBringsItBack() {
        val appId = "SDK_STATE_APP"
        start(appId, SdkState.DISABLED)
        val instance = SdkInstanceManager.getInstanceForAppId(appId)!!
        assertTrue(awaitMain { !MoESdkStateHelper.isSdkEnabled(application, appId) })
        // A start in the disabled state sends no config request.
        assertTrue(server.requests("/v3/sdkconfig/android/$appId").isEmpty())
        trackAndSync(appId, "ev_while_disabled", expectSent = false)

        MoESdkStateHelper.enableSdk(application, appId)
        assertTrue(awaitMain { MoESdkStateHelper.isSdkEnabled(application, appId) })
        // The public flag and the instance's operational state are awaited separately after
        // enabling.
        assertTrue(awaitMain { instance.isInstanceOperational() })
        trackAndSync(appId, "ev_after_enable")

        MoESdkStateHelper.disableSdk(application, appId)
        assertTrue(awaitMain { !MoESdkStateHelper.isSdkEnabled(application, appId) })
        assertTrue(awaitMain { !instance.isInstanceOperational() })
        trackAndSync(appId, "ev_after_disable", expectSent = false)
        MoESdkStateHelper.enableSdk(application, appId)
        assertTrue(awaitMain { MoESdkStateHelper.isSdkEnabled(application, appId) })
        trackAndSync(appId, "ev_back")
        // After re-enabling, the event is sent by a device the server has received in a device
        // add.
        assertDeviceAdded(appId, "ev_back")

        assertTrue(server.app(appId).events("ev_while_disabled").isEmpty())
        assertTrue(server.app(appId).events("ev_after_disable").isEmpty())
    }

    @Test
    fun dataTrackingOptOutReachesTheDeviceAddAndDropsTheIdentifiers() {
        val appId = "TRACKING_APP"
        // Robolectric's settings provider returns this value as the Android id, so the report can
        // be compared with it.
        Settings.Secure.putString(application.contentResolver, Settings.Secure.ANDROID_ID, "android-123")
        start(appId, log = LogConfig(5, true))
        MoESdkStateHelper.enableAndroidIdTracking(application, appId)
        MoESdkStateHelper.enableAdIdTracking(application, appId)
        MoESdkStateHelper.disableDeviceIdTracking(application, appId)
        val tracked = trackAndSync(appId, "ev_identified")!!.queryParams()
        assertEquals("android-123", tracked["android_id"])
        // The test expects no moe_gaid key even though ad id tracking was switched on.
        assertFalse(tracked.containsKey("moe_gaid"))
        // No DRM id on the Robolectric device: the stored preference is what the switch leaves.
        val repository = CoreInstanceProvider.getRepositoryForInstance(application, SdkInstanceManager.getInstanceForAppId(appId)!!)
        assertFalse(repository.getDeviceIdentifierTrackingState().isDeviceIdTrackingEnabled)

        // Number of device adds so far; the opt-out and opt-in adds are then found at indices adds
        // and adds + 1.
        val adds = server.requests("/v2/sdk/device/$appId").size
        // A device add asked for while another runs is sent after it: wait for each to finish.
        fun finished() = ShadowLog.getLogsForTag("MoEngage").count { it.msg.contains("$appId Core_DeviceAddHandler deviceAdd() :") }
        // Taken before disabling, so the wait below ensures the opted-out add has finished before
        // tracking is enabled again.
        val done = finished()
        MoESdkStateHelper.disableDataTracking(application, appId)
        val optedOut = server.awaitRequests("/v2/sdk/device/$appId", adds + 1, 10_000)[adds]
        // The opt-out add carries e_t_p=false and leaves out the Android id.
        assertTrue(optedOut.body().toString().contains("e_t_p=false"))
        assertFalse(optedOut.queryParams().containsKey("android_id"))
        trackAndSync(appId, "ev_opted_out", expectSent = false)
        assertTrue(awaitMain { finished() > done })

        MoESdkStateHelper.enableDataTracking(application, appId)
        val optedIn = server.awaitRequests("/v2/sdk/device/$appId", adds + 2, 10_000)[adds + 1]
        // Opting back in sends a device add without the e_t_p flag.
        assertFalse(optedIn.body().toString().contains("e_t_p"))
        MoESdkStateHelper.enableAndroidIdTracking(application, appId)
        assertEquals("android-123", trackAndSync(appId, "ev_again")!!.queryParams()["android_id"])
        // The opt-in device add's unique_id is the device that later sends events.
        assertEquals(optedIn.queryParams()["unique_id"], server.app(appId).events("ev_again").single().device())
        MoESdkStateHelper.disableAndroidIdTracking(application, appId)
        assertFalse(trackAndSync(appId, "ev_no_android_id")!!.queryParams().containsKey("android_id"))
        assertTrue(server.app(appId).events("ev_opted_out").isEmpty())
    }

    @Test
    fun listenersAndPayloadWorkspace() {
        val appId = "LISTENER_APP"
        var removedCalled = false
        MoECoreHelper.addSDKInitialisedListener(appId) { removedCalled = true }
        MoECoreHelper.removeSDKInitialisedListener(appId) { }
        MoEngage.initialiseInstance(builder(appId).build())
        var deviceId: String? = null
        // Asked right after initialiseInstance without waiting; the callback still delivers an id
        // once the main looper runs.
        MoECoreHelper.getMoEngageDeviceId(application, appId) { deviceId = it.uniqueId }
        assertTrue(awaitMain { deviceId != null })
        assertTrue(MoESdkStateHelper.isSdkInitialised(appId))
        assertFalse(removedCalled)

        // The _DEBUG suffix of the bundle value is dropped, giving WS1.
        assertEquals("WS1", MoECoreHelper.getInstanceIdentifierFromBundle(Bundle().apply { putString("moe_app_id", "WS1_DEBUG") }))
        assertEquals("WS1", MoECoreHelper.getInstanceIdentifierFromMap(mapOf("moe_app_id" to "WS1")))
        // A map without moe_app_id yields null.
        assertNull(MoECoreHelper.getInstanceIdentifierFromMap(mapOf("other" to "x")))
    }

    @Test
    fun diagnosticSwitchesSilenceLogsAndLetADebugBuildInitialiseDespiteTheValidator() {
        val appId = "LOGS_APP"
        start(appId, log = LogConfig(5, true))
        // Clears the shadow log, runs a device id lookup to its callback and keeps only MoEngage
        // lines starting with this app id, so each call sees the logs of that one action alone.
        fun logsOfAnAction(): List<ShadowLog.LogItem> {
            ShadowLog.clear()
            var done = false
            MoECoreHelper.getMoEngageDeviceId(application, appId) { done = true }
            assertTrue(awaitMain { done })
            return ShadowLog.getLogsForTag("MoEngage").filter { it.msg.startsWith(appId) }
        }
        assertTrue(logsOfAnAction().isNotEmpty())
        MoESdkStateHelper.disableAllLogs()
        assertTrue(logsOfAnAction().isEmpty())
        MoESdkStateHelper.enableAllLogs()
        assertTrue(logsOfAnAction().isNotEmpty())
        // A per-instance log config set at runtime silences the same action again.
        MoEIntegrationHelper.setLogLevel(appId, LogConfig(1, true))
        assertTrue(logsOfAnAction().isEmpty())
        MoESdkStateHelper.configureJavascriptUsage(com.moengage.core.config.JavaScriptConfig(false))
        // The JavaScript switch lands in GlobalCache rather than in an instance.
        assertFalse(GlobalCache.jsConfig.isJavaScriptEnabled)

        // In a debug build the validator stops an initialisation whose partner module is missing;
        // with it disabled the initialisation goes on and removes the invalid instance.
        application.applicationInfo.flags = application.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        MoESdkStateHelper.disableIntegrationValidator()
        // The validator was disabled first, so this initialisation with an M_PARTICLE partner is
        // not stopped and ends with the instance removed.
        MoEngage.initialiseInstance(builder("VALIDATOR_APP").enablePartnerIntegration(IntegrationPartner.M_PARTICLE).build())
        assertTrue(awaitMain { SdkInstanceManager.getInstanceForAppId("VALIDATOR_APP") == null })
    }
}
