/*
 * Bridges an org.json JSONObject into kotlinx.serialization. Writing converts it to a JsonObject
 * tree, while reading expects the whole object as one encoded string and parses it with the
 * JSONObject constructor.
 */
package com.moengage.core.internal.serializers

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonElement
import org.json.JSONObject

internal class JSONObjectSerializer : KSerializer<JSONObject> {

    override fun deserialize(decoder: Decoder): JSONObject {
        return JSONObject(decoder.decodeString())
    }

    override fun serialize(encoder: Encoder, value: JSONObject) {
        encoder.encodeSerializableValue(JsonElement.serializer(), value.toJsonObject())
    }

    /**
     * Built once per serializer instance, and it declares no elements.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("JSONObject")
}
