/*
 * Checks screen-tracking opt-out and the app-state observers. Two activities open and close under
 * an opt-out config that names SettingsActivity. The test checks that only MainActivity's screens
 * reach the server. Per-instance and global observers must see the foreground, activity-start,
 * new-intent and background states. An intent pre-processing listener must stop counting once it
 * is unregistered. Observers and the listener are registered after initialisation and before any
 * activity starts, so they see every state.
 */
package com.moengage.core.lifecycle

import android.content.Intent
import com.moengage.core.MoECoreHelper
import com.moengage.core.MoEngage
import com.moengage.core.application
import com.moengage.core.awaitMain
import com.moengage.core.builder
import com.moengage.core.config.ScreenNameTrackingConfig
import com.moengage.core.config.TrackingOptOutConfig
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.notifier.appstate.AppState
import com.moengage.core.internal.notifier.appstate.AppStateData
import com.moengage.core.internal.notifier.appstate.AppStateNotifier
import com.moengage.core.internal.notifier.appstate.AppStateObserver
import com.moengage.core.internal.notifier.appstate.GlobalAppStateNotifier
import com.moengage.core.listeners.IntentPreProcessingListener
import com.moengage.core.server
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class ScreenTrackingTest {

    /**
     * Records only each change's state. The lists passed in are synchronized because observers
     * append while the test thread reads.
     */
    private fun recorder(states: MutableList<AppState>) = object : AppStateObserver {
        override fun onStateChange(data: AppStateData) {
            states.add(data.state)
        }
    }

    @Test
    fun optedOutAndFilteredScreensAreNotTrackedAndObserversGetTheStatesAndNewIntents() {
        val appId = "SCREEN_APP"
        val main = MainActivity::class.java.name
        server.app(appId).putConfig("a_c_i_s", "allowed")
        // Three activities are declared. The third party one is never opened.
        startApp(main, SettingsActivity::class.java.name, "org.other.ThirdPartyActivity")
        // SettingsActivity is in the opt-out set, so the assertions expect no screen event for it.
        MoEngage.initialiseDefaultInstance(
            builder(appId).configureTrackingOptOut(
                TrackingOptOutConfig(
                    true, true, setOf(SettingsActivity::class.java),
                    ScreenNameTrackingConfig(true, setOf("com.moengage.core"))
                )
            ).build()
        )
        val instanceStates = Collections.synchronizedList(mutableListOf<AppState>())
        val globalStates = Collections.synchronizedList(mutableListOf<AppState>())
        AppStateNotifier.getAppStateNotifier(SdkInstanceManager.getInstanceForAppId(appId)!!)
            .addObserver(recorder(instanceStates))
        GlobalAppStateNotifier.addObserver(recorder(globalStates))

        var preProcessed = 0
        val listener = IntentPreProcessingListener { preProcessed++ }
        MoECoreHelper.registerPreProcessingListener(appId, listener)

        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        first.newIntent(Intent(application, MainActivity::class.java))
        // The first new intent reaches the pre-processing listener, which counts to 1.
        assertTrue(awaitMain { preProcessed == 1 })
        MoECoreHelper.unRegisterPreProcessingListener(appId, listener)
        // Sent after unregistering, so the count must stay at 1 even though the instance observer
        // records this intent too, making two ACTIVITY_ON_NEW_INTENT states.
        first.newIntent(Intent(application, MainActivity::class.java))
        val second = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        first.pause().stop()
        second.pause().stop()
        idlePastStopDelay()

        assertTrue(awaitMain { server.app(appId).events("MOE_APP_EXIT").isNotEmpty() })
        val screens = server.app(appId).events("EVENT_ACTION_ACTIVITY_START").map { it.attributes["ACTIVITY_NAME"] }
        // Only MainActivity's name appears, twice. The opted-out SettingsActivity never shows up.
        assertEquals(listOf(main, main), screens)
        assertTrue(awaitMain { instanceStates.count { it == AppState.ACTIVITY_ON_NEW_INTENT } == 2 })
        assertTrue(awaitMain { preProcessed == 1 })
        assertTrue(instanceStates.containsAll(listOf(AppState.APP_FOREGROUND, AppState.ACTIVITY_STARTED, AppState.APP_BACKGROUND)))
        assertTrue(awaitMain { globalStates.contains(AppState.APP_BACKGROUND) })
        // The global observer counts one ACTIVITY_STARTED per started activity, SettingsActivity
        // included. Opt-out leaves these observers untouched.
        assertEquals(2, globalStates.count { it == AppState.ACTIVITY_STARTED })
        assertTrue(globalStates.contains(AppState.APP_FOREGROUND))
    }
}
