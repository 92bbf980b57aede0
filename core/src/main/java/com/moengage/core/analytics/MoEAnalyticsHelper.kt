/*
 * Routes analytics calls (events, user attributes, device locale, app status and user identities)
 * from the app to the SDK instance that should handle them. Most public methods come in pairs: one
 * resolves the default instance through SdkInstanceManager and the other resolves an instance by
 * appId or workspace id. If no instance is found, the call returns without doing or logging
 * anything. A resolved instance is passed to a private overload, which fetches that instance's
 * controller from CoreInstanceProvider and hands the work over. trackEvent and identifyUser queue
 * that work as a Job on the instance's taskHandler, while the attribute, locale, alias and
 * app-status paths call the controller on the caller's thread.
 */
package com.moengage.core.analytics

import android.content.Context
import androidx.annotation.WorkerThread
import com.moengage.core.LogLevel
import com.moengage.core.Properties
import com.moengage.core.internal.CoreConstants
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.TAG_TRACK_EVENT
import com.moengage.core.internal.TAG_USER_IDENTITY_SET
import com.moengage.core.internal.data.attributeType
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.Attribute
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.internal.utils.parseIsoStringToDate
import com.moengage.core.model.AppStatus
import com.moengage.core.model.GeoLocation
import com.moengage.core.model.UserGender
import java.util.Date
import java.util.Locale

object MoEAnalyticsHelper {

    /**
     * Prefix for every log message written from this object, so its entries can be picked out in
     * the log output.
     */
    private const val TAG = "Core_MoEAnalyticsHelper"

    fun trackEvent(
        context: Context,
        eventName: String,
        properties: Properties
    ) {
        val instance = SdkInstanceManager.getDefaultInstance()
        // When no default instance exists, the event is dropped here before any Job is created.
        instance ?: return
        trackEvent(context, eventName, properties, instance)
    }

    fun trackEvent(
        context: Context,
        eventName: String,
        properties: Properties,
        appId: String
    ) {
        val instance = SdkInstanceManager.getInstanceForAppId(appId)
        instance ?: return
        trackEvent(context, eventName, properties, instance)
    }

    private fun trackEvent(
        context: Context,
        eventName: String,
        properties: Properties, instance: SdkInstance
    ) {
        // The controller call runs inside a Job submitted to this instance's taskHandler, tagged
        // TAG_TRACK_EVENT, so trackEvent on the controller runs through the task handler rather
        // than directly in this call.
        instance.taskHandler.submit(Job(TAG_TRACK_EVENT, false) {
            CoreInstanceProvider.getControllerForInstance(instance)
                .trackEvent(context, eventName, properties)
        })
    }

    fun setUserAttributeEpochTime(context: Context, name: String, value: Long) {
        val instance = SdkInstanceManager.getDefaultInstance()
        instance ?: return
        try {
            // Date(value) reads value as milliseconds since the Unix epoch, so 0 becomes
            // 1970-01-01T00:00:00Z and 86_400_000 one day later. attributeType then picks the type
            // from the Date. Any exception thrown while building or setting the attribute is
            // logged on the instance's logger and not rethrown.
            val date = Date(value)
            setUserAttribute(context, Attribute(name, date, attributeType(date)), instance)
        } catch (ex: Throwable) {
            instance.logger.log(LogLevel.ERROR, ex) { "$TAG setUserAttributeEpochTime() : " }
        }
    }

    fun setUserAttributeEpochTime(
        context: Context,
        name: String,
        value: Long,
        appId: String
    ) {
        val instance = SdkInstanceManager.getInstanceForAppId(appId)
        instance ?: return
        try {
            // The appId variant converts the value the same way as the default-instance variant
            // and logs failures to the resolved instance's logger.
            val date = Date(value)
            setUserAttribute(context, Attribute(name, date, attributeType(date)), instance)
        } catch (ex: Throwable) {
            instance.logger.log(LogLevel.ERROR, ex) { "$TAG setUserAttributeEpochTime() : " }
        }
    }

    fun setUserAttribute(context: Context, attributes: Map<String, Any>) {
        val sdkInstance = SdkInstanceManager.getDefaultInstance()
        sdkInstance ?: return
        setUserAttribute(context, attributes, sdkInstance)
    }

    fun setUserAttribute(context: Context, attributes: Map<String, Any>, appId: String) {
        val instance = SdkInstanceManager.getInstanceForAppId(appId)
        instance ?: return
        setUserAttribute(context, attributes, instance)
    }

    private fun setUserAttribute(
        context: Context,
        attributes: Map<String, Any>,
        instance: SdkInstance
    ) {
        // An empty map is logged at WARN and nothing is sent, so the controller is never called
        // with zero attributes.
        if (attributes.isEmpty()) {
            instance.logger.log(LogLevel.WARN) { "$TAG setUserAttribute() : User attribute map cannot be null or empty" }
            return
        }
        // Each key is handled on its own. An exception on one entry is logged and the loop moves
        // on to the next key, so one bad value does not stop the remaining attributes. Keys that
        // are blank or that map to null are skipped without logging.
        attributes.keys.forEach { name ->
            try {
                if (name.isBlank()) {
                    return@forEach
                }
                val value = attributes[name] ?: return@forEach
                // Names are trimmed only on this map path, so a key of " age " is stored as "age".
                // The single-attribute overloads pass their name through unchanged.
                setUserAttribute(
                    context,
                    Attribute(name.trim(), value, attributeType(value)),
                    instance
                )
            } catch (ex: Throwable) {
                instance.logger.log(LogLevel.ERROR, ex) { "$TAG setUserAttribute() : " }
            }
        }
    }

    fun setUserAttribute(context: Context, attributeName: String, attributeValue: Any) {
        val instance = SdkInstanceManager.getDefaultInstance()
        instance ?: return
        // Building the Attribute (including attributeType) and the controller call share one try
        // block, so an exception from either is logged, not thrown to the app.
        try {
            setUserAttribute(
                context,
                Attribute(attributeName, attributeValue, attributeType(attributeValue)),
                instance
            )
        } catch (ex: Throwable) {
            instance.logger.log(LogLevel.ERROR, ex) { "$TAG setUserAttribute() : " }
        }
    }

    fun setUserAttribute(context: Context, name: String, value: Any, appId: String) {
        val instance = SdkInstanceManager.getInstanceForAppId(appId)
        instance ?: return
        // This overload has no try/catch, unlike the default-instance one above. An exception from
        // attributeType or the controller reaches whoever called it, for example
        // setUserAttributeISODate with an appId, which catches it there.
        setUserAttribute(context, Attribute(name, value, attributeType(value)), instance)
    }

    private fun setUserAttribute(
        context: Context,
        attribute: Attribute,
        instance: SdkInstance
    ) {
        // Every single-attribute write in this object ends here, including the map, epoch and
        // convenience setters, so the controller's setUserAttribute sees each attribute one at a
        // time.
        CoreInstanceProvider.getControllerForInstance(instance).setUserAttribute(context, attribute)
    }

    fun setLocation(context: Context, lat: Double, lng: Double) {
        // lat and lng are wrapped in a GeoLocation, so attributeType is given that object rather
        // than two separate numbers.
        setUserAttribute(context, CoreConstants.USER_ATTRIBUTE_USER_LOCATION, GeoLocation(lat, lng))
    }

    fun setLocation(context: Context, lat: Double, lng: Double, appId: String) {
        setUserAttribute(context, CoreConstants.USER_ATTRIBUTE_USER_LOCATION, GeoLocation(lat, lng), appId)
    }

    fun setEmailId(context: Context, value: String) {
        setUserAttribute(context, CoreConstants.USER_ATTRIBUTE_USER_EMAIL, value)
    }

    fun setEmailId(context: Context, value: String, appId: String) {
        setUserAttribute(context, CoreConstants.USER_ATTRIBUTE_USER_EMAIL, value, appId)
    }

    fun setUserName(context: Context, value: String) {
        setUserAttribute(context, CoreConstants.USER_ATTRIBUTE_USER_NAME, value)
    }

    fun setUserName(context: Context, value: String, appId: String) {
        setUserAttribute(context, CoreConstants.USER_ATTRIBUTE_USER_NAME, value, appId)
    }

    fun setGender(context: Context, gender: UserGender) {
        // The attribute value is gender.toString() lowercased with Locale.ROOT, so the result does
        // not depend on the device language. Under a Turkish default locale, an "I" would
        // otherwise lowercase to a dotless "ı".
        val userGender = gender.toString().lowercase(Locale.ROOT)
        setUserAttribute(context, CoreConstants.USER_ATTRIBUTE_USER_GENDER, userGender)
    }

    fun setGender(context: Context, gender: UserGender, appId: String) {
        val userGender = gender.toString().lowercase(Locale.ROOT)
        setUserAttribute(context, CoreConstants.USER_ATTRIBUTE_USER_GENDER, userGender, appId)
    }

    fun setFirstName(context: Context, value: String) {
        setUserAttribute(context, CoreConstants.USER_ATTRIBUTE_USER_FIRST_NAME, value)
    }

    fun setFirstName(context: Context, value: String, appId: String) {
        setUserAttribute(context, CoreConstants.USER_ATTRIBUTE_USER_FIRST_NAME, value, appId)
    }

    fun setLastName(context: Context, value: String) {
        setUserAttribute(context, CoreConstants.USER_ATTRIBUTE_USER_LAST_NAME, value)
    }

    fun setLastName(context: Context, value: String, appId: String) {
        setUserAttribute(context, CoreConstants.USER_ATTRIBUTE_USER_LAST_NAME, value, appId)
    }

    fun setBirthDate(context: Context, birthDate: Date) {
        setUserAttribute(context, CoreConstants.USER_ATTRIBUTE_USER_BDAY, birthDate)
    }

    fun setBirthDate(context: Context, birthDate: Date, appId: String) {
        setUserAttribute(context, CoreConstants.USER_ATTRIBUTE_USER_BDAY, birthDate, appId)
    }

    fun setMobileNumber(context: Context, value: String) {
        // A blank mobile number such as "" or "  " is dropped before any instance lookup, so
        // nothing is logged or sent.
        if (value.isNotBlank()) {
            setUserAttribute(context, CoreConstants.USER_ATTRIBUTE_USER_MOBILE, value)
        }
    }

    fun setMobileNumber(context: Context, value: String, appId: String) {
        if (value.isNotBlank()) {
            setUserAttribute(
                context,
                CoreConstants.USER_ATTRIBUTE_USER_MOBILE,
                value,
                appId
            )
        }
    }

    fun trackDeviceLocale(context: Context) {
        val instance = SdkInstanceManager.getDefaultInstance()
        instance ?: return
        trackDeviceLocale(context, instance)
    }

    fun trackDeviceLocale(context: Context, appId: String) {
        val instance = SdkInstanceManager.getInstanceForAppId(appId)
        instance ?: return
        trackDeviceLocale(context, instance)
    }

    private fun trackDeviceLocale(context: Context, instance: SdkInstance) {
        try {
            // The controller call is wrapped so a failure while reading or tracking the locale is
            // logged on the instance's logger and not thrown to the app.
            CoreInstanceProvider.getControllerForInstance(instance).trackLocale(context)
        } catch (ex: Throwable) {
            instance.logger.log(LogLevel.ERROR, ex) { "$TAG trackDeviceLocale() : " }
        }
    }

    @Deprecated(
        message = "This method is deprecated in favour of identifyUser(). This method will be removed in 15.00.00.",
        replaceWith = ReplaceWith("MoEAnalyticsHelper.identifyUser()"),
        level = DeprecationLevel.WARNING
    )
    fun setAlias(context: Context, alias: Any) {
        val instance = SdkInstanceManager.getDefaultInstance()
        instance ?: return
        setAlias(context, alias, instance)
    }

    @Deprecated(
        message = "This method is deprecated in favour of identifyUser(). This method will be removed in 15.00.00.",
        replaceWith = ReplaceWith("MoEAnalyticsHelper.identifyUser()"),
        level = DeprecationLevel.WARNING
    )
    fun setAlias(context: Context, alias: Any, appId: String) {
        val instance = SdkInstanceManager.getInstanceForAppId(appId)
        instance ?: return
        setAlias(context, alias, instance)
    }

    @Deprecated(
        message = "This method is deprecated in favour of identifyUser(). This method will be removed in 15.00.00.",
        replaceWith = ReplaceWith("MoEAnalyticsHelper.identifyUser()"),
        level = DeprecationLevel.WARNING
    )
    private fun setAlias(context: Context, alias: Any, instance: SdkInstance) {
        // The alias is stored under USER_ATTRIBUTE_UNIQUE_ID, the same key setUniqueId uses, but
        // it goes through the controller's setAlias and not setUniqueId.
        CoreInstanceProvider.getControllerForInstance(instance).setAlias(
            context,
            Attribute(CoreConstants.USER_ATTRIBUTE_UNIQUE_ID, alias, attributeType(alias))
        )
    }

    @Deprecated(
        message = "This method is deprecated in favour of identifyUser(). This method will be removed in 15.00.00.",
        replaceWith = ReplaceWith("MoEAnalyticsHelper.identifyUser()"),
        level = DeprecationLevel.WARNING
    )
    fun setUniqueId(context: Context, uniqueId: Any) {
        val instance = SdkInstanceManager.getDefaultInstance()
        instance ?: return
        setUniqueId(context, uniqueId, instance)
    }

    @Deprecated(
        message = "This method is deprecated in favour of identifyUser(). This method will be removed in 15.00.00.",
        replaceWith = ReplaceWith("MoEAnalyticsHelper.identifyUser()"),
        level = DeprecationLevel.WARNING
    )
    fun setUniqueId(context: Context, uniqueId: Any, appId: String) {
        val instance = SdkInstanceManager.getInstanceForAppId(appId)
        instance ?: return
        setUniqueId(context, uniqueId, instance)
    }

    @Deprecated(
        message = "This method is deprecated in favour of identifyUser(). This method will be removed in 15.00.00.",
        replaceWith = ReplaceWith("MoEAnalyticsHelper.identifyUser()"),
        level = DeprecationLevel.WARNING
    )
    private fun setUniqueId(context: Context, uniqueId: Any, instance: SdkInstance) {
        // The unique id is typed by attributeType from its runtime value, so a String and a Long
        // id produce attributes of different types under the same key.
        CoreInstanceProvider.getControllerForInstance(instance).setUniqueId(
            context,
            Attribute(CoreConstants.USER_ATTRIBUTE_UNIQUE_ID, uniqueId, attributeType(uniqueId))
        )
    }

    fun setUserAttributeISODate(context: Context, attributeName: String, attributeValue: String) {
        try {
            // Blank strings and strings that CoreUtils.isIsoDate rejects are dropped silently,
            // with no log entry. Only values that pass are parsed into a Date, which then takes
            // the default-instance setUserAttribute path.
            if (attributeValue.isBlank() || !CoreUtils.isIsoDate(attributeValue)) {
                return
            }
            val date = parseIsoStringToDate(attributeValue)
            setUserAttribute(context, attributeName, date)
        } catch (ex: Throwable) {
            // No instance has been resolved at this point, so the error goes to the static Logger
            // instead of an instance logger.
            Logger.print(LogLevel.ERROR, ex) { "$TAG setUserAttributeISODate() : " }
        }
    }

    fun setUserAttributeISODate(
        context: Context,
        attributeName: String,
        attributeValue: String,
        appId: String
    ) {
        try {
            // The validation matches the default variant, but the parsed Date goes through the
            // appId overload, which does not catch exceptions. This try/catch therefore also
            // catches failures raised inside that overload and the controller.
            if (attributeValue.isBlank() || !CoreUtils.isIsoDate(attributeValue)) {
                return
            }
            val date = parseIsoStringToDate(attributeValue)
            setUserAttribute(context, attributeName, date, appId)
        } catch (ex: Throwable) {
            Logger.print(LogLevel.ERROR, ex) { "$TAG setUserAttributeISODate() : " }
        }
    }

    fun setAppStatus(context: Context, status: AppStatus) {
        val instance = SdkInstanceManager.getDefaultInstance()
        instance ?: return
        setAppStatus(context, status, instance)
    }

    fun setAppStatus(context: Context, status: AppStatus, appId: String) {
        val instance = SdkInstanceManager.getInstanceForAppId(appId)
        instance ?: return
        setAppStatus(context, status, instance)
    }

    private fun setAppStatus(
        context: Context,
        status: AppStatus,
        instance: SdkInstance
    ) {
        // Unlike trackEvent, the app status is passed to the controller directly, with no Job on
        // the task handler.
        CoreInstanceProvider.getControllerForInstance(instance).trackAppStatus(context, status)
    }

    fun trackUserPushPreference(context: Context, pushPreference: Boolean) {
        // The Boolean preference is stored as an ordinary user attribute, so attributeType sees a
        // Boolean value.
        setUserAttribute(context, CoreConstants.USER_ATTRIBUTE_USER_PUSH_PREFERENCE, pushPreference)
    }

    fun trackUserPushPreference(context: Context, pushPreference: Boolean, appId: String) {
        setUserAttribute(
            context,
            CoreConstants.USER_ATTRIBUTE_USER_PUSH_PREFERENCE,
            pushPreference,
            appId
        )
    }

    fun setBirthDate(context: Context, isoDate: String) {
        // The String birth date is checked as an ISO date first. An invalid string is dropped
        // silently, whereas the Date overload above passes its value straight to setUserAttribute.
        setUserAttributeISODate(context, CoreConstants.USER_ATTRIBUTE_USER_BDAY, isoDate)
    }

    fun setBirthDate(context: Context, isoDate: String, appId: String) {
        setUserAttributeISODate(
            context,
            CoreConstants.USER_ATTRIBUTE_USER_BDAY,
            isoDate,
            appId
        )
    }

    /**
     * Identifies the user with the given value as "uid".
     *
     * @param context Context: non-null, application context.
     * @param identity String: User unique identifier value
     * @param workspaceId String?: MoEngage workspace identifier.
     */
    @JvmOverloads
    fun identifyUser(context: Context, identity: String, workspaceId: String? = null) {
        // The single identity becomes a one-entry map under UNIQUE_USER_IDENTIFIER, so both
        // identifyUser overloads share the map path below.
        identifyUser(context, mapOf(CoreConstants.UNIQUE_USER_IDENTIFIER to identity), workspaceId)
    }

    /**
     * Identifies the user with the given identities.
     *
     * @param context Context: non-null, application context.
     * @param identity Map<String, String>: User identities
     * @param workspaceId String?: MoEngage workspace identifier.
     */
    @JvmOverloads
    fun identifyUser(
        context: Context,
        identity: Map<String, String>,
        workspaceId: String? = null,
    ) {
        // No-op if no SDK instance is found for the workspace id
        val instance = SdkInstanceManager.getSdkInstance(workspaceId) ?: return
        // The identity map is captured by a Job tagged TAG_USER_IDENTITY_SET and handed to the
        // instance's taskHandler, so the controller receives it through the task handler rather
        // than in this call.
        instance.taskHandler.submit(Job(TAG_USER_IDENTITY_SET, false) {
            CoreInstanceProvider.getControllerForInstance(instance)
                .identifyUser(context, identity)
        })
    }

    /**
     * The repository is read on the caller's thread, as the WorkerThread annotation requires. The
     * result is null when no instance matches workspaceId, and otherwise whatever the repository's
     * getUserIdentity returns.
     */
    @WorkerThread
    fun getUserIdentities(context: Context, workspaceId: String? = null): Map<String, String>? {
        val sdkInstance = SdkInstanceManager.getSdkInstance(workspaceId) ?: return null
        // The repository is fetched from CoreInstanceProvider for this context and instance on
        // each call, not kept in a field of this object.
        return CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance).getUserIdentity()
    }
}
