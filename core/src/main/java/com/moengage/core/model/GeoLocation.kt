package com.moengage.core.model

import kotlinx.serialization.Serializable

/**
 * The holder object for the geographical location
 */
@Serializable
class GeoLocation(
    /**
     * @param [latitude] of the location
     */
    val latitude: Double,

    /**
     * @param [longitude] of the location
     */
    val longitude: Double
) {

    /**
     * Not a data class, so without this override the output would not show the coordinates.
     */
    override fun toString(): String {
        return "GeoLocation(latitude=$latitude, longitude=$longitude)"
    }
}
