/*
 * Wraps kotlinx.serialization with shared Json configurations and converts between JsonElement
 * trees and plain Kotlin values. Encode and decode helpers default to defaultJsonSerializer, and
 * the reified variants look up the serializer for T in the given Json's serializersModule. Typed
 * field reads go through getValueFromJson and then to(). convertToJsonElement builds elements from
 * arbitrary values, and toPrimitive recursively turns elements back into maps, lists and scalars.
 */
package com.moengage.core.internal.utils

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.float
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.serializer

/**
 * With explicitNulls off, null properties are left out when encoding, and absent nullable fields
 * decode as null.
 */
internal val defaultJsonSerializer = Json {
    prettyPrint = true
    explicitNulls = false
}

/**
 * ignoreUnknownKeys lets payloads with extra fields decode instead of throwing.
 */
internal val payloadParserJsonSerializer = Json {
    prettyPrint = true
    explicitNulls = false
    ignoreUnknownKeys = true
}

internal val defaultPayloadParserJsonSerializer = Json {
    prettyPrint = true
    explicitNulls = false
    ignoreUnknownKeys = true
}

internal inline fun <reified T> encodeToJsonObject(value: T, json: Json = defaultJsonSerializer): JsonObject {
    // The cast throws ClassCastException when T encodes to something other than an object, such as
    // a list or a primitive.
    return json.encodeToJsonElement(json.serializersModule.serializer<T>(), value) as JsonObject
}

internal inline fun <T> encodeToJsonObject(
    serializer: SerializationStrategy<T>,
    value: T,
    json: Json = defaultJsonSerializer
): JsonObject {
    return json.encodeToJsonElement(serializer, value) as JsonObject
}

internal inline fun <reified T> encodeToString(value: T, json: Json = defaultJsonSerializer): String {
    return json.encodeToString(json.serializersModule.serializer<T>(), value)
}

internal inline fun <T> encodeToString(
    serializer: SerializationStrategy<T>,
    value: T,
    json: Json = defaultJsonSerializer
): String {
    return json.encodeToString(serializer, value)
}

internal inline fun <reified T> decodeFromString(value: String, json: Json = defaultJsonSerializer): T {
    return json.decodeFromString(json.serializersModule.serializer<T>(), value)
}

internal inline fun <T> decodeFromString(
    deserializer: DeserializationStrategy<T>,
    value: String,
    json: Json = defaultJsonSerializer
): T {
    return json.decodeFromString(deserializer, value)
}

internal inline fun <reified T> JsonObject.getValueFromJson(key: String): T? {
    // An absent key throws IllegalArgumentException, while a key present with a JSON null value
    // returns null.
    require(containsKey(key)) { "Key '$key' is missing in JsonObject." }
    return get(key)?.takeIf { it !is JsonNull }?.to<T>()
}

/**
 * The accessor for the requested type does the conversion, so a non-primitive element or
 * unparsable content throws rather than returning null; String uses content, so both 5 and "5"
 * yield "5".
 */
internal inline fun <reified T> JsonElement.to(): T {
    return when (T::class) {
        Boolean::class -> jsonPrimitive.boolean
        Double::class -> jsonPrimitive.double
        Float::class -> jsonPrimitive.float
        Int::class -> jsonPrimitive.int
        Long::class -> jsonPrimitive.long
        String::class -> jsonPrimitive.content
        JsonObject::class -> jsonObject
        JsonArray::class -> jsonArray
        else -> throw UnsupportedOperationException("Unsupported type requested: ${T::class}")
    } as T
}

internal inline fun <reified T> decodeFromJsonObject(
    jsonObject: JsonObject,
    json: Json = defaultJsonSerializer
): T {
    val deserializer = json.serializersModule.serializer<T>()
    return json.decodeFromJsonElement(deserializer, jsonObject)
}

internal fun convertToJsonElement(value: Any): JsonElement {
    return try {
        when (value) {
            is String -> {
                // Only strings wrapped in braces or brackets are parsed, using the default Json
                // instance; "{bad}" fails to parse and falls through to the catch, becoming a
                // plain string primitive.
                if (value.startsWith("{") && value.endsWith("}")) {
                    Json.parseToJsonElement(value)  // Parse JSON string
                } else if (value.startsWith("[") && value.endsWith("]")) {
                    Json.parseToJsonElement(value)  // Parse JSON array
                } else {
                    JsonPrimitive(value)  // Plain string
                }
            }

            is Number -> JsonPrimitive(value) // Number value
            is Boolean -> JsonPrimitive(value) // Boolean value
            else -> JsonPrimitive(value.toString()) // Fallback for other types
        }
    } catch (_: Throwable) {
        JsonPrimitive(value.toString())    // Fallback in case of parsing failure
    }
}

/**
 * buildMap keeps the object's key order, and nested objects and arrays become nested maps and
 * lists.
 */
internal fun JsonObject.toPrimitiveMap(): Map<String, Any> {
    val entries = entries
    return buildMap {
        entries.forEach { entry ->
            put(entry.key, entry.value.toPrimitive())
        }
    }
}

internal fun JsonArray.toPrimitiveList(): List<Any> {
    return map { element -> element.toPrimitive() }
}

// Primitives are tried as boolean, int, long, double and finally fall back to their string content.
internal fun JsonElement.toPrimitive(): Any {
    // The checks run on content whether or not the value was quoted, so "true" becomes Boolean and
    // "42" becomes Int; 3000000000 fails int and becomes Long; 1.5 becomes Double; JsonNull falls
    // through to the string "null".
    return when (this) {
        is JsonPrimitive -> when {
            booleanOrNull != null -> boolean
            intOrNull != null -> int
            longOrNull != null -> long
            doubleOrNull != null -> double
            else -> content
        }

        is JsonObject -> toPrimitiveMap()
        is JsonArray -> toPrimitiveList()
    }
}
