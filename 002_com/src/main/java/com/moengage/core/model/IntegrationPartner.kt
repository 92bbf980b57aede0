package com.moengage.core.model

/**
 * An enumeration for the supported third party integration partners.
 */
enum class IntegrationPartner {

    /**
     * Integration with the [Segment CDP](https://segment.com/).
     */
    SEGMENT,

    /**
     * Integration with the [M-Particle CDP](https://mparticle.com/).
     */
    M_PARTICLE
}
