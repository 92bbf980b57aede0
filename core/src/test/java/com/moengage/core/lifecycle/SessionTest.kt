package com.moengage.core.lifecycle

import android.content.Intent
import com.moengage.core.MoEngage
import com.moengage.core.application
import com.moengage.core.awaitMain
import com.moengage.core.builder
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.server
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {

    private fun open(activity: Class<out MainActivity>, source: String?) =
        Robolectric.buildActivity(activity, Intent(application, activity).putExtra("utm_source", source)).setup()

    @Test
    fun anExpiredSessionIsSentAndReplacedAndAnEarlySourceJoinsTheNewSession() {
        val appId = "SESSION_APP"
        server.app(appId).putConfig("s_i_d", 1L) // one second of inactivity ends a session
        startApp(MainActivity::class.java.name, SettingsActivity::class.java.name)
        MoEngage.initialiseDefaultInstance(builder(appId).build())
        val instance = SdkInstanceManager.getInstanceForAppId(appId)!!
        assertTrue(awaitMain { instance.remoteConfig.analyticsConfig.sessionInActiveDuration == 1000L })
        val analytics = CoreInstanceProvider.getAnalyticsHandlerForInstance(application, instance)

        open(MainActivity::class.java, "newsletter")
        assertTrue(awaitMain { analytics.getSession()?.source?.source == "newsletter" })
        assertTrue(awaitMain { server.app(appId).devices().isNotEmpty() }) // the app open ran too
        val first = analytics.getSession()!!
        assertTrue(awaitMain { System.currentTimeMillis() > first.lastInteractionTime + 1000 })

        open(SettingsActivity::class.java, null)
        assertTrue(awaitMain { analytics.getSession()?.sessionId != first.sessionId })
        val second = analytics.getSession()!!
        assertNull(second.source)
        // Opened at once, within the new session's one second of inactivity.
        open(MainActivity::class.java, "push")
        assertTrue(awaitMain { analytics.getSession()?.source?.source == "push" })
        assertEquals(second.sessionId, analytics.getSession()!!.sessionId)

        assertTrue(awaitMain { server.requests("/v2/sdk/report").isNotEmpty() })
        // The expired session's batch goes first; data of the new session may follow in its own.
        val expired = server.requests("/v2/sdk/report").first().body
        val meta = expired["meta"] as Map<*, *>
        assertEquals("ses_exp", meta["t_p"])
        assertEquals(first.sessionId, (meta["session"] as Map<*, *>)["session_id"])
        // The screen of the start that opened the new session is not sent with the expired one.
        val views = expired["viewsInfo"] as List<*>
        assertFalse(views.any { "$it".contains("N_I_E=0") && "$it".contains(SettingsActivity::class.java.name) })
    }
}
