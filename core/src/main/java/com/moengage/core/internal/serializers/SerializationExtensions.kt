/*
 * Converts org.json trees and plain values into kotlinx JsonElement trees. toJsonObject and
 * toJsonArray call each other for nested objects and arrays and map JSONObject.NULL to JsonNull.
 * toJsonElement is the entry point for arbitrary values.
 */
package com.moengage.core.internal.serializers

import com.moengage.core.internal.data.isAcceptedArray
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

internal fun JSONObject.toJsonObject(): JsonObject {
    val map = mutableMapOf<String, JsonElement>()
    keys().forEach { key ->
        when (val child = get(key)) {
            // Checked first so that a JSON null becomes JsonNull instead of reaching the else
            // branch, where it would be turned into text.
            JSONObject.NULL -> {
                map[key] = JsonNull
            }
            is JSONObject -> {
                map[key] = child.toJsonObject()
            }
            is JSONArray -> {
                map[key] = child.toJsonArray()
            }
            else -> {
                map[key] = child.toJsonElement()
            }
        }
    }
    return JsonObject(map)
}

internal fun JSONArray.toJsonArray(): JsonArray {
    val outArray = mutableListOf<JsonElement>()
    for (index in 0 until length()) {
        when (val child = get(index)) {
            JSONObject.NULL -> {
                outArray.add(JsonNull)
            }
            is JSONObject -> {
                outArray.add(child.toJsonObject())
            }
            is JSONArray -> {
                outArray.add(child.toJsonArray())
            }
            else -> {
                // Leaf values inside arrays become string primitives, so the array [5, true]
                // becomes ["5", "true"], unlike values under object keys.
                outArray.add(JsonPrimitive(child.toString()))
            }
        }
    }
    return JsonArray(outArray)
}

@Throws(IllegalArgumentException::class)
internal fun Any.toJsonElement(): JsonElement {
    // When isAcceptedArray accepts the value, it is wrapped in a JSONArray and converted element
    // by element.
    if (isAcceptedArray(this)) {
        return JSONArray(this).toJsonArray()
    }
    // A Date becomes its epoch milliseconds, so the epoch start gives 0. Types not listed fall
    // back to their toString text.
    return when (this) {
        is Number -> JsonPrimitive(this)
        is String -> JsonPrimitive(this)
        is Boolean -> JsonPrimitive(this)
        is Date -> JsonPrimitive(this.time)
        is JSONArray -> this.toJsonArray()
        is JSONObject -> this.toJsonObject()
        else -> JsonPrimitive(this.toString())
    }
}
