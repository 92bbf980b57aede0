package com.moengage.core.internal.utils

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray

//DSL for building a JsonObject using the JsonObjectBuilder class
// Usage: buildJson {
//    putString("key", "value")
//    putInt("key", 1)
//    putDouble("key", 1.0)
//    putLong("key", 1L)
//    putBoolean("key", true)
//    putJsonArray("key", JsonArray(listOf("value".toJsonElement())))
//    putJsonObject("key", JsonObject(mapOf("key" to "value".toJsonElement())))
//}
internal inline fun buildJson(builderAction: JsonObjectBuilder.() -> Unit): JsonObject {
    // Each call gets a new builder, so no entries are shared between built objects.
    val builder = JsonObjectBuilder()
    builder.builderAction()
    return builder.build()
}

//Returns an empty JsonObject
internal fun emptyJsonObject(): JsonObject = JsonObjectBuilder().build()

//Returns an empty JsonArray
internal fun emptyJsonArray(): JsonArray = buildJsonArray { }
