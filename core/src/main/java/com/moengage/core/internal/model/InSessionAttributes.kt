/*
 * Session attributes serialized under the keys USER_TYPE, DAY_OF_THE_WEEK, TIME_OF_THE_DAY and
 * utm_source; visit type and day stay mutable, and source defaults to null.
 */
package com.moengage.core.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class InSessionAttributes(
    @SerialName(value = "USER_TYPE") var visitType: VisitType,
    @SerialName(value = "DAY_OF_THE_WEEK") var dayOfTheWeek: String,
    @SerialName(value = "TIME_OF_THE_DAY") val timeOfTheDay: String,
    @SerialName(value = "utm_source") val source: String? = null
)
