/*
 * Offers a singleton facade whose event, user-attribute, location and logout calls each forward
 * straight to MoEAnalyticsHelper or MoECoreHelper, supplying the application context captured when
 * the singleton was first built. Callers get the one instance through getInstance and may then
 * call the setters in any order. The facade keeps no state besides that context, so every rule on
 * values, ordering or failure lives in the helpers it calls. Every public member is annotated
 * deprecated and names the helper method to call instead.
 */
package com.moe.pushlibrary

import android.content.Context
import com.moengage.core.MoECoreHelper
import com.moengage.core.Properties
import com.moengage.core.analytics.MoEAnalyticsHelper
import com.moengage.core.model.AppStatus
import com.moengage.core.model.UserGender
import java.util.Date

@Deprecated(
  message = "This class is deprecated since 12.0.00 and will be removed in 14.0.00",
  replaceWith = ReplaceWith(
    expression = "MoEAnalyticsHelper",
    "com.moengage.core.analytics.MoEAnalyticsHelper"
  )
)
/**
 * The private constructor leaves getInstance as the only way to create an object, so all callers
 * share one instance and its context.
 */
class MoEHelper private constructor(context: Context) {

  companion object {

    /**
     * Holds the lazily created shared object. It stays null until the first getInstance call and
     * is never reset afterwards, so the context given on that first call is the one kept.
     */
    private var instance: MoEHelper? = null

    /**
     * Returns the cached object without locking once it exists. Otherwise it takes a lock on the
     * class and checks again, so a thread that waited on the lock reuses the object a racing
     * thread just built instead of creating a second one. The context argument matters only on the
     * call that creates the object: a later call from another Activity still gets the helper bound
     * to the first caller's application context.
     */
    @Deprecated(
      message = "This class is deprecated since 12.0.00 and will be removed in 14.0.00",
      replaceWith = ReplaceWith(
        expression = "MoEAnalyticsHelper",
        "com.moengage.core.analytics.MoEAnalyticsHelper"
      )
    )
    @JvmStatic
    fun getInstance(context: Context): MoEHelper {
      return instance ?: synchronized(MoEHelper::class.java) {
        // The local name shadows the companion field. The right-hand side reads the field, and the
        // next line writes the field through this.
        val instance = instance ?: MoEHelper(context)
        this.instance = instance
        instance
      }
    }
  }

  /**
   * Stores the application context rather than the one passed in, so the long-lived singleton does
   * not hold on to an Activity or Service that handed it in.
   */
  private val context: Context = context.applicationContext

  @Deprecated(
    message = "This method is deprecated since 12.0.00 and will be removed in 14.0.00",
    replaceWith = ReplaceWith(
      expression = "MoEAnalyticsHelper#trackEvent",
      "com.moengage.core.analytics.MoEAnalyticsHelper"
    )
  )
  /**
   * This and each method below pass their arguments through unchanged along with the stored
   * context. Any checking of names or values happens in the called helper.
   */
  fun trackEvent(eventName: String, properties: Properties) {
    MoEAnalyticsHelper.trackEvent(context, eventName, properties)
  }

  @Deprecated(
    message = "This class is deprecated since 12.0.00 and will be removed in 14.0.00",
    replaceWith = ReplaceWith(
      expression = "MoEAnalyticsHelper#setUserAttributeEpochTime",
      "com.moengage.core.analytics.MoEAnalyticsHelper"
    )
  )
  /**
   * The value is handed over as a plain Long, and its unit is whatever
   * MoEAnalyticsHelper.setUserAttributeEpochTime expects.
   */
  fun setUserAttributeEpochTime(name: String, value: Long) {
    MoEAnalyticsHelper.setUserAttributeEpochTime(context, name, value)
  }

  @Deprecated(
    message = "This class is deprecated since 12.0.00 and will be removed in 14.0.00",
    replaceWith = ReplaceWith(
      expression = "MoEAnalyticsHelper#setUserAttribute",
      "com.moengage.core.analytics.MoEAnalyticsHelper"
    )
  )
  /**
   * This overload forwards a whole map in one call, while the next one forwards a single name and
   * value pair.
   */
  fun setUserAttribute(attributeMap: Map<String, Any>) {
    MoEAnalyticsHelper.setUserAttribute(context, attributeMap)
  }

  @Deprecated(
    message = "This class is deprecated since 12.0.00 and will be removed in 14.0.00",
    replaceWith = ReplaceWith(
      expression = "MoEAnalyticsHelper#setUserAttribute",
      "com.moengage.core.analytics.MoEAnalyticsHelper"
    )
  )
  fun setUserAttribute(attributeName: String, attributeValue: Any) {
    MoEAnalyticsHelper.setUserAttribute(context, attributeName, attributeValue)
  }

  @Deprecated(
    message = "This class is deprecated since 12.0.00 and will be removed in 14.0.00",
    replaceWith = ReplaceWith(
      expression = "MoEAnalyticsHelper#setUserLocation",
      "com.moengage.core.analytics.MoEAnalyticsHelper"
    )
  )
  /**
   * Forwards to setLocation, whose name differs from this method's, keeping latitude first and
   * longitude second.
   */
  fun setUserLocation(lat: Double, lng: Double) {
    MoEAnalyticsHelper.setLocation(context, lat, lng)
  }

  @Deprecated(
    message = "This class is deprecated since 12.0.00 and will be removed in 14.0.00",
    replaceWith = ReplaceWith(
      expression = "MoECoreHelper#logout",
      "com.moengage.core.MoECoreHelper"
    )
  )
  /**
   * Unlike the other methods, logout goes to MoECoreHelper rather than MoEAnalyticsHelper.
   */
  fun logoutUser() {
    MoECoreHelper.logoutUser(context)
  }

  @Deprecated(
    message = "This class is deprecated since 12.0.00 and will be removed in 14.0.00",
    replaceWith = ReplaceWith(
      expression = "MoEAnalyticsHelper#setEmail",
      "com.moengage.core.analytics.MoEAnalyticsHelper"
    )
  )
  /**
   * Maps to setEmailId. Several setters below likewise rename: setFullName calls setUserName, and
   * setNumber calls setMobileNumber.
   */
  fun setEmail(value: String) {
    MoEAnalyticsHelper.setEmailId(context, value)
  }

  @Deprecated(
    message = "This class is deprecated since 12.0.00 and will be removed in 14.0.00",
    replaceWith = ReplaceWith(
      expression = "MoEAnalyticsHelper#setFullName",
      "com.moengage.core.analytics.MoEAnalyticsHelper"
    )
  )
  fun setFullName(value: String) {
    MoEAnalyticsHelper.setUserName(context, value)
  }

  @Deprecated(
    message = "This class is deprecated since 12.0.00 and will be removed in 14.0.00",
    replaceWith = ReplaceWith(
      expression = "MoEAnalyticsHelper#setGender",
      "com.moengage.core.analytics.MoEAnalyticsHelper"
    )
  )
  fun setGender(gender: UserGender) {
    MoEAnalyticsHelper.setGender(context, gender)
  }

  @Deprecated(
    message = "This class is deprecated since 12.0.00 and will be removed in 14.0.00",
    replaceWith = ReplaceWith(
      expression = "MoEAnalyticsHelper#setFirstName",
      "com.moengage.core.analytics.MoEAnalyticsHelper"
    )
  )
  fun setFirstName(value: String) {
    MoEAnalyticsHelper.setFirstName(context, value)
  }

  @Deprecated(
    message = "This class is deprecated since 12.0.00 and will be removed in 14.0.00",
    replaceWith = ReplaceWith(
      expression = "MoEAnalyticsHelper#setLastName",
      "com.moengage.core.analytics.MoEAnalyticsHelper"
    )
  )
  fun setLastName(value: String) {
    MoEAnalyticsHelper.setLastName(context, value)
  }

  @Deprecated(
    message = "This class is deprecated since 12.0.00 and will be removed in 14.0.00",
    replaceWith = ReplaceWith(
      expression = "MoEAnalyticsHelper#setBirthDate",
      "com.moengage.core.analytics.MoEAnalyticsHelper"
    )
  )
  /**
   * Hands over the Date object itself, whereas setUserAttributeISODate further down passes the
   * caller's string as is.
   */
  fun setBirthDate(birthDate: Date) {
    MoEAnalyticsHelper.setBirthDate(context, birthDate)
  }

  @Deprecated(
    message = "This class is deprecated since 12.0.00 and will be removed in 14.0.00",
    replaceWith = ReplaceWith(
      expression = "MoEAnalyticsHelper#setMobileNumber",
      "com.moengage.core.analytics.MoEAnalyticsHelper"
    )
  )
  fun setNumber(value: String) {
    MoEAnalyticsHelper.setMobileNumber(context, value)
  }

  @Deprecated(
    message = "This class is deprecated since 12.0.00 and will be removed in 14.0.00",
    replaceWith = ReplaceWith(
      expression = "MoEAnalyticsHelper#trackDeviceLocale",
      "com.moengage.core.analytics.MoEAnalyticsHelper"
    )
  )
  fun trackDeviceLocale() {
    MoEAnalyticsHelper.trackDeviceLocale(context)
  }

  @Deprecated(
    message = "This class is deprecated since 12.0.00 and will be removed in 14.0.00",
    replaceWith = ReplaceWith(
      expression = "MoEAnalyticsHelper#setAlias",
      "com.moengage.core.analytics.MoEAnalyticsHelper"
    )
  )
  /**
   * Alias and unique id both accept Any, so any restriction on the value's type is left to
   * MoEAnalyticsHelper.
   */
  fun setAlias(alias: Any) {
    MoEAnalyticsHelper.setAlias(context, alias)
  }

  @Deprecated(
    message = "This class is deprecated since 12.0.00 and will be removed in 14.0.00",
    replaceWith = ReplaceWith(
      expression = "MoEAnalyticsHelper#setUniqueId",
      "com.moengage.core.analytics.MoEAnalyticsHelper"
    )
  )
  fun setUniqueId(uniqueId: Any) {
    MoEAnalyticsHelper.setUniqueId(context, uniqueId)
  }

  @Deprecated(
    message = "This class is deprecated since 12.0.00 and will be removed in 14.0.00",
    replaceWith = ReplaceWith(
      expression = "MoEAnalyticsHelper#setUserAttributeISODate",
      "com.moengage.core.analytics.MoEAnalyticsHelper"
    )
  )
  /**
   * The date string is not parsed or validated here. It reaches the helper exactly as the caller
   * wrote it.
   */
  fun setUserAttributeISODate(attributeName: String, attributeValue: String) {
    MoEAnalyticsHelper.setUserAttributeISODate(context, attributeName, attributeValue)
  }

  @Deprecated(
    message = "This class is deprecated since 12.0.00 and will be removed in 14.0.00",
    replaceWith = ReplaceWith(
      expression = "MoEAnalyticsHelper#setAppStatus",
      "com.moengage.core.analytics.MoEAnalyticsHelper"
    )
  )
  /**
   * Forwards the AppStatus value as given, with no mapping in this class.
   */
  fun setAppStatus(status: AppStatus) {
    MoEAnalyticsHelper.setAppStatus(context, status)
  }
}
