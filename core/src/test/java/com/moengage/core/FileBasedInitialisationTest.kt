/*
 * Checks initialisation driven by the app's resource values. ResourceApp wraps the real resources
 * so that chosen ids return test values and every other id falls back. Through it the SDK reads
 * the workspace id, data center, custom base domain and environment. One test expects a working
 * instance whose config call carries the workspace id. The other expects
 * ConfigurationMismatchError for a blank workspace id or an unknown data center, and no instance
 * when the enable flag is false.
 */
package com.moengage.core

import android.app.Application
import android.content.res.Resources
import com.moengage.core.exceptions.ConfigurationMismatchError
import com.moengage.core.internal.SdkInstanceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An app whose resources override the SDK's defaults with [values] (resource id to value). */
private class ResourceApp(values: Map<Int, Any>) : Application() {
    init {
        // Uses the test application as base context, so Context calls other than getResources go
        // to it.
        attachBaseContext(application)
    }

    private val resources = object : Resources(application.assets, application.resources.displayMetrics,
        application.resources.configuration) {
        // The as? cast means a value of the wrong type, such as an Int under a string id, falls
        // back to the real resource.
        override fun getString(id: Int): String = values[id] as? String ?: super.getString(id)
        override fun getInteger(id: Int): Int = values[id] as? Int ?: super.getInteger(id)
        override fun getBoolean(id: Int): Boolean = values[id] as? Boolean ?: super.getBoolean(id)
    }

    override fun getResources(): Resources = resources
}

@RunWith(RobolectricTestRunner::class)
class FileBasedInitialisationTest {

    /**
     * Pairs in more come last in the map sum, so they can add ids or override the four defaults.
     */
    private fun resources(workspaceId: String, dataCenter: Int = 1, vararg more: Pair<Int, Any>) = mapOf(
        R.string.com_moengage_core_workspace_id to workspaceId,
        R.integer.com_moengage_core_data_center to dataCenter,
        R.string.com_moengage_core_custom_base_domain to server.authority(),
        R.string.com_moengage_core_environment to "LIVE"
    ) + more

    @Test
    fun theAppsResourcesInitialiseAnInstanceThatReachesTheServer() {
        MoEngage.initialiseDefaultInstance(ResourceApp(resources("FILE_APP", 2)))

        val call = server.awaitRequest("/v3/sdkconfig/android/FILE_APP", 10_000)
        assertEquals("FILE_APP", call.header("MOE-APPKEY"))
        // Data center resource 2 gives DATA_CENTER_2 on the default instance.
        assertEquals(DataCenter.DATA_CENTER_2, SdkInstanceManager.getDefaultInstance()!!.initConfig.dataCenter)
    }

    @Test
    fun aBlankWorkspaceIdOrAnUnknownDataCenterIsRejectedAndADisabledFileIsIgnored() {
        // With no override, the SDK reads the real resources, which the test expects to be
        // rejected.
        assertThrows(ConfigurationMismatchError::class.java) { MoEngage.initialiseDefaultInstance(application) }
        assertThrows(ConfigurationMismatchError::class.java) {
            // 7 is expected to match no DataCenter and so must throw.
            MoEngage.initialiseDefaultInstance(ResourceApp(resources("FILE_BAD_DC", 7)))
        }
        MoEngage.initialiseDefaultInstance(ResourceApp(resources("FILE_OFF", 1,
            R.bool.com_moengage_core_file_based_initialisation_enabled to false)))
        // A false enable flag neither throws nor creates an instance.
        assertNull(SdkInstanceManager.getInstanceForAppId("FILE_OFF"))
    }
}
