/*
 * Gives each value type a fixed numeric id, with reverse lookup by id.
 */
package com.moengage.core.internal.model.storage

internal enum class SupportedEncryptionDataType(val id: Int) {

    STRING(0),
    STRING_SET(1),
    INT(2),
    FLOAT(3),
    LONG(4),
    BOOLEAN(5);

    companion object {
        private val map = entries.associateBy(SupportedEncryptionDataType::id)
        /**
         * Unknown ids, such as 6, give null.
         */
        fun get(value: Int): SupportedEncryptionDataType? {
            return map[value]
        }
    }
}
