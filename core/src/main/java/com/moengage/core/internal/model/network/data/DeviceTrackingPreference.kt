/*
 * Carries one opt-in flag, which kotlinx.serialization writes under the short key e_t_p.
 */
package com.moengage.core.internal.model.network.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceTrackingPreference(
    @SerialName("e_t_p")
    internal val isDataTrackingOptedIn: Boolean,
)
