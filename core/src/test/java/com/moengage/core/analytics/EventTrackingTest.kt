/*
 * Tracks events through the public helpers and the legacy MoEHelper facade. It then checks their
 * attributes, data-point flags and observer notifications on the stub server. The top-level
 * helpers are shared with the user attribute tests: initialise waits for the first config call,
 * syncUntil forces syncs until a condition holds, flat lifts dated and located attributes into one
 * map, and dataPoints decodes the report batches. Tests that read remote config values wait for
 * them to be applied, since initialise only waits for the config request.
 */
package com.moengage.core.analytics

import android.location.Location
import com.moe.pushlibrary.MoEHelper
import com.moengage.core.MoECoreHelper
import com.moengage.core.MoEngage
import com.moengage.core.Properties
import com.moengage.core.application
import com.moengage.core.awaitMain
import com.moengage.core.builder
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.notifier.action.Action
import com.moengage.core.internal.notifier.action.ActionData
import com.moengage.core.internal.notifier.action.ActionObserver
import com.moengage.core.model.AppStatus
import com.moengage.core.server
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

/** Initialises [appId] (as the default instance when [isDefault]) and waits for its config call. */
internal fun initialise(appId: String, isDefault: Boolean = false) {
    val moEngage = builder(appId).build()
    if (isDefault) MoEngage.initialiseDefaultInstance(moEngage) else MoEngage.initialiseInstance(moEngage)
    assertTrue(awaitMain { server.app(appId).configCalls().isNotEmpty() })
}

/**
 * Force-syncs [appId] until [done] holds: a sync runs beside the tracking jobs, so the data of a
 * job still running goes with the next one.
 */
internal fun syncUntil(appId: String, done: () -> Boolean) {
    var next = 0L
    assertTrue(awaitMain(20_000) {
        // Syncs at most once a second while awaitMain polls about every 20 ms, and gives the whole
        // wait 20 s.
        if (System.currentTimeMillis() > next) {
            MoECoreHelper.syncInteractionData(application, appId)
            next = System.currentTimeMillis() + 1_000
        }
        done()
    })
}

/** A device's user attributes with the dated and located ones taken out of their lists. */
@Suppress("UNCHECKED_CAST")
internal fun flat(attributes: Map<String, Any?>?): Map<String, Any?> = attributes.orEmpty() +
    listOf("timestamp", "location").flatMap { (attributes?.get(it) as? List<Map<String, Any?>>).orEmpty() }
        .flatMap { it.entries }.associate { it.key to it.value }

/** The data points the server received for [appId], as the SDK sent them. */
@Suppress("UNCHECKED_CAST")
internal fun dataPoints(appId: String): List<Map<String, Any?>> =
    server.requests("/v2/sdk/report/$appId").flatMap { (it.body()["viewsInfo"] as List<Any?>) }.map {
        // viewsInfo entries come either as JSON strings or as maps; strings are parsed into a map
        // of each key to its JSONObject value.
        if (it is String) JSONObject(it).let { json -> json.keys().asSequence().associateWith(json::get) }
        else it as Map<String, Any?>
    }

@RunWith(RobolectricTestRunner::class)
class EventTrackingTest {

    @Test
    fun trackedEventsReachTheServerAndTheActionObserver() {
        val appId = "EVENT_APP"
        // As the default instance, it receives the calls below that take no app id, the MoEHelper
        // ones included.
        initialise(appId, isDefault = true)
        val actions = CopyOnWriteArrayList<ActionData>()
        Notifier.addActionObserver(SdkInstanceManager.getInstanceForAppId(appId)!!, object : ActionObserver {
            override fun onAction(data: ActionData) { actions.add(data) }
        })
        val location = Location("gps").apply { latitude = 12.5; longitude = 77.25 }
        MoEAnalyticsHelper.trackEvent(application, "Purchase", Properties()
            .addAttribute("product", "shoe").addAttribute("price", 42.5)
            .addAttribute("when", Date(1_700_000_000_000)).addAttribute("where", location)
            .addDateIso("iso", "2024-01-02T03:04:05Z"))
        MoEHelper.getInstance(application).trackEvent("Viewed", Properties().setNonInteractive())
        MoEHelper.getInstance(application).setAppStatus(AppStatus.UPDATE)
        syncUntil(appId) { server.app(appId).events("Viewed").isNotEmpty() && server.app(appId).events("UPDATE").isNotEmpty() }

        val purchase = flat(server.app(appId).events("Purchase").single().attributes())
        assertEquals("shoe", purchase["product"])
        assertEquals(42.5, purchase["price"])
        assertEquals(1_700_000_000_000L, (purchase["when"] as Number).toLong())
        // The ISO string 2024-01-02T03:04:05Z arrives as 1_704_164_645_000 epoch milliseconds.
        assertEquals(1_704_164_645_000L, (purchase["iso"] as Number).toLong())
        // A Location attribute is sent as one latitude,longitude string.
        assertEquals("12.5,77.25", purchase["where"])
        val points = dataPoints(appId).associateBy { it["EVENT_ACTION"] }
        // N_I_E is 0 for an ordinary event and 1 for one marked setNonInteractive.
        assertEquals(0L, points["Purchase"]!!["N_I_E"])
        assertEquals(1L, points["Viewed"]!!["N_I_E"])
        val tracked = actions.filter { it.action == Action.EVENT_TRACKED }
        // The observer sees all three in tracking order, the app status event named UPDATE
        // included.
        assertEquals(listOf("Purchase", "Viewed", "UPDATE"), tracked.map { it.data.getString("eventName") })
        assertEquals(false, tracked[1].data.getObject("isInteractive"))
        val update = flat(server.app(appId).events("UPDATE").single().attributes())
        assertTrue(update.containsKey("VERSION_TO") && update.containsKey("UPDATED_ON"))
    }

    @Test
    fun appInstallIsTrackedWithTheAppVersion() {
        val appId = "APP_STATUS_APP"
        initialise(appId)
        MoEAnalyticsHelper.setAppStatus(application, AppStatus.INSTALL, appId)
        syncUntil(appId) { server.app(appId).events("INSTALL").isNotEmpty() }

        val install = flat(server.app(appId).events("INSTALL").single().attributes())
        assertTrue(install.containsKey("VERSION") && install.containsKey("INSTALLED_TIME"))
    }

    @Test
    fun flushEventIsSentAtOnceAndDeniedEventNever() {
        val appId = "FLUSH_APP"
        // Put before initialisation: Checkout is listed under f_e and Spam under b_e.
        server.app(appId).putConfig("f_e", listOf("Checkout"))
        server.app(appId).putConfig("b_e", listOf("Spam"))
        initialise(appId)
        val instance = SdkInstanceManager.getInstanceForAppId(appId)!!
        // Tracking must wait until the deny list is applied, or Spam could be tracked before the
        // config arrives.
        assertTrue(awaitMain { "Spam" in instance.remoteConfig.dataTrackingConfig.deniedEvents })
        MoEAnalyticsHelper.trackEvent(application, "Spam", Properties(), appId)
        MoEAnalyticsHelper.trackEvent(application, "Checkout", Properties(), appId)

        // No sync is forced here, so Checkout reaching the server within 15 s shows it was sent on
        // its own.
        assertTrue(awaitMain(15_000) { server.app(appId).events("Checkout").isNotEmpty() })
        assertTrue(server.app(appId).events("Spam").isEmpty())
    }
}
