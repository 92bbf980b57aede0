package com.moengage.core

import com.moengage.core.internal.data.PropertiesBuilder
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.utils.parseIsoStringToDate
import org.json.JSONObject

/**
 * Attributes of an event tracked with MoEAnalyticsHelper.trackEvent(). Blank keys and null values
 * are ignored.
 */
class Properties {

    private val tag = "Core_Properties"

    private val builder = PropertiesBuilder()

    /**
     * Adds an attribute. A [java.util.Date] is tracked as a date, a [com.moengage.core.model.GeoLocation]
     * or [android.location.Location] as a location, anything else as given.
     */
    fun addAttribute(key: String, value: Any?): Properties {
        if (key.isBlank() || value == null || value == JSONObject.NULL) return this
        try {
            builder.putAttribute(key.trim(), value)
        } catch (t: Throwable) {
            Logger.print(LogLevel.ERROR, t) { "$tag addAttribute() : " }
        }
        return this
    }

    /**
     * Adds a date attribute given as an ISO-8601 string; a string that is not ISO-8601 is ignored.
     */
    fun addDateIso(key: String, value: String): Properties {
        if (key.isBlank() || value.isBlank()) return this
        try {
            builder.putDate(key.trim(), parseIsoStringToDate(value).time)
        } catch (t: Throwable) {
            Logger.print(LogLevel.ERROR, t) { "$tag addDateIso() : " }
        }
        return this
    }

    /**
     * Marks the event as non-interactive.
     */
    fun setNonInteractive(): Properties {
        builder.setNonInteractive()
        return this
    }

    internal fun getPayload(): JSONObject = builder.build()
}
