/*
 * Checks crash tracking for one instance. Once the synced config turns the tracker on, a throwable
 * raised inside a job on the instance's task handler is expected to reach the server as a crash
 * log, but the same throwable thrown again is not logged twice. Every uncaught throwable, from an
 * SDK job or from a plain app thread, must still reach the handler that was installed before
 * initialisation. That handler is set first, so the order of setup in the test matters.
 */
package com.moengage.core

import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.executor.Job
import com.moengage.stubs.AppData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections

/** Crash tracking. */
@RunWith(RobolectricTestRunner::class)
class CrashTrackingTest {

    @Test
    fun crashOnAnSdkThreadIsSentOnceAndEveryCrashReachesThePreviousHandler() {
        val appId = "CRASH_APP"
        // The extra cr_trk entry in the served config is what the test relies on to make the
        // tracker status at 147 become true.
        server.setConfig(appId, AppData.defaultConfig() + ("cr_trk" to "allowed"))
        val previous = Collections.synchronizedList(mutableListOf<String>())
        // Installed before initialise, so the SDK finds this handler already in place and must
        // pass crashes on to it; the list is synchronized because the handler runs on each
        // crashing thread.
        Thread.setDefaultUncaughtExceptionHandler { thread, t -> previous.add("${thread.name}: ${t.message}") }

        MoEngage.initialiseInstance(builder(appId).build())
        val instance = SdkInstanceManager.getInstanceForAppId(appId)!!
        assertTrue(awaitMain { instance.remoteConfig.crashTrackerConfig.status })

        val crash = IllegalStateException("first crash")
        val crashOnSdkThread = { t: Throwable -> instance.taskHandler.execute(Job("CRASH", false) { throw t }) }
        // The same throwable object is thrown here and at 153, so the checks at 160 and 163 can
        // tell one log from two hand-offs.
        crashOnSdkThread(crash)
        assertTrue(awaitMain { previous.size == 1 && server.app(appId).logs().isNotEmpty() })
        crashOnSdkThread(crash)
        assertTrue(awaitMain { previous.size == 2 })
        crashOnSdkThread(IllegalStateException("other crash"))
        Thread({ throw IllegalStateException("app crash") }, "app-thread").start()

        val logs = { server.app(appId).logs().map { it.toString() } }
        assertTrue(awaitMain { previous.size == 4 && logs().any { "other crash" in it } })
        assertEquals(logs().toString(), 1, logs().count { "first crash" in it })
        // Two logs in all: one for "first crash", thrown twice, and one for "other crash"; the
        // app-thread crash is passed on at 164 but adds no log.
        assertEquals(2, logs().size)
        assertTrue(logs().all { "log_type=crash" in it })
        assertEquals(2, previous.count { it.endsWith(": first crash") })
        assertTrue(previous.contains("app-thread: app crash"))
    }
}
