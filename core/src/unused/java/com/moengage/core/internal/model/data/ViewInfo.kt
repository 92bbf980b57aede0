/*
 * Holds one event record as a serializable data class, mapping each property to the upper-case
 * JSON key named in its SerialName.
 */
package com.moengage.core.internal.model.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties defaulting to null may be missing from decoded JSON, while eventAction, eventGTime
 * and eventLTime have no default, so decoding fails when any of them is absent.
 */
@Serializable
internal data class ViewInfo(
    @SerialName("EVENT_ACTION") val eventAction: String,
    @SerialName("EVENT_ATTRS") val eventAttributes: String? = null,
    @SerialName("EVENT_ATTRS_CUST") val eventCustomAttributes: String? = null,
    @SerialName("EVENT_G_TIME") val eventGTime: String,
    @SerialName("EVENT_L_TIME") val eventLTime: String,
    @SerialName("N_I_E") val nonInteractiveEvent: Int? = null,
    @SerialName("IS_PORTFOLIO") val isPortfolioAttr: Boolean? = null
)
