/*
 * Collects event attributes one call at a time and merges them into a single JSON object at the
 * end. putAttribute sorts each value by its runtime type into one of three stores: a flat object
 * for plain values, and two arrays for dates and for locations. setNonInteractive only raises a
 * flag. build reads all four stores as they stand when it is called.
 */
package com.moengage.core.internal.data

import android.location.Location
import com.moengage.core.model.GeoLocation
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

internal const val ATTR_TIMESTAMP = "timestamp"
internal const val ATTR_LOCATION = "location"
internal const val NON_INTERACTIVE_EVENT_ATTRIBUTE = "moe_non_interactive"

/**
 * Builds the attribute JSON of an event: plain values at the top level, dates (epoch millis) under
 * "timestamp" and locations ("lat,lng") under "location", each as a list of one-key objects.
 */
internal class PropertiesBuilder {

    private val generalAttributes = JSONObject()
    private val timestampAttributes = JSONArray()
    private val locationAttributes = JSONArray()
    private var isNonInteractive = false

    /**
     * A repeated key replaces the earlier plain value, but for a date or location it adds another
     * entry to that list.
     */
    fun putAttribute(key: String, value: Any) {
        when (value) {
            is Date -> putDate(key, value.time)
            is GeoLocation -> putLocation(key, value.latitude, value.longitude)
            is Location -> putLocation(key, value.latitude, value.longitude)
            else -> generalAttributes.put(key, toJsonValue(value))
        }
    }

    fun putDate(key: String, epochMillis: Long) {
        timestampAttributes.put(JSONObject().put(key, epochMillis))
    }

    private fun putLocation(key: String, latitude: Double, longitude: Double) {
        // Latitude 12.5 and longitude 77.25 are stored as the string "12.5,77.25".
        locationAttributes.put(JSONObject().put(key, "$latitude,$longitude"))
    }

    fun setNonInteractive() {
        isNonInteractive = true
    }

    fun build(): JSONObject {
        // The plain values are copied by re-parsing their text, so the builder's own object gets
        // none of the keys added below; those keys overwrite any plain attribute of the same name.
        val attributes = JSONObject(generalAttributes.toString())
        if (timestampAttributes.length() > 0) attributes.put(ATTR_TIMESTAMP, timestampAttributes)
        if (locationAttributes.length() > 0) attributes.put(ATTR_LOCATION, locationAttributes)
        if (isNonInteractive) attributes.put(NON_INTERACTIVE_EVENT_ATTRIBUTE, 1)
        return attributes
    }

    /**
     * Arrays become JSON arrays; every other value is stored as given.
     */
    private fun toJsonValue(value: Any): Any = when (value) {
        is Array<*> -> JSONArray(value.toList())
        is IntArray -> JSONArray(value.toList())
        is LongArray -> JSONArray(value.toList())
        is DoubleArray -> JSONArray(value.toList())
        is FloatArray -> JSONArray(value.map { it.toDouble() })
        is ShortArray -> JSONArray(value.map { it.toInt() })
        is Collection<*> -> JSONArray(value)
        else -> value
    }
}
