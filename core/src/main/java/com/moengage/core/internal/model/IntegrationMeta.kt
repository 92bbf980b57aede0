package com.moengage.core.internal.model

import kotlinx.serialization.Serializable

/**
 * Class holding information about the mode of integration
 * such as native, hybrid, mirror.
 *
 * @property type mode of the integration.
 * @property version version of the integration.
 */
@Serializable
class IntegrationMeta(val type: String, val version: String)
{
    /**
     * Plain class, so without this override logs would show only the object hash.
     */
    override fun toString(): String
    {
        return "IntegrationMeta(integrationType='$type', integrationVersion='$version')"
    }
}
