package com.moengage.core

import android.app.Application
import android.os.Looper
import com.moengage.core.config.DomainConfig
import com.moengage.core.config.NetworkAuthorizationConfig
import com.moengage.core.config.NetworkDataSecurityConfig
import com.moengage.core.config.NetworkRequestConfig
import com.moengage.core.model.SdkState
import com.moengage.stubs.StubServer
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The backend replacement, shared by the tests of one JVM. */
internal val server: StubServer by lazy { StubServer().start() }

internal val application: Application get() = RuntimeEnvironment.getApplication()

/** A builder for [appId] that reaches the backend replacement through the custom base domain. */
internal fun builder(appId: String): MoEngage.Builder =
    MoEngage.Builder(application, appId, DataCenter.DATA_CENTER_1).configureNetworkRequest(
        NetworkRequestConfig(
            NetworkDataSecurityConfig.defaultConfig(),
            NetworkAuthorizationConfig.defaultConfig(),
            domainConfig = DomainConfig(server.authority())
        )
    )

/** Initialises [moEngage]'s instance of [appId] and waits until its initialised listener is called. */
internal fun initialiseAndAwait(appId: String, moEngage: MoEngage, sdkState: SdkState? = null) {
    var initialised = false
    MoECoreHelper.addSDKInitialisedListener(appId) { initialised = true }
    if (sdkState == null) MoEngage.initialiseInstance(moEngage) else MoEngage.initialiseInstance(moEngage, sdkState)
    assertTrue(awaitMain { initialised })
}

/** Runs the main looper until [done] holds or [timeoutMillis] pass; returns [done]'s last answer. */
internal fun awaitMain(timeoutMillis: Long = 10_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMillis
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(20)
    }
    return done()
}
