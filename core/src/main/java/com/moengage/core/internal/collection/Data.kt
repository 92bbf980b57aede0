package com.moengage.core.internal.collection

/**
 * Read-only key/value data handed to notifier observers; build it with [buildDataMap].
 */
class Data internal constructor(private val values: Map<String, Any?>) {

    fun getString(key: String): String? = values[key] as? String

    @Suppress("UNCHECKED_CAST")
    fun getMap(key: String): Map<String, String>? = values[key] as? Map<String, String>

    fun getObject(key: String): Any? = values[key]

    fun containsKey(key: String): Boolean = values.containsKey(key)

    override fun toString(): String = "Data($values)"
}
