/*
 * Collects JSON members in a mutable map, seeded from an optional initial map, and wraps them in a
 * JsonObject on build. Every typed put converts its value where needed and goes through
 * addContent, so all share one key rule. Each put returns the builder for chaining. A later put
 * with the same key overwrites the earlier value.
 */
package com.moengage.core.internal.utils

import com.moengage.core.internal.serializers.toJsonElement
import java.util.NoSuchElementException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlin.text.isBlank

internal class JsonObjectBuilder(content: Map<String, JsonElement> = emptyMap()) {

    fun put(key: String, value: JsonElement) = apply { addContent(key, value) }

    fun putString(key: String, value: String) = apply { addContent(key, value.toJsonElement()) }

    fun putInt(key: String, value: Int) = apply { addContent(key, value.toJsonElement()) }

    fun putDouble(key: String, value: Double) = apply { addContent(key, value.toJsonElement()) }

    fun putLong(key: String, value: Long) = apply { addContent(key, value.toJsonElement()) }

    fun putBoolean(key: String, value: Boolean) = apply { addContent(key, value.toJsonElement()) }

    fun putJsonArray(key: String, value: JsonArray) = apply { addContent(key, value) }

    fun putJsonObject(key: String, value: JsonObject) = apply { addContent(key, value) }

    private fun addContent(key: String, value: JsonElement) {
        // Blank keys are dropped silently, and the put call still returns the builder.
        if (key.isBlank()) return

        _contents[key] = value
    }

    private val _contents = content.toMutableMap()

    fun build() = JsonObject(_contents)

    fun getValue(key: String): JsonElement {
        // Throws when the key is absent; optValue returns a fallback instead.
        return _contents[key] ?: throw NoSuchElementException("Key '$key' not found in builder")
    }

    fun optValue(key: String, defaultValue: JsonElement): JsonElement {
        return _contents[key] ?: defaultValue
    }
}
