package com.moengage.core.lifecycle

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import androidx.core.app.OnNewIntentProvider
import androidx.core.util.Consumer
import android.content.pm.ProviderInfo
import android.os.Bundle
import androidx.lifecycle.ProcessLifecycleInitializer
import androidx.startup.InitializationProvider
import androidx.work.WorkManagerInitializer
import org.robolectric.Robolectric
import com.moengage.core.application
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** An app's activity that hands its new intents on, as AndroidX's ComponentActivity does. */
open class MainActivity : Activity(), OnNewIntentProvider {
    private val listeners = mutableListOf<Consumer<Intent>>()
    override fun addOnNewIntentListener(listener: Consumer<Intent>) { listeners.add(listener) }
    override fun removeOnNewIntentListener(listener: Consumer<Intent>) { listeners.remove(listener) }
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        listeners.toList().forEach { it.accept(intent) }
    }
}

class SettingsActivity : MainActivity()

/**
 * Starts WorkManager and ProcessLifecycleOwner through androidx.startup's provider, declared with their
 * initializers as an app's merged manifest would, and declares the app's [activities].
 */
internal fun startApp(vararg activities: String) {
    val packageManager = shadowOf(application.packageManager)
    activities.forEach {
        packageManager.addOrUpdateActivity(ActivityInfo().apply { name = it; packageName = application.packageName })
    }
    packageManager.addOrUpdateProvider(ProviderInfo().apply {
        name = InitializationProvider::class.java.name
        packageName = application.packageName
        authority = "${application.packageName}.androidx-startup"
        metaData = Bundle().apply {
            putString(ProcessLifecycleInitializer::class.java.name, "androidx.startup")
            putString(WorkManagerInitializer::class.java.name, "androidx.startup")
        }
    })
    Robolectric.buildContentProvider(InitializationProvider::class.java).create()
}

/** Idles the main looper past ProcessLifecycleOwner's 700 ms stop delay. */
internal fun idlePastStopDelay() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
