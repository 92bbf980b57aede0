package com.moengage.example

import android.os.Looper
import androidx.startup.InitializationProvider
import com.moengage.stubs.StubServer
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/** Runs the example app under Robolectric against the backend replacement; see the README. */
fun main() {
    val result = JUnitCore().run(ExampleRun::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** The app starts, its activity opens and closes; then it prints what the server received. Asserts nothing. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the server in this JVM speaks the JDK's own TLS
class ExampleRun {

    companion object {
        private lateinit var server: StubServer
        private lateinit var workspace: String

        /** Before the app starts: the server on the port of the app's custom base domain. */
        @BeforeClass
        @JvmStatic
        fun startServer() {
            val values = File("res/values/moengage.xml").readText()
            val value = { name: String -> Regex("\"$name\"[^>]*>([^<]*)<").find(values)!!.groupValues[1] }
            server = StubServer(value("com_moengage_core_custom_base_domain").substringAfter(':').toInt()).start()
            // The workspace's backend setting: the data goes out as soon as the app closes.
            workspace = value("com_moengage_core_workspace_id")
            server.app(workspace).putConfig("a_c_i_s", "allowed")
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()
    }

    @Test
    fun run() {
        // What the OS does for the app's manifest and Robolectric does not: start its content providers
        // (androidx.startup's starts WorkManager and ProcessLifecycleOwner).
        Robolectric.buildContentProvider(InitializationProvider::class.java).create()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        idleUntil { server.requests("/v2/sdk/device").isNotEmpty() }
        activity.pause().stop().destroy()
        idleUntil { server.app(workspace).events("MOE_APP_EXIT").isNotEmpty() }
        println("The server received:")
        server.requests().forEach { println("$it\n") }
    }

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
    }
}
