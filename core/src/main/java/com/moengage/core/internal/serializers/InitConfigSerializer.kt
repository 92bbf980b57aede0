/*
 * Converts an InitConfig to and from a kotlinx.serialization structure of sixteen named elements,
 * written by hand instead of through a generated serializer. The descriptor fixes each element's
 * name and index. The serialize method writes every element in index order, each with its
 * component's serializer. The deserialize method reads elements by the index the decoder reports
 * and assigns each one onto a freshly built InitConfig. The index numbers in the descriptor,
 * serialize and deserialize must stay in step, so adding, removing or reordering an element needs
 * the same change in all three places.
 */
package com.moengage.core.internal.serializers

import com.moengage.core.DataCenter
import com.moengage.core.config.CardConfig
import com.moengage.core.config.DataSyncConfig
import com.moengage.core.config.InAppConfig
import com.moengage.core.config.LogConfig
import com.moengage.core.config.MoEngageEnvironmentConfig
import com.moengage.core.config.NetworkRequestConfig
import com.moengage.core.config.ProjectConfig
import com.moengage.core.config.PushConfig
import com.moengage.core.config.RttConfig
import com.moengage.core.config.StorageSecurityConfig
import com.moengage.core.config.TrackingOptOutConfig
import com.moengage.core.config.UserRegistrationConfig
import com.moengage.core.internal.initialisation.InitConfig
import com.moengage.core.internal.model.initialisation.InitialisationConfigSource
import com.moengage.core.model.IntegrationPartner
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * PublishedApi lets public inline functions in this module refer to this internal serializer.
 */
@PublishedApi
internal class InitConfigSerializer : KSerializer<InitConfig> {

    /**
     * Each element's index is its position in this builder, counting from zero, so appId is 0 and
     * projectConfig, the sixteenth entry, is 15. Element 9 is declared nullable so that a null
     * integration partner can be described and written.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("InitConfig") {
        element<String>(elementName = "appId")
        element<DataCenter>(elementName = "dataCenter")
        element<CardConfig>(elementName = "cardConfig")
        element<PushConfig>(elementName = "push")
        element<LogConfig>(elementName = "log")
        element<TrackingOptOutConfig>(elementName = "trackingOptOut")
        element<RttConfig>(elementName = "rtt")
        element<InAppConfig>(elementName = "inApp")
        element<DataSyncConfig>(elementName = "dataSync")
        element<IntegrationPartner?>(elementName = "integrationPartner")
        element<StorageSecurityConfig>(elementName = "storageSecurityConfig")
        element<NetworkRequestConfig>(elementName = "networkRequestConfig")
        element<UserRegistrationConfig>(elementName = "userRegistrationConfig")
        element<MoEngageEnvironmentConfig>(elementName = "environmentConfig")
        element<InitialisationConfigSource>(elementName = "source")
        element<ProjectConfig>(elementName = "projectConfig")
    }

    /**
     * Writes all sixteen elements every time, in ascending index order, so the output always
     * carries every field, even when a value is null.
     */
    override fun serialize(encoder: Encoder, value: InitConfig) {
        // Each element is encoded through the composite encoder returned by beginStructure, and
        // endStructure is then called on that same encoder.
        encoder.beginStructure(descriptor).run {
            // The app id is written as a primitive string element rather than through a component
            // serializer.
            encodeStringElement(descriptor, 0, value.appId)
            encodeSerializableElement(descriptor, 1, DataCenter.serializer(), value.dataCenter)
            encodeSerializableElement(descriptor, 2, CardConfig.serializer(), value.cardConfig)
            encodeSerializableElement(descriptor, 3, PushConfig.serializer(), value.push)
            encodeSerializableElement(descriptor, 4, LogConfig.serializer(), value.log)
            encodeSerializableElement(
                descriptor,
                5,
                TrackingOptOutConfig.serializer(),
                value.trackingOptOut
            )
            encodeSerializableElement(descriptor, 6, RttConfig.serializer(), value.rtt)
            encodeSerializableElement(descriptor, 7, InAppConfig.serializer(), value.inApp)
            encodeSerializableElement(descriptor, 8, DataSyncConfig.serializer(), value.dataSync)
            // The nullable wrapper lets a null integrationPartner be encoded as a null value
            // instead of failing in the non-null IntegrationPartner serializer.
            encodeSerializableElement(
                descriptor,
                9,
                IntegrationPartner.serializer().nullable,
                value.integrationPartner
            )
            encodeSerializableElement(
                descriptor,
                10,
                StorageSecurityConfig.serializer(),
                value.storageSecurityConfig
            )
            encodeSerializableElement(
                descriptor,
                11,
                NetworkRequestConfig.serializer(),
                value.networkRequestConfig
            )
            encodeSerializableElement(
                descriptor,
                12,
                UserRegistrationConfig.serializer(),
                value.userRegistrationConfig
            )
            encodeSerializableElement(
                descriptor,
                13,
                MoEngageEnvironmentConfig.serializer(),
                value.environmentConfig
            )
            encodeSerializableElement(
                descriptor,
                14,
                InitialisationConfigSource.serializer(),
                value.source
            )
            encodeSerializableElement(
                descriptor,
                15,
                ProjectConfig.serializer(),
                value.projectConfig
            )
            // The composite must be closed after the last element so that the format can finish
            // the structure it opened.
            endStructure(descriptor)
        }
    }

    /**
     * Reads elements in whatever order the decoder supplies them and overwrites the matching
     * InitConfig property for each one it sees.
     */
    override fun deserialize(decoder: Decoder): InitConfig {
        return decoder.beginStructure(descriptor).run {
            // The instance is built first with a placeholder app id, which element 0 replaces when
            // the input contains it. Any element missing from the input keeps the value the
            // InitConfig constructor gave it, so absent fields do not cause an error here.
            val initConfig = InitConfig("")
            // The loop dispatches on the index the decoder returns, not on a fixed sequence,
            // because formats may deliver elements in any order. If an index appears twice, the
            // later value overwrites the earlier one.
            loop@ while (true) {
                when (val index = decodeElementIndex(descriptor)) {
                    0 -> initConfig.appId = decodeStringElement(descriptor, index)
                    1 -> initConfig.dataCenter =
                        decodeSerializableElement(descriptor, index, DataCenter.serializer())
                    2 -> initConfig.cardConfig =
                        decodeSerializableElement(descriptor, index, CardConfig.serializer())
                    3 -> initConfig.push =
                        decodeSerializableElement(descriptor, index, PushConfig.serializer())
                    4 -> initConfig.log =
                        decodeSerializableElement(descriptor, index, LogConfig.serializer())
                    5 -> initConfig.trackingOptOut = decodeSerializableElement(
                        descriptor,
                        index,
                        TrackingOptOutConfig.serializer()
                    )
                    6 -> initConfig.rtt =
                        decodeSerializableElement(descriptor, index, RttConfig.serializer())
                    7 -> initConfig.inApp =
                        decodeSerializableElement(descriptor, index, InAppConfig.serializer())
                    8 -> initConfig.dataSync =
                        decodeSerializableElement(descriptor, index, DataSyncConfig.serializer())
                    // The same nullable serializer used for encoding is used here, so an explicit
                    // null in the input decodes to a null integration partner.
                    9 -> initConfig.integrationPartner = decodeSerializableElement(
                        descriptor,
                        index,
                        IntegrationPartner.serializer().nullable
                    )
                    10 -> initConfig.storageSecurityConfig = decodeSerializableElement(
                        descriptor,
                        index,
                        StorageSecurityConfig.serializer()
                    )
                    11 -> initConfig.networkRequestConfig = decodeSerializableElement(
                        descriptor,
                        index,
                        NetworkRequestConfig.serializer()
                    )
                    12 -> initConfig.userRegistrationConfig = decodeSerializableElement(
                        descriptor,
                        index,
                        UserRegistrationConfig.serializer()
                    )
                    13 -> initConfig.environmentConfig = decodeSerializableElement(
                        descriptor,
                        index,
                        MoEngageEnvironmentConfig.serializer()
                    )
                    14 -> initConfig.source = decodeSerializableElement(
                        descriptor,
                        index,
                        InitialisationConfigSource.serializer()
                    )
                    15 -> initConfig.projectConfig =
                        decodeSerializableElement(descriptor, index, ProjectConfig.serializer())
                    // DECODE_DONE means the decoder has no more elements to report, so the
                    // labelled break leaves the while loop rather than only the when.
                    CompositeDecoder.DECODE_DONE -> break@loop
                    else -> Unit // Ignore unknown keys
                }
            }
            // The composite is closed only after the loop ends, matching the beginStructure call
            // that opened it.
            endStructure(descriptor)
            // The populated instance is the last expression of run, so it becomes the return value
            // of deserialize.
            initConfig
        }
    }
}
