/*
 * Checks that initialising the default instance marks the SDK initialised and calls the listener
 * with the AccountMeta for that appId.
 */
package com.moengage.core

import com.moengage.core.model.AccountMeta
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MoEngageInitialisationTest {

    @Test
    fun initialiseDefaultInstanceMarksTheSdkInitialisedAndCallsTheListener() {
        val appId = "INIT_TEST_APP"
        var accountMeta: AccountMeta? = null
        MoECoreHelper.addSDKInitialisedListener(appId) { accountMeta = it }
        // The listener is registered before init, and the state reads false until then.
        assertFalse(MoESdkStateHelper.isSdkInitialised(appId))

        MoEngage.initialiseDefaultInstance(builder(appId).build())

        assertTrue(awaitMain { accountMeta != null })
        assertEquals(appId, accountMeta?.appId)
        // The no-argument check is expected to reflect the default instance.
        assertTrue(MoESdkStateHelper.isSdkInitialised())
    }
}
