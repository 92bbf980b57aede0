/*
 * Covers the user jobs of one instance each: logout, fetching the device id, registration and
 * unregistration, and user deletion. Each is checked against both the SDK's stored state and what
 * the stub server recorded. start optionally turns on the registration flow before
 * initialiseAndAwait, and deviceOf and register block on their callbacks by polling the main
 * looper. Registration calls wait up to 30 s because a failed enrol is retried. The tests compare
 * device ids before and after logout or deletion to show a new device was created.
 */
package com.moengage.core

import com.moengage.core.analytics.MoEAnalyticsHelper
import com.moengage.core.config.UserRegistrationConfig
import com.moengage.core.exceptions.SdkNotInitializedException
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.state.isUserActivityAllowed
import com.moengage.core.listeners.OnLogoutCompleteListener
import com.moengage.core.model.LogoutData
import com.moengage.core.model.user.deletion.UserDeletionData
import com.moengage.core.model.user.registration.RegistrationData
import com.moengage.core.model.user.registration.RegistrationResult
import com.moengage.core.model.user.registration.RegistrationState
import com.moengage.core.model.user.registration.RegistrationType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Logout, device id, registration and deletion. */
@RunWith(RobolectricTestRunner::class)
class UserJobsTest {

    private fun start(appId: String, registration: Boolean = false) {
        val b = builder(appId)
        if (registration) b.configureUserRegistration(UserRegistrationConfig(true))
        initialiseAndAwait(appId, b.build())
    }

    /**
     * Asks for the id by callback and polls until it arrives, failing after awaitMain's 10 s
     * default.
     */
    private fun deviceOf(appId: String): String {
        var id: String? = null
        MoECoreHelper.getMoEngageDeviceId(application, appId) { id = it.uniqueId }
        assertTrue(awaitMain { id != null })
        return id!!
    }

    private fun register(appId: String, data: String, unregister: Boolean = false): RegistrationData {
        var result: RegistrationData? = null
        // unregister picks unregisterUser with the same data; either way the callback's result is
        // returned.
        if (unregister) MoECoreHelper.unregisterUser(application, appId, data) { result = it }
        else MoECoreHelper.registerUser(application, appId, data) { result = it }
        // 30 s leaves room for a retried enrol request.
        assertTrue(awaitMain(30_000) { result != null })
        return result!!
    }

    @Test
    fun logoutSendsTheEventClearsTheUserAndCallsTheListenersStillAdded() {
        val appId = "LOGOUT_APP"
        start(appId)
        MoEAnalyticsHelper.setUniqueId(application, "user-1", appId)
        val instance = SdkInstanceManager.getInstanceForAppId(appId)!!
        assertTrue(awaitMain { CoreInternalHelper.getUserUniqueId(application, instance) == "user-1" })
        val before = deviceOf(appId)
        var data: LogoutData? = null
        var removedCalled = false
        val removed = OnLogoutCompleteListener { removedCalled = true }
        MoECoreHelper.addLogoutCompleteListener(appId) { data = it }
        MoECoreHelper.addLogoutCompleteListener(appId, removed)
        // removed is the same object that was added, so removing it keeps it from the logout
        // callback.
        MoECoreHelper.removeLogoutListener(appId, removed)

        MoECoreHelper.logoutUser(application, appId)

        assertTrue(awaitMain { data != null })
        assertEquals(appId, data!!.accountMeta.appId)
        assertFalse(removedCalled)
        // Exactly one MOE_LOGOUT event, sent by the device that existed before logout.
        val logout = server.app(appId).events("MOE_LOGOUT")
        assertEquals(1, logout.size)
        assertEquals(before, logout[0].device())
        // Logout clears the stored unique id set earlier.
        assertNull(CoreInternalHelper.getUserUniqueId(application, instance))
        val after = deviceOf(appId)
        // Logout replaces the device id, and the new device is then added on the server.
        assertTrue(before != after)
        assertTrue(awaitMain { server.app(appId).devices().containsKey(after) })
    }

    @Test
    fun deviceIdNeedsAnInstanceAndComesBeforeAndAfterInitAndRegistrationNeedsTheFlow() {
        val appId = "DEVICE_ID_APP"
        // Before any instance exists for this app id, asking for the device id throws rather than
        // waiting.
        assertTrue(runCatching { MoECoreHelper.getMoEngageDeviceId(application, appId) {} }
            .exceptionOrNull() is SdkNotInitializedException)
        var early: String? = null
        MoEngage.initialiseInstance(builder(appId).build())
        // Asked before initialisation has finished; the id delivered must equal one fetched later.
        MoECoreHelper.getMoEngageDeviceId(application, appId) { early = it.uniqueId }
        assertTrue(awaitMain { early != null })
        assertEquals(early, deviceOf(appId))
        // Without configureUserRegistration the flow is off: the call answers FLOW_NOT_ENABLED and
        // no enrol request is made.
        assertEquals(RegistrationState.FLOW_NOT_ENABLED, register(appId, "data").state)
        assertTrue(server.requests("/v2/device/enrol/$appId").isEmpty())
    }

    @Test
    fun registerAndUnregisterReachTheServerAndTheStoredStatus() {
        val appId = "REGISTER_APP"
        start(appId, registration = true)
        val device = deviceOf(appId)
        val instance = SdkInstanceManager.getInstanceForAppId(appId)!!
        // With the flow enabled, user activity is blocked until a registration succeeds.
        assertFalse(instance.isUserActivityAllowed())

        val registered = register(appId, "jwt-data-1")
        assertEquals(RegistrationType.REGISTER, registered.type)
        assertEquals(RegistrationState.REGISTERED, registered.state)
        assertEquals(RegistrationResult.SUCCESS, registered.result)
        // The stub stores the registration data under the device id.
        assertEquals("jwt-data-1", server.app(appId).registeredUsers()[device])
        assertTrue(MoECoreHelper.getUserRegistrationStatus(application, appId).isUserRegistered)
        assertTrue(instance.isUserActivityAllowed())

        val unregistered = register(appId, "jwt-data-1", unregister = true)
        assertEquals(RegistrationState.UNREGISTERED, unregistered.state)
        assertEquals(RegistrationResult.SUCCESS, unregistered.result)
        assertTrue(server.app(appId).registeredUsers().isEmpty())
        assertFalse(MoECoreHelper.getUserRegistrationStatus(application, appId).isUserRegistered)

        // Unregistering a user who is no longer registered answers USER_NOT_REGISTERED.
        assertEquals(RegistrationState.USER_NOT_REGISTERED, register(appId, "jwt-data-1", true).state)
    }

    @Test
    fun registrationAnswersRejectionAndRetriesOtherFailures() {
        val appId = "REGISTER_FAIL_APP"
        start(appId, registration = true)
        server.failNext("/v2/device/enrol/$appId", 403, null, 1)
        // A 403 answer yields INVALID_DATA with a FAILURE result and leaves the user unregistered.
        val rejected = register(appId, "bad-data")
        assertEquals(RegistrationState.INVALID_DATA, rejected.state)
        assertEquals(RegistrationResult.FAILURE, rejected.result)
        assertFalse(MoECoreHelper.getUserRegistrationStatus(application, appId).isUserRegistered)

        // the app closes while the retry waits: the retry still runs and answers
        server.failNext("/v2/device/enrol/$appId", 500, null, 1)
        var retried: RegistrationData? = null
        MoECoreHelper.registerUser(application, appId, "good-data") { retried = it }
        // Two enrol requests so far: the rejected one and the one failing with 500, so the retry
        // is still pending when the app closes.
        assertTrue(awaitMain { server.requests("/v2/device/enrol/$appId").size == 2 })
        CoreInstanceProvider.getControllerForInstance(SdkInstanceManager.getInstanceForAppId(appId)!!).onAppClose(application)
        assertTrue(awaitMain(30_000) { retried != null })
        assertEquals(RegistrationState.REGISTERED, retried!!.state)
        // The 500 request and its retry both carry the data in the JWToken header.
        assertEquals(2, server.requests("/v2/device/enrol/$appId").count { it.header("JWToken") == "good-data" })
        assertEquals(1, server.app(appId).registeredUsers().size)
    }

    @Test
    fun deleteUserRemovesTheUserOnTheServerAndLocally() {
        val appId = "DELETE_APP"
        start(appId, registration = true)
        val device = deviceOf(appId)
        assertEquals(RegistrationState.REGISTERED, register(appId, "jwt").state)
        var result: UserDeletionData? = null

        MoECoreHelper.deleteUser(application, appId) { result = it }

        assertTrue(awaitMain(20_000) { result != null })
        assertTrue(result!!.isSuccess)
        assertEquals(appId, result!!.accountMeta.appId)
        // The delete call goes to a path without the app id; the stub answered it with 200.
        val delete = server.awaitRequest("/v1/sdk/customer/delete", 1000)
        assertEquals(200, delete.status())
        assertFalse(server.app(appId).registeredUsers().containsKey(device))
        assertFalse(MoECoreHelper.getUserRegistrationStatus(application, appId).isUserRegistered)
        // Deletion also replaces the device id.
        assertTrue(device != deviceOf(appId))
    }
}
