/*
 * Wraps one JSONObject, either supplied or new, behind chained typed put calls and hands that same
 * object back from build.
 */
package com.moengage.core.internal.utils

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class JsonBuilder @JvmOverloads constructor(json: JSONObject? = null) {

    /**
     * A supplied object is used as is, so the caller's reference sees every put.
     */
    private val jsonObject = json ?: JSONObject()

    @Throws(JSONException::class)
    fun putString(key: String, value: String?): JsonBuilder {
        // With org.json a null value removes the key rather than storing JSON null.
        jsonObject.put(key, value)
        return this
    }

    @Throws(JSONException::class)
    fun putInt(key: String, value: Int): JsonBuilder {
        jsonObject.put(key, value)
        return this
    }

    @Throws(JSONException::class)
    fun putDouble(key: String, value: Double): JsonBuilder {
        // org.json rejects NaN and infinite values with a JSONException.
        jsonObject.put(key, value)
        return this
    }

    @Throws(JSONException::class)
    fun putLong(key: String, value: Long): JsonBuilder {
        jsonObject.put(key, value)
        return this
    }

    @Throws(JSONException::class)
    fun putBoolean(key: String, value: Boolean): JsonBuilder {
        jsonObject.put(key, value)
        return this
    }

    @Throws(JSONException::class)
    fun putJsonArray(key: String, value: JSONArray): JsonBuilder {
        jsonObject.put(key, value)
        return this
    }

    @Throws(JSONException::class)
    fun putJsonObject(key: String, value: JSONObject): JsonBuilder {
        jsonObject.put(key, value)
        return this
    }

    /**
     * Returns the live object, so later puts on this builder still change it.
     */
    fun build(): JSONObject {
        return jsonObject
    }
}
