/*
 * Turns request models into org.json JSONObject bodies by two routes. Config, authority,
 * unregister, device authorization and log bodies are serializable models; toJSONObject encodes
 * them to a string and reparses it. Device add, register and delete bodies are assembled key by
 * key with JsonBuilder. toJsonObject goes the other way, so org.json values such as default params
 * can sit inside the serializable models. The class keeps no state between calls.
 */
package com.moengage.core.internal.repository.remote

import android.util.Base64
import com.moengage.core.internal.CoreConstants
import com.moengage.core.internal.data.devicePreferencesJson
import com.moengage.core.internal.exception.CryptographyFailedException
import com.moengage.core.internal.model.IntegrationMeta
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.cryptography.CryptographyAlgorithm
import com.moengage.core.internal.model.cryptography.CryptographyState
import com.moengage.core.internal.model.network.AuthorityRequest
import com.moengage.core.internal.model.network.ConfigApiRequest
import com.moengage.core.internal.model.network.DeleteUserRequest
import com.moengage.core.internal.model.network.DeviceAddRequest
import com.moengage.core.internal.model.network.LogRequest
import com.moengage.core.internal.model.network.RegisterUserRequest
import com.moengage.core.internal.model.network.config.ConfigMeta
import com.moengage.core.internal.model.network.config.ConfigPayload
import com.moengage.core.internal.model.network.logger.DEBUGGER_ATTR_SESSION_ID
import com.moengage.core.internal.model.network.logger.LogRequestField
import com.moengage.core.internal.model.network.logger.LogRequestLakeField
import com.moengage.core.internal.model.network.logger.LogRequestPayload
import com.moengage.core.internal.model.network.registeration.UnRegisterUserPayload
import com.moengage.core.internal.model.network.registeration.UnRegisterUserRequest
import com.moengage.core.internal.model.network.security.DeviceAuthorizationPayload
import com.moengage.core.internal.model.reports.SdkMeta
import com.moengage.core.internal.security.SecurityManager
import com.moengage.core.internal.utils.JsonBuilder
import com.moengage.core.internal.utils.encodeToString
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the request bodies of the SDK's API calls.
 */
internal class PayloadBuilder {

    /**
     * Default params are converted to a kotlinx JsonObject, and the meta field is null whenever
     * the integration list is empty.
     */
    fun configApiPayload(request: ConfigApiRequest): JSONObject {
        return toJSONObject(
            ConfigPayload.serializer(),
            ConfigPayload(
                toJsonObject(request.defaultParams.build()),
                if (request.integrations.isEmpty()) null else ConfigMeta(request.integrations)
            )
        )
    }

    /**
     * Device info at the top level, with the sdk meta and the query params.
     */
    fun buildDeviceAddPayload(request: DeviceAddRequest): JSONObject {
        // Reparsing the device info's text gives a new object, so adding sdk meta and query params
        // leaves request.payload.deviceInfo unchanged.
        return JsonBuilder(JSONObject(request.payload.deviceInfo.toString()))
            .putJsonObject(CoreConstants.ATTR_SDK_META, sdkMetaJson(request.payload.sdkMeta))
            .putJsonObject(CoreConstants.REQUEST_ATTR_QUERY_PARAMS, request.payload.queryParams)
            .build()
    }

    fun buildFetchAuthorityPayload(request: AuthorityRequest): JSONObject {
        return toJSONObject(AuthorityRequest.serializer(), request)
    }

    fun buildRegisterUserPayload(request: RegisterUserRequest): JSONObject {
        // Unlike device add, this sdk meta carries only the batch id and request time, with no
        // device preferences or integrations.
        val meta = JsonBuilder()
            .putString(CoreConstants.ATTR_BATCH_ID, request.payload.meta.batchId)
            .putString(CoreConstants.REQUEST_ATTR_REQUEST_TIME, request.payload.meta.requestTime)
            .build()
        return JsonBuilder(JSONObject(request.payload.deviceInfo.toString()))
            .putJsonObject(CoreConstants.ATTR_SDK_META, meta)
            .putJsonObject(CoreConstants.REQUEST_ATTR_QUERY_PARAMS, request.payload.queryParams)
            .build()
    }

    fun buildUnregisterUserPayload(request: UnRegisterUserRequest): JSONObject {
        return toJSONObject(UnRegisterUserPayload.serializer(), request.payload)
    }

    /**
     * The user is identified by the SDK's unique id.
     */
    fun buildDeleteUserPayload(request: DeleteUserRequest): JSONObject {
        return JsonBuilder()
            .putJsonObject(CoreConstants.REQUEST_ATTR_QUERY_PARAMS, request.payload.queryParams)
            .putString(
                CoreConstants.DELETE_USER_KEY_IDENTITY_TYPE,
                CoreConstants.GENERIC_PARAM_V2_KEY_UUID
            )
            .putString(CoreConstants.DELETE_USER_KEY_IDENTITY_VALUE, request.payload.uniqueId)
            .build()
    }

    /**
     * The app id encrypted with the SDK's RSA public key, sent as "data".
     */
    @Throws(CryptographyFailedException::class)
    fun deviceAuthorizationEncryptedPayload(appId: String): JSONObject {
        // The public key constant is Base64 text, decoded to raw key bytes before use; the app id
        // is passed as plain text.
        val response = SecurityManager.encrypt(
            CryptographyAlgorithm.RSA,
            Base64.decode(CoreConstants.RSA_ENCRYPTION_PUBLIC_KEY, Base64.DEFAULT),
            appId
        )
        val encryptedText = response.text
        // Both checks are needed: a failure state and a missing text each throw, so a returned
        // body always carries encrypted text.
        if (response.state != CryptographyState.SUCCESS || encryptedText == null) {
            throw CryptographyFailedException("Device authorization payload encryption failed")
        }
        return toJSONObject(
            DeviceAuthorizationPayload.serializer(),
            DeviceAuthorizationPayload(encryptedText)
        )
    }

    fun logRequestBody(sdkInstance: SdkInstance, logRequest: LogRequest): JSONObject {
        // Reparsing copies the default params, so the session id put below stays out of
        // logRequest.defaultParams. Without a session id the key is absent.
        val queryParams = JSONObject(logRequest.defaultParams.build().toString())
        logRequest.sessionId?.let { queryParams.put(DEBUGGER_ATTR_SESSION_ID, it) }
        // Each data entry's value is parsed as JSON text, so 42 becomes a number and {"a":1}
        // becomes an object, while text that is not valid JSON, such as a bare word, makes
        // parseToJsonElement throw. Every entry becomes its own one-key map: entries a=1 and b=2
        // give [{a:1},{b:2}].
        val logs = logRequest.remoteLogs.map { remoteLog ->
            LogRequestField(
                remoteLog.type,
                remoteLog.time,
                LogRequestLakeField(
                    remoteLog.remoteMessage.message,
                    remoteLog.remoteMessage.data.map { mapOf(it.key to Json.parseToJsonElement(it.value)) },
                    remoteLog.remoteMessage.trace
                )
            )
        }
        return toJSONObject(LogRequestPayload.serializer(), LogRequestPayload(logs, toJsonObject(queryParams)))
    }

    private fun sdkMetaJson(sdkMeta: SdkMeta): JSONObject {
        val builder = JsonBuilder()
            .putString(CoreConstants.ATTR_BATCH_ID, sdkMeta.batchId)
            .putString(CoreConstants.REQUEST_ATTR_REQUEST_TIME, sdkMeta.requestTime)
            .putJsonObject(
                CoreConstants.REQUEST_ATTR_DEVICE_PREFERENCE,
                devicePreferencesJson(sdkMeta.devicePreferences)
            )
        // When the list is empty, the integrations key is left out entirely rather than sent as an
        // empty array.
        if (sdkMeta.integrations.isNotEmpty()) {
            builder.putJsonArray(CoreConstants.ATTR_INTEGRATIONS, integrationsJson(sdkMeta.integrations))
        }
        return builder.build()
    }

    /**
     * Builds one {type, version} object per integration, in list order.
     */
    private fun integrationsJson(integrations: List<IntegrationMeta>): JSONArray {
        val array = JSONArray()
        integrations.forEach {
            array.put(
                JsonBuilder()
                    .putString(CoreConstants.ATTR_INTEGRATION_TYPE, it.type)
                    .putString(CoreConstants.ATTR_INTEGRATION_VERSION, it.version)
                    .build()
            )
        }
        return array
    }

    /**
     * Converts through the JSON text, so the result shares nothing with the source object.
     */
    private fun toJsonObject(json: JSONObject): JsonObject =
        Json.parseToJsonElement(json.toString()).jsonObject

    /**
     * Encodes with the shared encodeToString and reparses into org.json; any exception from either
     * step reaches the builder's caller.
     */
    private fun <T> toJSONObject(serializer: SerializationStrategy<T>, value: T): JSONObject =
        JSONObject(encodeToString(serializer, value))
}
