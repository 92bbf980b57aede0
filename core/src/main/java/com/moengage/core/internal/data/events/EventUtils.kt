package com.moengage.core.internal.data.events

import com.moengage.core.internal.data.ATTR_LOCATION
import com.moengage.core.internal.data.ATTR_TIMESTAMP
import com.moengage.core.internal.data.NON_INTERACTIVE_EVENT_ATTRIBUTE
import com.moengage.core.internal.utils.currentMillis
import com.moengage.core.internal.utils.getTimeInISO
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Builds the stored data point of an event: plain attributes go to EVENT_ATTRS, dates and
 * locations to EVENT_ATTRS_CUST (both as JSON strings), and N_I_E is 1 for a non-interactive
 * event, else 0.
 */
internal fun getDataPointJson(eventName: String, attributes: JSONObject): JSONObject {
    val generalAttributes = JSONObject(attributes.toString())
    val isNonInteractive = generalAttributes.remove(NON_INTERACTIVE_EVENT_ATTRIBUTE) != null
    val customAttributes = JSONObject()
    for (key in arrayOf(ATTR_TIMESTAMP, ATTR_LOCATION)) {
        generalAttributes.remove(key)?.let { customAttributes.put(key, it) }
    }
    val time = currentMillis()
    val dataPoint = JSONObject()
        .put("EVENT_ACTION", eventName)
        .put("EVENT_ATTRS", generalAttributes.toString())
        .put("EVENT_G_TIME", time.toString())
        .put(
            "EVENT_L_TIME",
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH).format(Date(time))
        )
        .put("N_I_E", if (isNonInteractive) 1 else 0)
    if (customAttributes.length() > 0) {
        dataPoint.put("EVENT_ATTRS_CUST", customAttributes.toString())
    }
    return dataPoint
}

/**
 * Flattens the event attributes for evaluation: dates become top-level ISO-8601 strings,
 * locations top-level "lat,lng" strings, and the non-interactive flag is dropped.
 */
internal fun transformEventAttributesForEvaluationPackage(attributes: JSONObject): JSONObject {
    val transformed = JSONObject(attributes.toString())
    transformed.remove(NON_INTERACTIVE_EVENT_ATTRIBUTE)
    (transformed.remove(ATTR_TIMESTAMP) as? JSONArray)?.forEachEntry { key, value ->
        transformed.put(key, getTimeInISO((value as Number).toLong()))
    }
    (transformed.remove(ATTR_LOCATION) as? JSONArray)?.forEachEntry { key, value ->
        transformed.put(key, value)
    }
    return transformed
}

private inline fun JSONArray.forEachEntry(action: (String, Any) -> Unit) {
    for (index in 0 until length()) {
        val entry = optJSONObject(index) ?: continue
        for (key in entry.keys()) action(key, entry.get(key))
    }
}
