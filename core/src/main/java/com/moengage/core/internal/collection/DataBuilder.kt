/*
 * Collects entries through the buildDataMap lambda. build copies the map, so later puts do not
 * change a Data that was already built, and a repeated key keeps its last value.
 */
package com.moengage.core.internal.collection

/**
 * Collects the entries of a [Data] in [buildDataMap].
 */
class DataBuilder internal constructor() {

    private val values = mutableMapOf<String, Any?>()

    fun put(key: String, value: Any?) {
        values[key] = value
    }

    internal fun build(): Data = Data(values.toMap())
}

fun buildDataMap(builder: DataBuilder.() -> Unit): Data = DataBuilder().apply(builder).build()

fun emptyDataMap(): Data = Data(emptyMap())
