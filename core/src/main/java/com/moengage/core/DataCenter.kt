package com.moengage.core

import kotlinx.serialization.Serializable

/**
 * This enum defines different data centers where data can be stored
 */
@Serializable
enum class DataCenter(internal val value: String) {
    DATA_CENTER_1("dc1"),

    DATA_CENTER_2("dc2"),

    DATA_CENTER_3("dc3"),

    DATA_CENTER_4("dc4"),

    DATA_CENTER_5("dc5"),

    DATA_CENTER_6("dc6"),

    /**
     * Numbering is not contiguous: after DATA_CENTER_6 comes DATA_CENTER_100.
     */
    DATA_CENTER_100("dc100")
}
