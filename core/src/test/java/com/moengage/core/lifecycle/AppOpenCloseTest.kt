/*
 * Opens and closes one activity under Robolectric and checks the lifecycle path end to end:
 * foreground state, the device and config calls, and in-session attributes taken from the intent's
 * utm_source. It also covers app-background listeners and the report batch with MOE_APP_EXIT sent
 * on close. startApp declares the activity and starts the androidx.startup provider before the SDK
 * is initialised. idlePastStopDelay then lets ProcessLifecycleOwner report the background. The
 * listener helper at the end adapts a lambda to AppBackgroundListener for these registrations.
 */
package com.moengage.core.lifecycle

import android.content.Context
import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.moengage.core.MoEAppStateHelper
import com.moengage.core.MoECoreHelper
import com.moengage.core.MoEngage
import com.moengage.core.application
import com.moengage.core.awaitMain
import com.moengage.core.builder
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.MoEngageInSessionAttributesHandler
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.model.VisitType
import com.moengage.core.listeners.AppBackgroundListener
import com.moengage.core.model.AppBackgroundData
import com.moengage.core.server
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.time.DayOfWeek

@RunWith(RobolectricTestRunner::class)
class AppOpenCloseTest {

    @Test
    fun openingAndClosingAnActivityRunsTheSessionAndSendsTheBatch() {
        val appId = "LIFECYCLE_APP"
        server.app(appId).putConfig("a_c_i_s", "allowed")
        startApp(MainActivity::class.java.name)
        MoEngage.initialiseDefaultInstance(builder(appId).build())
        val instance = SdkInstanceManager.getInstanceForAppId(appId)!!
        val closed = mutableListOf<AppBackgroundData>()
        // This listener fails the test if it is ever invoked. It is added for the app id and then
        // removed, which checks removal. The first listener is added without an app id.
        val removed = listener { error("removed listener called") }
        MoECoreHelper.addAppBackgroundListener(listener { closed.add(it) })
        MoECoreHelper.addAppBackgroundListener(appId, removed)
        MoECoreHelper.removeAppBackgroundListener(appId, removed)
        // No activity has started yet, so the app must not count as foreground.
        assertFalse(MoEAppStateHelper.isAppForeground())

        val intent = Intent(application, MainActivity::class.java).putExtra("utm_source", "newsletter")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        assertTrue(MoEAppStateHelper.isAppForeground())
        assertTrue(awaitMain { server.app(appId).devices().isNotEmpty() })
        // Exactly one config request is expected for the single app open.
        assertEquals(1, server.app(appId).configCalls().size)
        val inSession = MoEngageInSessionAttributesHandler(instance)
        assertTrue(awaitMain { inSession.getInSessionAttributes(application).source == "newsletter" })
        inSession.getInSessionAttributes(application).let {
            assertEquals(VisitType.NEW, it.visitType)
            // dayOfTheWeek must be a DayOfWeek name such as MONDAY. The value itself is the
            // assertion message, so a failure prints it.
            assertTrue(it.dayOfTheWeek, DayOfWeek.entries.any { day -> day.name == it.dayOfTheWeek })
            assertTrue(it.timeOfTheDay in setOf("MORNING", "AFTERNOON", "EVENING", "NIGHT"))
        }

        activity.pause().stop()
        // ProcessLifecycleOwner reports the stop only after its delay. Without idling past it, the
        // foreground state and the background listener would not change.
        idlePastStopDelay()
        assertFalse(MoEAppStateHelper.isAppForeground())
        assertTrue(awaitMain { server.requests("/v2/sdk/report").any { "MOE_APP_EXIT" in it.body.toString() } })
        // One background callback, from the kept listener only. A call to the removed one would
        // have thrown.
        assertEquals(1, closed.size)
        assertEquals(appId, closed[0].accountMeta.appId)
        val batch = server.requests("/v2/sdk/report").last { "MOE_APP_EXIT" in it.body.toString() }.body
        val meta = batch["meta"] as Map<*, *>
        val session = CoreInstanceProvider.getAnalyticsHandlerForInstance(application, instance).getSession()!!
        // The batch sent on close is tied to the session the analytics handler still holds.
        assertEquals(session.sessionId, (meta["session"] as Map<*, *>)["session_id"])
        assertEquals("newsletter", ((meta["source"] as List<*>)[0] as Map<*, *>)["source"])
        // The screen the activity opened, the declared screen and the app exit, in that order.
        val sent = server.app(appId).events().map { it.name to it.attributes["ACTIVITY_NAME"] }
        val screen = "EVENT_ACTION_ACTIVITY_START" to MainActivity::class.java.name
        // Device attribute events are left out before the comparison. MOE_APP_EXIT carries no
        // ACTIVITY_NAME, hence the null.
        assertEquals(listOf(screen, screen, "MOE_APP_EXIT" to null), sent.filter { it.first != "EVENT_ACTION_DEVICE_ATTRIBUTE" })
        val fallback = WorkManager.getInstance(application)
            .getWorkInfosForUniqueWork("SYNC_TYPE_APP_BACKGROUND_FALLBACK_SYNC").get()
        // Exactly one fallback sync work is queued under that unique name, and it is still waiting
        // rather than run.
        assertEquals(WorkInfo.State.ENQUEUED, fallback.single().state)
        // The visit that read NEW during the session reads RETURNING after the close.
        assertEquals(VisitType.RETURNING, inSession.getVisitType(application))
    }
}

/**
 * The context is dropped and only the AppBackgroundData reaches the block. The function is
 * internal, so other files of the module can call it.
 */
internal fun listener(block: (AppBackgroundData) -> Unit) = object : AppBackgroundListener {
    override fun onAppBackground(context: Context, data: AppBackgroundData) = block(data)
}
