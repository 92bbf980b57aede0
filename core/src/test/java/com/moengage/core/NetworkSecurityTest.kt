/*
 * Covers request security against the test server. With payload encryption on, requests are
 * encrypted with the registered key version, and the server's encrypted config answer is decrypted
 * and applied. After that config, the device add is both encrypted and gzipped. With JWT
 * authorization on, a device is authenticated before its first call, authorized again and retried
 * once on a 401, and held back after a failed authorization. It is released when enabling the SDK
 * verifies and replaces the stale token.
 */
package com.moengage.core

import android.app.Activity
import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import com.moengage.core.config.DomainConfig
import com.moengage.core.config.NetworkAuthorizationConfig
import com.moengage.core.config.NetworkDataSecurityConfig
import com.moengage.core.config.NetworkRequestConfig
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.stubs.PayloadCipher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkSecurityTest {

    /**
     * Builds an instance in DATA_CENTER_1 whose requests go to the test server, varying only the
     * security and authorization configs.
     */
    private fun init(appId: String, security: NetworkDataSecurityConfig, authorization: NetworkAuthorizationConfig) =
        MoEngage.initialiseInstance(MoEngage.Builder(application, appId, DataCenter.DATA_CENTER_1)
            .configureNetworkRequest(NetworkRequestConfig(security, authorization, domainConfig = DomainConfig(server.authority())))
            .build())

    /** Starts the process lifecycle the way its startup provider would and opens an activity. */
    private fun bringAppToForeground() {
        // Calls these init methods by reflection because they are not public; the names must match
        // the lifecycle library on the test class path.
        Class.forName("androidx.lifecycle.LifecycleDispatcher").getMethod("init", Context::class.java)
            .invoke(null, application)
        ProcessLifecycleOwner.Companion::class.java.getMethod("init\$lifecycle_process_release", Context::class.java)
            .invoke(ProcessLifecycleOwner.Companion, application)
        // setup() takes the activity through create, start and resume, which puts the process in
        // the foreground.
        Robolectric.buildActivity(Activity::class.java).setup()
    }

    @Test
    fun encryptedRequestsAreReadByTheServerAndItsEncryptedAnswerIsApplied() {
        val appId = "ENC_APP"
        val key = PayloadCipher.newKey()
        server.registerKey(appId, "v7", key)
        // The config entry e_b_c 9 is what the check at 556 expects as batch size 9, which shows
        // the encrypted answer was read and applied.
        server.app(appId).putConfig("e_b_c", 9L)
        val encodedKey = PayloadCipher.sdkEncodedKey(key, "v7")
        init(appId, NetworkDataSecurityConfig(true, encodedKey, encodedKey), NetworkAuthorizationConfig.defaultConfig())

        val config = server.awaitRequest("/v3/sdkconfig/android/$appId", 10_000)
        assertTrue(config.encrypted)
        assertEquals("v7", config.header("MOE-PAYLOAD-ENC-KEY-VERSION"))
        assertEquals(appId, (config.body["query_params"] as Map<*, *>)["app_id"])
        val instance = SdkInstanceManager.getInstanceForAppId(appId)!!
        assertTrue(awaitMain { instance.remoteConfig.dataTrackingConfig.batchSize == 9 })

        // the config turned request gzip on: the device add is encrypted, then gzipped
        assertTrue(repeatUntil({ MoECoreHelper.syncInteractionData(application, appId) }) {
            server.requests("/v2/sdk/device/$appId").isNotEmpty()
        })
        // single() requires exactly one device add.
        val deviceAdd = server.requests("/v2/sdk/device/$appId").single()
        assertTrue(deviceAdd.encrypted && deviceAdd.gzipped)
        assertEquals("robolectric", deviceAdd.body["MODEL"])
    }

    @Test
    fun jwtAuthorizationAuthenticatesReauthorizesOn401AndHoldsCallsBackAfterAFailedAuthorization() {
        val appId = "JWT_APP"
        init(appId, NetworkDataSecurityConfig.defaultConfig(), NetworkAuthorizationConfig(true))
        server.awaitRequest("/v3/sdkconfig/android/$appId", 10_000)
        val instance = SdkInstanceManager.getInstanceForAppId(appId)!!
        val controller = CoreInstanceProvider.getControllerForInstance(instance)
        fun configCalls() = server.requests("/v3/sdkconfig/android/$appId")
        fun authentications() = server.requests("/gatekeepersdk/v1/authenticate")
        // single() requires exactly one live token on the server at each use.
        fun token() = "Bearer " + server.tokens().single()

        // app open adds the device with a token fetched first
        bringAppToForeground()
        assertTrue(awaitMain { server.requests("/v2/sdk/device/$appId").isNotEmpty() })
        // The first authentication came from app open and uses auth version v1.
        assertEquals("v1", authentications().single().header("MOENGAGE-AUTH-VERSION"))
        assertEquals(token(), server.requests("/v2/sdk/device/$appId").single().header("Authorization"))

        // a revoked token gets 401: the device is authorised again and the call retried once
        server.revokeAllTokens()
        // An interval of 0 lets each syncConfig call go out; three calls are the one from init,
        // then the 401, then the retry.
        assertTrue(repeatUntil({ controller.syncConfig(application, 0) }) { configCalls().size >= 3 })
        // drop(1) skips the init call, leaving the revoked-token 401 and its retry.
        assertEquals(listOf(401, 200), configCalls().drop(1).take(2).map { it.status })
        assertEquals(token(), configCalls()[2].header("Authorization"))
        // Two authentications: the one at app open and the one after the 401.
        assertEquals(2, authentications().size)

        // a failed authorization holds the next calls back with a local 401
        server.revokeAllTokens()
        // Only the next authentication fails, with a 500 and no body.
        server.failNext("/gatekeepersdk/v1/authenticate", 500, null, 1)
        assertTrue(repeatUntil({ controller.syncConfig(application, 0) }) { authentications().size == 3 })
        val held = configCalls().size
        // Expected false: for 2 seconds neither a config call nor a new authentication goes out.
        assertFalse(repeatUntil({ controller.syncConfig(application, 0) }, 2_000) {
            configCalls().size > held || authentications().size > 3
        })

        // enabling the SDK validates the device: the stale token fails verification and is replaced
        MoESdkStateHelper.enableSdk(application, appId)
        assertTrue(awaitMain { server.tokens().isNotEmpty() && server.requests("/gatekeepersdk/v1/verify").isNotEmpty() })
        // The stale token's verify call gets a 401, and a new token is issued.
        assertEquals(401, server.requests("/gatekeepersdk/v1/verify").single().status)
        assertTrue(repeatUntil({ controller.syncConfig(application, 0) }) { configCalls().size > held })
        // held was the call count before release, so index held is the first call after it, which
        // carries the new token.
        assertEquals(token(), configCalls()[held].header("Authorization"))
        assertEquals(200, configCalls()[held].status)

        // a 401 with no body keeps its code: the device is authorised again and the call retried
        val calls = configCalls().size
        val authenticated = authentications().size
        // An empty body must still count as a 401 and trigger the same reauthorize-and-retry path.
        server.failNext("/v3/sdkconfig/android/$appId", 401, "", 1)
        assertTrue(repeatUntil({ controller.syncConfig(application, 0) }) { configCalls().size >= calls + 2 })
        assertEquals(listOf(401, 200), configCalls().drop(calls).take(2).map { it.status })
        // Exactly one more authentication for that retry.
        assertEquals(authenticated + 1, authentications().size)
    }
}
