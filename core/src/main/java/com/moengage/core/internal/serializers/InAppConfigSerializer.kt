/*
 * Writes an InAppConfig as a two-field object: the names of the opt-out activities and the
 * new-activity flag. Decoding ignores its input and returns the default config, so only the write
 * path carries real values.
 */
package com.moengage.core.internal.serializers

import com.moengage.core.config.InAppConfig
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.encodeStructure

internal class InAppConfigSerializer : KSerializer<InAppConfig> {

    /**
     * The getter builds a fresh descriptor on each access, and the element order here fixes the
     * indices 0 and 1 that serialize uses.
     */
    override val descriptor: SerialDescriptor
        get() = buildClassSerialDescriptor(
            "InAppConfig"
        ) {
            element("optOutActivities", ListSerializer(String.serializer()).descriptor)
            element("isShowInAppInNewActivityEnabled", Boolean.serializer().descriptor)
        }

    override fun deserialize(decoder: Decoder): InAppConfig {
        // We don't need deserialization here
        return InAppConfig.defaultConfig()
    }

    override fun serialize(encoder: Encoder, value: InAppConfig) {
        // A null optOutActivities is written as an empty list, and each entry is written by its
        // name, so two opt-out activities become a list of two name strings in the same order.
        encoder.encodeStructure(descriptor) {
            // adding -> optOutActivities value to the descriptor
            val activities = value.optOutActivities?.map { it.name } ?: emptyList()
            encodeSerializableElement(
                descriptor, 0,
                ListSerializer(String.serializer()),
                activities
            )

            // adding -> isShowInAppInNewActivityEnabled value to the descriptor
            encodeBooleanElement(
                descriptor, 1,
                value.isShowInAppInNewActivityEnabled
            )
        }
    }
}
