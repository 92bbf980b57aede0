/*
 * Checks that a report batch which fails while the SDK runs in background mode is retried by the
 * WorkManager sync and finally delivered. The test gives the device a validated network and
 * initialises WorkManager itself. Server config goes in before the SDK is initialised, and the
 * test waits until the retry interval is applied. Two 503 replies are then queued for the report
 * path before background setup starts. The main looper is driven in real time until the event
 * arrives. After that the test checks the order of statuses and the trigger point carried in each
 * batch's meta.
 */
package com.moengage.core.internal.data.reports

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import com.moengage.core.MoECoreHelper
import com.moengage.core.Properties
import com.moengage.core.analytics.MoEAnalyticsHelper
import com.moengage.core.analytics.dataPoints
import com.moengage.core.analytics.initialise
import com.moengage.core.application
import com.moengage.core.awaitMain
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.server
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BackgroundSyncTest {

    @Test
    fun backgroundModeSyncWorkerRetriesAFailedBatch() {
        val appId = "BACKGROUND_APP"
        // A connected device's network is validated, which WorkManager's network constraint asks.
        val connectivity = application.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
        // WorkManager.initialize throws if WorkManager is already initialised in the process, so
        // it is called once, before the SDK schedules any work.
        WorkManager.initialize(application, Configuration.Builder().build())
        server.app(appId).putConfig("b_m_d_s_i", 2L)
        server.app(appId).putConfig("d_s_r_i", 0L)
        initialise(appId)
        val instance = SdkInstanceManager.getInstanceForAppId(appId)!!
        // Waits until dataSyncRetryInterval reads 0, the value put under d_s_r_i. The retry is
        // then not held back by a configured interval.
        assertTrue(awaitMain { instance.remoteConfig.dataTrackingConfig.dataSyncRetryInterval == 0L })
        MoEAnalyticsHelper.trackEvent(application, "Offline", Properties(), appId)
        // The flush of the background setup and the worker's first run both fail; the retry sends.
        server.failNext("/v2/sdk/report/", 503, "{\"error\":\"unavailable\"}", 2)
        MoECoreHelper.setupSdkForBackgroundMode(application, appId)

        // The delayed work is posted on the main looper: let its clock run with the real one.
        val end = System.currentTimeMillis() + 20_000
        while (server.app(appId).events("Offline").isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        val reports = server.requests("/v2/sdk/report/$appId")
        // Three reports in order: the two queued failures, then the retry that succeeds.
        assertEquals(listOf(503, 503, 200), reports.map { it.status() })
        @Suppress("UNCHECKED_CAST")
        val meta = reports.map { it.body()["meta"] as Map<String, Any?> }
        assertEquals(ReportSyncTriggerPoint.APP_BACKGROUND_PERIODIC_FLUSH.type, meta[0]["t_p"])
        assertEquals(ReportSyncTriggerPoint.BACKGROUND_SYNC_RETRY.type, meta[2]["t_p"])
        // The third request carries 2 under r_c, the same count as the 503s before it.
        assertEquals(2, (meta[2]["r_c"] as Number).toInt())
        assertTrue(dataPoints(appId).any { it["EVENT_ACTION"] == "Offline" })
    }
}
