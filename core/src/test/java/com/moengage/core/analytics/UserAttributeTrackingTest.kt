/*
 * Sets user and device attributes through MoEAnalyticsHelper and the legacy MoEHelper facade and
 * checks what the stub server received. It uses initialise, syncUntil and flat from the event
 * tracking tests. The attributes helper folds every user attribute event of an account into one
 * flattened map, so a key sent twice keeps its later value. The tests cover dropped inputs (blank
 * names, bad ISO dates, denied names), suppression of an unchanged value, the standard attribute
 * names, locale tracking and the notification permission state.
 */
package com.moengage.core.analytics

import android.app.Activity
import android.content.pm.ProviderInfo
import android.os.Bundle
import androidx.lifecycle.ProcessLifecycleInitializer
import androidx.startup.InitializationProvider
import com.moe.pushlibrary.MoEHelper
import com.moengage.core.application
import com.moengage.core.awaitMain
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.notifier.action.Action
import com.moengage.core.internal.notifier.action.ActionData
import com.moengage.core.internal.notifier.action.ActionObserver
import com.moengage.core.model.UserGender
import com.moengage.core.server
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class UserAttributeTrackingTest {

    private fun attributes(appId: String) =
        server.app(appId).events("EVENT_ACTION_USER_ATTRIBUTE").fold(emptyMap<String, Any?>()) { all, it -> all + flat(it.attributes()) }

    @Test
    fun customAttributesReachTheServerAndHarmlessMistakesAreDropped() {
        val appId = "ATTR_CUSTOM_APP"
        initialise(appId)
        val actions = CopyOnWriteArrayList<ActionData>()
        Notifier.addActionObserver(SdkInstanceManager.getInstanceForAppId(appId)!!, object : ActionObserver {
            override fun onAction(data: ActionData) { actions.add(data) }
        })
        MoEAnalyticsHelper.setUserAttribute(application, "plan", "gold", appId)
        // Within one map, 31 arrives as 31L, the blank name is dropped and the name with spaces
        // around city is trimmed to city.
        MoEAnalyticsHelper.setUserAttribute(application, mapOf("age" to 31, " " to "blank", " city " to "Pune"), appId)
        // An empty map adds nothing to the attributes checked below.
        MoEAnalyticsHelper.setUserAttribute(application, emptyMap(), appId)
        MoEAnalyticsHelper.setUserAttributeEpochTime(application, "joined", 1_600_000_000_000, appId)
        MoEAnalyticsHelper.setUserAttributeISODate(application, "renewal", "2025-05-06T07:08:09Z", appId)
        // A date not in ISO form is dropped, so broken never reaches the server.
        MoEAnalyticsHelper.setUserAttributeISODate(application, "broken", "06/05/2025", appId)
        syncUntil(appId) { attributes(appId).containsKey("renewal") }

        val attributes = attributes(appId)
        assertEquals("gold", attributes["plan"])
        assertEquals(31L, attributes["age"])
        assertEquals(1_600_000_000_000L, (attributes["joined"] as Number).toLong())
        // 2025-05-06T07:08:09Z arrives as 1_746_515_289_000 epoch milliseconds.
        assertEquals(1_746_515_289_000L, (attributes["renewal"] as Number).toLong())
        assertEquals("Pune", attributes["city"])
        assertFalse(attributes.containsKey("broken") || attributes.containsKey(" ") || attributes.containsKey(""))
        assertTrue(actions.any { it.action == Action.USER_ATTRIBUTE_TRACKED && it.data.getString("name") == "plan" })
    }

    @Test
    fun denyListDropsAndCacheSuppressesAnUnchangedAttribute() {
        val appId = "ATTR_CACHE_APP"
        server.app(appId).putConfig("b_ua", listOf("secret"))
        initialise(appId)
        val instance = SdkInstanceManager.getInstanceForAppId(appId)!!
        // Waits for the deny list to be applied before the denied name is set.
        assertTrue(awaitMain { "secret" in instance.remoteConfig.dataTrackingConfig.deniedAttributes })
        MoEAnalyticsHelper.setUserAttribute(application, "secret", "x", appId)
        MoEAnalyticsHelper.setUserAttribute(application, "tier", "a", appId)
        // The first sync must carry tier before tier is set again, so the second setting finds the
        // same value already sent.
        syncUntil(appId) { server.app(appId).events("EVENT_ACTION_USER_ATTRIBUTE").isNotEmpty() }
        MoEAnalyticsHelper.setUserAttribute(application, "tier", "a", appId)
        MoEAnalyticsHelper.setUserAttribute(application, "level", 2, appId)
        syncUntil(appId) { server.app(appId).events("EVENT_ACTION_USER_ATTRIBUTE").size == 2 }

        val sent = server.app(appId).events("EVENT_ACTION_USER_ATTRIBUTE").flatMap { it.attributes().keys }
        // secret was denied and the repeated tier was suppressed, so the two events carry tier and
        // then level only.
        assertEquals(listOf("tier", "level"), sent)
    }

    @Test
    fun standardAttributesAndLocaleThroughTheLegacyFacade() {
        val appId = "ATTR_STANDARD_APP"
        // The default instance receives the MoEHelper calls and the push preference call that take
        // no app id.
        initialise(appId, isDefault = true)
        val helper = MoEHelper.getInstance(application)
        helper.setFullName("Ada Lovelace")
        helper.setFirstName("Ada")
        helper.setLastName("Lovelace")
        helper.setEmail("ada@example.org")
        helper.setNumber("+911234567890")
        helper.setGender(UserGender.FEMALE)
        helper.setBirthDate(Date(0))
        helper.setUserLocation(18.5, 73.8)
        // a numeric region has no three-letter country code; the language's is still tracked
        val locale = Locale.getDefault()
        // Locale.setDefault is JVM-wide, so the old default is restored in finally for the tests
        // that follow.
        Locale.setDefault(Locale("es", "419"))
        try {
            helper.trackDeviceLocale()
        } finally {
            Locale.setDefault(locale)
        }
        helper.setUserAttribute("vip", true)
        helper.setUserAttribute(mapOf("team" to "blue"))
        helper.setUserAttributeEpochTime("seen", 1_000L)
        helper.setUserAttributeISODate("expiry", "2030-01-01T00:00:00Z")
        MoEAnalyticsHelper.trackUserPushPreference(application, false)
        syncUntil(appId) { attributes(appId).containsKey("USER_PUSH_PREFERENCE") }

        val attributes = attributes(appId)
        assertEquals("Ada Lovelace", attributes["USER_ATTRIBUTE_USER_NAME"])
        assertEquals("ada@example.org", attributes["USER_ATTRIBUTE_USER_EMAIL"])
        assertEquals("female", attributes["USER_ATTRIBUTE_USER_GENDER"])
        assertEquals("+911234567890", attributes["USER_ATTRIBUTE_USER_MOBILE"])
        // Date(0) is sent as epoch 0.
        assertEquals(0L, (attributes["USER_ATTRIBUTE_USER_BDAY"] as Number).toLong())
        assertEquals("18.5,73.8", attributes["last_known_location"])
        assertEquals(true, attributes["vip"])
        assertEquals("blue", attributes["team"])
        assertEquals(1_000L, (attributes["seen"] as Number).toLong())
        // 2030-01-01T00:00:00Z arrives as 1_893_456_000_000 epoch milliseconds.
        assertEquals(1_893_456_000_000L, (attributes["expiry"] as Number).toLong())
        assertEquals("es", attributes["LOCALE_LANGUAGE"])
        assertEquals("spa", attributes["LOCALE_LANGUAGE_ISO3"])
        assertFalse(attributes.containsKey("LOCALE_COUNTRY_ISO3"))
        assertEquals(false, attributes["USER_PUSH_PREFERENCE"])
    }

    @Test
    fun appOpenTracksTheNotificationPermissionState() {
        val appId = "PERMISSION_APP"
        // The app's manifest declares androidx.startup's provider with the lifecycle initializer.
        val provider = ProviderInfo().apply {
            packageName = application.packageName
            name = InitializationProvider::class.java.name
            authority = "$packageName.androidx-startup"
            metaData = Bundle().apply { putString(ProcessLifecycleInitializer::class.java.name, "androidx.startup") }
        }
        // The provider is registered with the package manager and then created, which runs the
        // lifecycle initializer before the SDK starts.
        shadowOf(application.packageManager).addOrUpdateProvider(provider)
        Robolectric.buildContentProvider(InitializationProvider::class.java).create(provider)
        initialise(appId)
        // An activity taken through create, start and resume brings the process to the foreground
        // after initialisation.
        Robolectric.buildActivity(Activity::class.java).setup()
        syncUntil(appId) { server.app(appId).events("EVENT_ACTION_DEVICE_ATTRIBUTE").isNotEmpty() }

        val state = server.app(appId).events("EVENT_ACTION_DEVICE_ATTRIBUTE").single().attributes()
        // The permission state is sent as moe_push_opted true in a single device attribute event.
        assertEquals(true, state["moe_push_opted"])
    }
}
