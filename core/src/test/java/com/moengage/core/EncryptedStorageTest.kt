/*
 * Drives storage and network encryption end to end. The storage tests first write state the way an
 * earlier run would have left it, plain or in the older encrypted form, then initialise with
 * storage encryption. After that, events synced to the server must carry the same unique id, the
 * old preference and database must be gone, and only encrypted forms may remain. The network test
 * registers a payload key with the test server and expects each report request to arrive encrypted
 * under that key version. Each test installs the keystore first, then initialises and waits, then
 * tracks and syncs until the server has the event.
 */
package com.moengage.core

import android.content.Context.MODE_PRIVATE
import com.moengage.core.analytics.MoEAnalyticsHelper
import com.moengage.core.config.DomainConfig
import com.moengage.core.config.NetworkAuthorizationConfig
import com.moengage.core.config.NetworkDataSecurityConfig
import com.moengage.core.config.NetworkRequestConfig
import com.moengage.core.config.StorageEncryptionConfig
import com.moengage.core.config.StorageSecurityConfig
import com.moengage.core.internal.initialisation.InitConfig
import com.moengage.core.internal.model.Event
import com.moengage.core.internal.model.InstanceMeta
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.entity.DataPointEntity
import com.moengage.core.internal.remoteconfig.defaultRemoteConfig
import com.moengage.core.internal.repository.local.MarshallingHelper
import com.moengage.core.internal.storage.database.DbAdapter
import com.moengage.core.internal.storage.encrypted.EncryptedStorageManager
import com.moengage.stubs.AndroidKeyStoreProvider
import com.moengage.stubs.PayloadCipher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Storage and network encryption over the security module, and the module report. */
@RunWith(RobolectricTestRunner::class)
class EncryptedStorageTest {

    @Before
    fun installKeyStore() {
        // Runs before every test, so the keystore is in place before any encrypted preference or
        // database is opened.
        AndroidKeyStoreProvider.install()
    }

    private fun encryptedBuilder(appId: String) =
        builder(appId).configureStorageSecurity(StorageSecurityConfig(StorageEncryptionConfig(true)))

    /**
     * The default is the storage-encrypted builder; the network test passes its own builder, which
     * leaves storage encryption at its default.
     */
    private fun initialise(appId: String, builder: MoEngage.Builder = encryptedBuilder(appId)) {
        initialiseAndAwait(appId, builder.build())
    }

    private fun trackAndSync(appId: String, event: String): AppDataEvent {
        MoEAnalyticsHelper.trackEvent(application, event, Properties(), appId)
        var found: AppDataEvent? = null
        // Polls for up to 20 seconds. Each round asks for a sync, and when the server does not yet
        // have the event it sleeps 300 ms and returns false, so awaitMain tries again.
        assertTrue(awaitMain(20_000) {
            MoECoreHelper.syncInteractionData(application, appId)
            found = server.app(appId).events(event).firstOrNull()
            found != null || run { Thread.sleep(300); false }
        })
        // Safe to unwrap, since awaitMain returned true only after found was set.
        return found!!
    }

    @Test
    fun plainStorageMovesToEncryptedFormsAndTrackingGoesOn() {
        val appId = "ENC_PLAIN_APP"
        // What an earlier run without encryption left: the unique id and an unsent event.
        application.getSharedPreferences("moe_core_pref_$appId", MODE_PRIVATE).edit()
            .putString("core_current_user_id", "device-before-encryption").commit()
        // A bare instance with encryption off and the default remote config, used only to write
        // one data point in the plain database format.
        val plainInstance = SdkInstance(InstanceMeta(appId, false, false), InitConfig(appId), defaultRemoteConfig)
        val event = Event("plain_event", JSONObject())
        DbAdapter(application, plainInstance).apply {
            insert("DATAPOINTS", MarshallingHelper(application, plainInstance)
                .contentValuesFromDataPoint(DataPointEntity(-1, event.time, event.dataPoint)))
            // Closed before initialise, so this adapter holds no open handle when the SDK opens
            // the same database.
            close()
        }

        initialise(appId)
        // "plain_event" can only come from the data point written at 234, so finding it on the
        // server shows the old row was moved and sent.
        val moved = trackAndSync(appId, "plain_event")
        val tracked = trackAndSync(appId, "encrypted_event")

        assertEquals("device-before-encryption", moved.device())
        assertEquals("device-before-encryption", tracked.device())
        // After the move, the plain preference file is empty. The checks at 249 and 250 say the
        // same of the database: the plain one is gone and the encrypted one exists.
        assertTrue(application.getSharedPreferences("moe_core_pref_$appId", MODE_PRIVATE).all.isEmpty())
        val encrypted = application.getSharedPreferences("moe_core_encrypted_pref_$appId", MODE_PRIVATE).all
        assertTrue(encrypted.isNotEmpty())
        // No stored value contains the id in readable form, although events at 243 and 244 still
        // carry it.
        assertFalse(encrypted.values.any { it.toString().contains("device-before-encryption") })
        assertFalse(application.databaseList().contains("moe_core_$appId"))
        assertTrue(application.databaseList().contains("moe_core_encrypted_$appId"))

        assertTrue(awaitMain { server.requests("/v2/sdk/report/").any { it.appId() == appId } })
        // Reads meta.integratedModules from each report body for this app; its keys are module
        // names, and the first report that has them is used.
        val modules = server.requests("/v2/sdk/report/").filter { it.appId() == appId }.mapNotNull { request ->
            ((request.body()["meta"] as? Map<*, *>)?.get("integratedModules") as? Map<*, *>)?.keys
        }.firstOrNull()
        assertTrue("$modules", modules!!.containsAll(listOf("moeSdk", "security", "encryptedStorage")))
        // Only the modules in use are listed, so push, rtt and in-app must be absent.
        assertFalse("$modules", modules.any { it == "pushBase" || it == "rtt" || it == "inapp" })
    }

    @Test
    fun olderEncryptedPreferenceMovesToTheCurrentOne() {
        val appId = "ENC_V1_APP"
        // An earlier version kept the preference in the encrypted storage module's form.
        EncryptedStorageManager.getEncryptedSharedPreference(application, InstanceMeta(appId, false, false))!!
            .edit().putString("core_current_user_id", "device-from-v1").commit()
        // The common preference keys entries by appending the appId; this one is seeded next to
        // the older preference.
        application.getSharedPreferences("moe_core_common_pref", MODE_PRIVATE).edit()
            .putInt("is_storage_encryption_enabled$appId", 0).commit()

        initialise(appId)

        assertEquals("device-from-v1", trackAndSync(appId, "v1_event").device())
        // After init, the state entry for this app reads ENCRYPTED_V2, and the device id from the
        // older form is kept, as checked at 271.
        assertEquals(
            "ENCRYPTED_V2",
            application.getSharedPreferences("moe_core_common_pref", MODE_PRIVATE)
                .getString("core_moengage_pref_state$appId", null)
        )
    }

    @Test
    fun networkEncryptionSendsPayloadsTheServerDecrypts() {
        val appId = "NET_ENC_APP"
        val key = PayloadCipher.newKey()
        // The server knows the key as version "1"; the SDK gets the same key in encoded form at
        // 284, passed as both keys of NetworkDataSecurityConfig at 289.
        server.registerKey(appId, "1", key)
        val encodedKey = PayloadCipher.sdkEncodedKey(key, "1")
        initialise(
            appId,
            builder(appId).configureNetworkRequest(
                NetworkRequestConfig(
                    NetworkDataSecurityConfig(true, encodedKey, encodedKey),
                    NetworkAuthorizationConfig.defaultConfig(),
                    domainConfig = DomainConfig(server.authority())
                )
            )
        )

        trackAndSync(appId, "secret_event")

        val reports = { server.requests("/v2/sdk/report/").filter { it.appId() == appId } }
        assertTrue(awaitMain { reports().isNotEmpty() })
        // Every report must be encrypted and must carry version "1", not only the first one.
        assertTrue(reports().all { it.encrypted() && it.header("MOE-PAYLOAD-ENC-KEY-VERSION") == "1" })
    }
}

/**
 * Lets trackAndSync name the server's event type without clashing with the core Event imported for
 * the data point.
 */
private typealias AppDataEvent = com.moengage.stubs.AppData.Event
