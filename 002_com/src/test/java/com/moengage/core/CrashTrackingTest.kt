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

/** Crash tracking (J28). */
@RunWith(RobolectricTestRunner::class)
class CrashTrackingTest {

    @Test
    fun crashOnAnSdkThreadIsSentOnceAndEveryCrashReachesThePreviousHandler() {
        val appId = "CRASH_APP"
        server.setConfig(appId, AppData.defaultConfig() + ("cr_trk" to "allowed"))
        val previous = Collections.synchronizedList(mutableListOf<String>())
        Thread.setDefaultUncaughtExceptionHandler { thread, t -> previous.add("${thread.name}: ${t.message}") }

        MoEngage.initialiseInstance(builder(appId).build())
        val instance = SdkInstanceManager.getInstanceForAppId(appId)!!
        assertTrue(awaitMain { instance.remoteConfig.crashTrackerConfig.status })

        val crash = IllegalStateException("sdk crash")
        repeat(2) { instance.taskHandler.execute(Job("CRASH_$it", false) { throw crash }) }
        Thread({ throw IllegalStateException("app crash") }, "app-thread").start()

        assertTrue(awaitMain { previous.size == 3 && server.app(appId).logs().isNotEmpty() })
        Thread.sleep(500) // a second upload, if any, would arrive by now
        val logs = server.app(appId).logs()
        assertEquals("$logs", 1, logs.size)
        assertEquals("crash", logs[0]["type"])
        assertTrue("$logs", logs[0].toString().contains("sdk crash"))
        assertTrue(previous.toString(), previous.count { it.endsWith("sdk crash") } == 2)
        assertTrue(previous.contains("app-thread: app crash"))
    }
}
