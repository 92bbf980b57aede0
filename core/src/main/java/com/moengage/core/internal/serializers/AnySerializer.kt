/*
 * Encodes arbitrary values for kotlinx.serialization: a GeoLocation uses its own serializer, an
 * Android Location is first reduced to a GeoLocation, and every other value goes through
 * toJsonElement. Decoding reads nothing and returns a new plain Object.
 */
package com.moengage.core.internal.serializers

import android.location.Location
import com.moengage.core.model.GeoLocation
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonElement

internal class AnySerializer : KSerializer<Any> {

    override fun deserialize(decoder: Decoder): Any {
        return Object()
    }

    override fun serialize(encoder: Encoder, value: Any) {
        // The Location branch keeps only latitude and longitude, so altitude, accuracy and any
        // other Location fields are not written.
        when (value) {
            is GeoLocation -> {
                encoder.encodeSerializableValue(GeoLocation.serializer(), value)
            }
            is Location -> {
                // Converting Location into GeoLocation
                encoder.encodeSerializableValue(
                    GeoLocation.serializer(),
                    GeoLocation(
                        latitude = value.latitude,
                        longitude = value.longitude
                    )
                )
            }
            else -> {
                // A Date, for example, is written as its epoch milliseconds.
                // JsonElement.serializer() expects a JSON encoder, so this branch depends on the
                // Json format.
                encoder.encodeSerializableValue(JsonElement.serializer(), value.toJsonElement())
            }
        }
    }

    override val descriptor: SerialDescriptor
        get() = buildClassSerialDescriptor("JSONObject")
}
