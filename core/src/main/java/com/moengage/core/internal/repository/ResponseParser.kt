/*
 * Turns raw NetworkResponse values into typed results for each API call, branching on
 * ResponseSuccess versus ResponseFailure. Success bodies are parsed as JSON only where a payload
 * is needed; failure branches copy the error code and, for some calls, the error message. Only the
 * config parser wraps its work in a try/catch, logging and returning a failure on any throwable;
 * the other parsers let parse errors reach the caller.
 */
package com.moengage.core.internal.repository

import com.moengage.core.LogLevel
import com.moengage.core.internal.CoreConstants
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.ConfigApiData
import com.moengage.core.internal.model.NetworkResult
import com.moengage.core.internal.model.ResultFailure
import com.moengage.core.internal.model.ResultSuccess
import com.moengage.core.internal.model.network.DeleteUserResponse
import com.moengage.core.internal.model.network.DeviceAuthorizationResponse
import com.moengage.core.internal.model.network.ReportAddResponse
import com.moengage.core.internal.model.network.registeration.UserRegistrationResponse
import com.moengage.core.internal.rest.NetworkResponse
import com.moengage.core.internal.rest.ResponseFailure
import com.moengage.core.internal.rest.ResponseSuccess
import com.moengage.core.model.user.registration.RegistrationType
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import org.json.JSONObject

internal class ResponseParser {

    private val tag = "Core_ResponseParser"

    /**
     * Wraps the raw success body in ConfigApiData without parsing it here; a failure response and
     * any throwable both give an empty ResultFailure.
     */
    fun parseConfigApiResponse(response: NetworkResponse): NetworkResult {
        return try {
            when (response) {
                is ResponseSuccess -> ResultSuccess(
                    ConfigApiData(
                        response.data
                    )
                )
                is ResponseFailure -> ResultFailure<Nothing>()
            }
        } catch (t: Throwable) {
            Logger.print(LogLevel.ERROR, t) {
                "$tag parseConfigApiResponse() : "
            }
            ResultFailure<Nothing>()
        }

    }

    fun parseReportAddResponse(response: NetworkResponse) = when (response) {
        is ResponseSuccess -> ReportAddResponse(true)
        is ResponseFailure -> {
            // An encryption-failure error code is reported as a successful add, so callers see no
            // error code or message for it; any other code is passed on with its message.
            if (response.errorCode == CoreConstants.ENCRYPTION_FAIL) ReportAddResponse(true)
            else ReportAddResponse(false, response.errorCode, response.errorMessage)
        }
    }

    fun parseDeviceAddResponse(response: NetworkResponse) = when (response) {
        is ResponseSuccess -> true
        is ResponseFailure -> false
    }

    /**
     * On success the token is the string under the "data" key of the body and the code is fixed at
     * 200; on failure no token is kept, only the error code.
     */
    fun parseDeviceAuthorizationResponse(response: NetworkResponse) = when (response) {
        is ResponseSuccess -> DeviceAuthorizationResponse(
            true,
            JSONObject(response.data).getString("data"),
            200
        )
        is ResponseFailure -> DeviceAuthorizationResponse(false, null, response.errorCode)
    }

    fun parseVerifyTokenResponse(response: NetworkResponse) = when (response) {
        is ResponseSuccess -> true
        is ResponseFailure -> false
    }

    /**
     * The caller's registration type is echoed back unchanged; success always records code 200, so
     * ModelMapper's 403 check only matters for failures.
     */
    fun parseUserRegistrationResponse(
        response: NetworkResponse,
        registrationType: RegistrationType
    ) = when (response) {
        is ResponseSuccess -> {
            UserRegistrationResponse(
                isSuccess = true,
                responseCode = 200,
                registrationType = registrationType
            )
        }
        is ResponseFailure -> UserRegistrationResponse(
            isSuccess = false,
            responseCode = response.errorCode,
            registrationType = registrationType
        )
    }

    fun parseDeleteUserResponse(response: NetworkResponse) = when (response) {
        is ResponseSuccess -> {
            DeleteUserResponse(
                isSuccess = true,
                message = JSONObject(response.data).optString(CoreConstants.RESPONSE_ATTR_MESSAGE),
                statusCode = 200
            )
        }
        is ResponseFailure -> DeleteUserResponse(
            isSuccess = false,
            message = response.errorMessage,
            statusCode = response.errorCode
        )
    }

    fun parseAuthorityResponse(dataCenter: String, response: NetworkResponse) = when (response) {
        is ResponseSuccess -> {
            // The body must be a JSON object mapping each data-center name to an array of strings;
            // for example {"dc1":["a","b"]} with dataCenter "dc1" yields [a, b], and a name not in
            // the map yields an empty list.
            val authorityMap = Json.decodeFromString(
                MapSerializer(
                    String.serializer(), ListSerializer(String.serializer())
                ), response.data
            )
            authorityMap[dataCenter] ?: emptyList()
        }
        is ResponseFailure -> emptyList()
    }
}
