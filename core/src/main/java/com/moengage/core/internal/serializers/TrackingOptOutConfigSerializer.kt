/*
 * Writes a TrackingOptOutConfig as a four-field object: two tracking flags, the names of the
 * opt-out activities and the nested screen-name tracking config. Deserialization ignores the
 * decoder and returns the default config, so only the write path carries actual values.
 */
package com.moengage.core.internal.serializers

import com.moengage.core.config.ScreenNameTrackingConfig
import com.moengage.core.config.TrackingOptOutConfig
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.encodeStructure

internal class TrackingOptOutConfigSerializer : KSerializer<TrackingOptOutConfig> {

    /**
     * Rebuilt on each access. The declaration order defines element indices 0 to 3, which
     * serialize must match, and the last element uses the descriptor from
     * ScreenNameTrackingConfig's own serializer().
     */
    override val descriptor: SerialDescriptor
        get() = buildClassSerialDescriptor(
            "TrackingOptOutConfig"
        ) {
            element("isCarrierTrackingEnabled", Boolean.serializer().descriptor)
            element("isDeviceAttributeTrackingEnabled", Boolean.serializer().descriptor)
            element("optOutActivities", ListSerializer(String.serializer()).descriptor)
            element("screenNameTrackingConfig", ScreenNameTrackingConfig.serializer().descriptor)
        }

    override fun deserialize(decoder: Decoder): TrackingOptOutConfig {
        // We don't need deserialization here
        return TrackingOptOutConfig.defaultConfig()
    }

    override fun serialize(encoder: Encoder, value: TrackingOptOutConfig) {
        encoder.encodeStructure(descriptor) {
            encodeBooleanElement(descriptor, 0, value.isCarrierTrackingEnabled)
            encodeBooleanElement(descriptor, 1, value.isDeviceAttributeTrackingEnabled)
            // A null optOutActivities becomes an empty list; otherwise each entry adds its name,
            // keeping the same order.
            val activities = value.optOutActivities?.map { it.name } ?: emptyList()
            encodeSerializableElement(
                descriptor, 2,
                ListSerializer(String.serializer()),
                activities
            )
            // The nested config is handed to its own serializer, so its field layout is defined
            // there.
            encodeSerializableElement(
                descriptor, 3,
                ScreenNameTrackingConfig.serializer(),
                value.screenNameTrackingConfig
            )
        }
    }
}
