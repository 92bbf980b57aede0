/*
 * Exercises network jobs against the test server: device registration with a retry after a failed
 * answer, the TEST environment's separate app id, and the reset when the environment switches. It
 * also covers config sync against a socket that drops every connection, and base URI building.
 * repeatUntil drives most waits by calling a sync action now and then while polling a condition. A
 * failed call must leave no stored state that would stop the next attempt.
 */
package com.moengage.core

import com.moengage.core.config.DomainConfig
import com.moengage.core.config.MoEngageEnvironmentConfig
import com.moengage.core.config.NetworkAuthorizationConfig
import com.moengage.core.config.NetworkDataSecurityConfig
import com.moengage.core.config.NetworkRequestConfig
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.initialisation.InitConfig
import com.moengage.core.internal.model.InstanceMeta
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.remoteconfig.defaultRemoteConfig
import com.moengage.core.internal.utils.getBaseUriBuilder
import com.moengage.core.model.environment.MoEngageEnvironment
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs [action] about every 300 ms until [done] holds or [timeoutMillis] pass. */
internal fun repeatUntil(action: () -> Unit, timeoutMillis: Long = 10_000, done: () -> Boolean): Boolean {
    // Counts predicate calls, so the action runs on calls 0, 15, 30 and so on, while done is
    // checked on every call.
    var calls = 0
    return awaitMain(timeoutMillis) { (calls++ % 15 == 0).also { if (it) action() }; done() }
}

@RunWith(RobolectricTestRunner::class)
class NetworkJobsTest {

    private fun syncData(appId: String) = MoECoreHelper.syncInteractionData(application, appId)

    @Test
    fun deviceAddSendsTheDeviceInfoAndQueryParamsAndStoresTheRegistration() {
        val appId = "DEVICE_APP"
        MoEngage.initialiseInstance(builder(appId).build())
        server.awaitRequest("/v3/sdkconfig/android/$appId", 10_000)
        // Fails only the next device call, with a 500 and a JSON body.
        server.failNext("/v2/sdk/device/", 500, "{\"error\":\"busy\"}", 1)

        // a non-200 answer with a body leaves the device unregistered, so the next sync adds it again
        assertTrue(repeatUntil({ syncData(appId) }) { server.requests("/v2/sdk/device/$appId").size >= 2 })
        // Destructures the first two device calls: the failed one comes first, then the retried
        // add.
        val (failed, added) = server.requests("/v2/sdk/device/$appId")
        assertEquals(500, failed.status)
        assertEquals(200, added.status)
        assertNotNull(added.header("MOE-REQUEST-ID"))
        assertEquals("robolectric", added.body["MODEL"])
        assertEquals(35, (added.body["OS_API_LEVEL"] as Number).toInt())
        val params = added.body["query_params"] as Map<*, *>
        assertEquals(appId, params["app_id"])
        // The unique id sent in query_params is the only device the server stored.
        assertEquals(setOf(params["unique_id"]), server.app(appId).devices().keys)

        // Expected false: for 1.5 seconds of syncs, no third device call goes out once the device
        // is registered.
        assertFalse(repeatUntil({ syncData(appId) }, 1_500) { server.requests("/v2/sdk/device/$appId").size > 2 })
    }

    @Test
    fun testEnvironmentAddsDebugToTheAppIdAndASwitchClearsTheStoredData() {
        val appId = "ENV_APP"
        // Each call builds a fresh builder for the same appId, so only the environment differs.
        fun init(environment: MoEngageEnvironment) = MoEngage.initialiseInstance(builder(appId)
            .configureMoEngageEnvironment(MoEngageEnvironmentConfig(environment)).build())
        init(MoEngageEnvironment.TEST)
        // In TEST, the config path and stored devices use the appId with a _DEBUG suffix.
        server.awaitRequest("/v3/sdkconfig/android/${appId}_DEBUG", 10_000)
        assertTrue(repeatUntil({ syncData(appId) }) { server.app("${appId}_DEBUG").devices().isNotEmpty() })
        assertTrue(server.requests("/v3/sdkconfig/android/$appId").all { it.appId == "${appId}_DEBUG" })

        // the app starts again in LIVE: config sync time and device registration were cleared
        init(MoEngageEnvironment.LIVE)
        // Switching to LIVE makes a second config call, which shows the stored sync time was
        // cleared.
        assertTrue(awaitMain { server.requests("/v3/sdkconfig/android/$appId").size == 2 })
        // A second device call follows, as the registration was cleared too.
        assertTrue(repeatUntil({ syncData(appId) }) { server.requests("/v2/sdk/device/$appId").size == 2 })
    }

    @Test
    fun aServerThatDropsTheConnectionLeavesTheConfigUnsyncedSoTheNextSyncGoesOut() {
        val appId = "DOWN_APP"
        // Port 0 picks a free port on loopback, with a backlog of 50.
        val socket = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        val accepted = AtomicInteger()
        // Accepts and at once closes each connection, counting them; runCatching ends the loop
        // when the socket closes at 489.
        thread(isDaemon = true) { runCatching { while (true) socket.accept().close().also { accepted.incrementAndGet() } } }
        // Points the domain at this socket, so every request fails at the connection.
        MoEngage.initialiseInstance(MoEngage.Builder(application, appId, DataCenter.DATA_CENTER_1)
            .configureNetworkRequest(NetworkRequestConfig(NetworkDataSecurityConfig.defaultConfig(),
                NetworkAuthorizationConfig.defaultConfig(), domainConfig = DomainConfig("127.0.0.1:${socket.localPort}")))
            .build())
        assertTrue(awaitMain { accepted.get() > 0 })

        // the failed sync stored nothing: the next one goes out within the sync interval
        val instance = SdkInstanceManager.getInstanceForAppId(appId)!!
        val controller = CoreInstanceProvider.getControllerForInstance(instance)
        val before = accepted.get()
        // Passes the configured sync interval. The test expects a new connection, so the failed
        // sync must not have saved a sync time that would suppress this one.
        assertTrue(repeatUntil({ controller.syncConfig(application, instance.remoteConfig.syncInterval) }) {
            accepted.get() > before
        })
        socket.close()
    }

    @Test
    fun theBaseUriIsHttpsOnTheCustomDomainElseOnTheDataCentersHost() {
        // A bare instance in DATA_CENTER_3 with only the custom domain varying.
        fun uri(domain: String) = getBaseUriBuilder(SdkInstance(InstanceMeta("URI_APP", false, false),
            InitConfig("URI_APP").apply {
                dataCenter = DataCenter.DATA_CENTER_3
                networkRequestConfig = NetworkRequestConfig(NetworkDataSecurityConfig.defaultConfig(),
                    NetworkAuthorizationConfig.defaultConfig(), domainConfig = DomainConfig(domain))
            }, defaultRemoteConfig)).appendEncodedPath("v2/x").build().toString()
        // An empty domain falls back to the data center's host; a domain with a port is used
        // as-is, still over https.
        assertEquals("https://sdk-03.moengage.com/v2/x", uri(""))
        assertEquals("https://host.example:8443/v2/x", uri("host.example:8443"))
    }
}
