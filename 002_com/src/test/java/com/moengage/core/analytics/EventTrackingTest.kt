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
import com.moengage.core.server
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

/** Initialises [appId] and waits until the SDK has done so. */
internal fun initialise(appId: String) {
    ShadowLog.stream = System.out
    MoEngage.initialiseInstance(builder(appId).build())
    assertTrue(awaitMain { SdkInstanceManager.getInstanceForAppId(appId)?.initConfig != null &&
        server.app(appId).configCalls().isNotEmpty() })
}

/** Force-syncs [appId] and waits until the server holds an event matching [done]. */
internal fun syncUntil(appId: String, done: () -> Boolean) {
    MoECoreHelper.syncInteractionData(application, appId)
    assertTrue(awaitMain(15_000) { done() })
}

@RunWith(RobolectricTestRunner::class)
class EventTrackingTest {

    @Test
    fun trackedEventReachesTheServerWithItsAttributes() {
        val appId = "EVENT_APP"
        initialise(appId)
        val actions = CopyOnWriteArrayList<ActionData>()
        Notifier.addActionObserver(SdkInstanceManager.getInstanceForAppId(appId)!!, object : ActionObserver {
            override fun onAction(data: ActionData) { actions.add(data) }
        })
        val location = Location("gps").apply { latitude = 12.5; longitude = 77.25 }
        MoEAnalyticsHelper.trackEvent(application, "Purchase", Properties()
            .addAttribute("product", "shoe").addAttribute("price", 42.5)
            .addAttribute("when", Date(1_700_000_000_000)).addAttribute("where", location)
            .addDateIso("iso", "2024-01-02T03:04:05Z"), appId)
        MoEAnalyticsHelper.trackEvent(application, "Viewed", Properties().setNonInteractive(), appId)
        syncUntil(appId) { server.app(appId).events("Viewed").isNotEmpty() }

        val purchase = server.app(appId).events("Purchase").single().attributes()
        println(purchase)
        println(server.app(appId).events("Viewed").single().attributes())
        assertEquals("shoe", purchase["product"])
        assertTrue(actions.any { it.action == Action.EVENT_TRACKED && it.data.getString("eventName") == "Purchase" })
    }
}
