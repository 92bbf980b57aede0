package com.moengage.core.model

import kotlinx.serialization.Serializable

/**
 * An enumeration for the supported third party integration partners.
 *
 * [value] is the lower-case name used in the initialisation resource file.
 */
@Serializable
enum class IntegrationPartner(internal val value: String) {

    /**
     * Integration with the [Segment CDP](https://segment.com/).
     */
    SEGMENT("segment"),

    /**
     * Integration with the [M-Particle CDP](https://mparticle.com/).
     */
    M_PARTICLE("mparticle")
}
