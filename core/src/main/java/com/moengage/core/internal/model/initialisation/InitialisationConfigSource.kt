package com.moengage.core.internal.model.initialisation

import kotlinx.serialization.Serializable

/**
 * Enum class to determine the source configuration was read from.
 */
@Serializable
internal enum class InitialisationConfigSource {
    /**
     * Configuration was read from the source code.
     */
    SOURCE_CODE,

    /**
     * Configuration was read from a file.
     */
    FILE,
}
