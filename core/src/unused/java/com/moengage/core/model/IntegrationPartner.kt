package com.moengage.core.model

/**
 *  Represents the integration partners that customers can integrate with MoEngage, such as Segment.
 */
enum class IntegrationPartner {
    /**
     * Renaming this changes the string that name returns and valueOf accepts.
     */
    SEGMENT
}
