package com.moengage.core.internal.model

/**
 * Data type of a tracked attribute value.
 */
internal enum class DataTypes {
    INTEGER,
    DOUBLE,
    LONG,
    BOOLEAN,
    FLOAT,
    JSON_ARRAY,
    JSON_OBJECT,
    ARRAY,
    STRING
}
