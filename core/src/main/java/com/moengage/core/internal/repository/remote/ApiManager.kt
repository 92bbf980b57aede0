/*
 * Sends the SDK's backend calls: each method takes a typed request, builds a URI, headers and
 * body, runs the request through a new RestClient and returns a NetworkResponse. Most endpoints
 * start from getBaseUriBuilder and getBaseRequestBuilder, passing the request's encryption key and
 * the shared handler map, so common interceptors are attached in one place. authorizeDevice and
 * verifyAuthorizationToken build their own interceptor chain around the AuthorityHandler taken
 * from that map. fetchAuthorities goes to a separate host and uses none of the SDK base settings.
 * The handler map is fixed at construction and is the only state shared between calls, and no
 * method here needs another to run first.
 */
package com.moengage.core.internal.repository.remote

import android.net.Uri
import com.moengage.core.LogLevel
import com.moengage.core.internal.CoreConstants
import com.moengage.core.internal.authorization.AuthorizationHandler
import com.moengage.core.internal.logger.encodeSerializableData
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.logging.LogData
import com.moengage.core.internal.model.network.AuthorityRequest
import com.moengage.core.internal.model.network.ConfigApiRequest
import com.moengage.core.internal.model.network.DeleteUserRequest
import com.moengage.core.internal.model.network.DeviceAddRequest
import com.moengage.core.internal.model.network.LogRequest
import com.moengage.core.internal.model.network.RegisterUserRequest
import com.moengage.core.internal.model.network.ReportAddRequest
import com.moengage.core.internal.model.network.registeration.UnRegisterUserRequest
import com.moengage.core.internal.rest.AuthorityHandler
import com.moengage.core.internal.rest.NetworkResponse
import com.moengage.core.internal.rest.RequestBuilder
import com.moengage.core.internal.rest.RequestType
import com.moengage.core.internal.rest.ResponseFailure
import com.moengage.core.internal.rest.ResponseSuccess
import com.moengage.core.internal.rest.RestClient
import com.moengage.core.internal.rest.SCHEME_HTTPS
import com.moengage.core.internal.rest.interceptor.AuthorityRetryInterceptor
import com.moengage.core.internal.rest.interceptor.CallServerInterceptor
import com.moengage.core.internal.rest.interceptor.GzipInterceptor
import com.moengage.core.internal.rest.interceptor.InterceptorRequestHandler
import com.moengage.core.internal.utils.getBaseRequestBuilder
import com.moengage.core.internal.utils.getBaseUriBuilder

/**
 * Each method builds and sends one HTTP request and never throws: any Throwable is caught, logged,
 * and turned into ResponseFailure(-100, ""). authorizeDevice and verifyAuthorizationToken use the
 * "AuthorityInterceptorRequestHandler" entry of interceptorRequestHandlers.
 */
internal class ApiManager(
    private val sdkInstance: SdkInstance,
    authorizationHandler: AuthorizationHandler
) {

    /**
     * Prefix for every log message written by this class.
     */
    private val tag = "Core_ApiManager"

    /**
     * Built once per ApiManager and passed whole to getBaseRequestBuilder. authorizeDevice and
     * verifyAuthorizationToken look up the second entry by its literal string key, so renaming a
     * key here makes their cast fail. AuthorityHandler receives this ApiManager while construction
     * is still running, so any property declared after this one would not yet be initialized at
     * that moment.
     */
    private val interceptorRequestHandlers: Map<String, InterceptorRequestHandler?> = mapOf(
        "AuthorizationInterceptorRequestHandler" to authorizationHandler,
        "AuthorityInterceptorRequestHandler" to AuthorityHandler(sdkInstance, this)
    )

    /**
     * Uploads a batch of tracked data. The path depends on shouldSendRequestToTestServer. The body
     * is the payload's batchData with any request-id key removed and the query params folded in,
     * and the id from reportAddRequest is sent as a header. Example: with the flag false and appId
     * "a1", the path gains "v2/sdk/report/a1"; with the flag true, it gains only
     * "integration/send_report_add_call".
     */
    internal fun reportAdd(reportAddRequest: ReportAddRequest): NetworkResponse {
        try {
            // Supplies scheme and authority from sdkInstance; the branches below only add path
            // segments.
            val uriBuilder = getBaseUriBuilder(sdkInstance)
            // The test-server path takes no appId segment; only the regular report path appends
            // the appId after the endpoint.
            if (reportAddRequest.shouldSendRequestToTestServer) {
                uriBuilder.appendEncodedPath(API_ENDPOINT_INTEGRATION_VERIFICATION_REPORT_ADD)
            } else {
                uriBuilder.appendEncodedPath(API_ENDPOINT_REPORT_ADD)
                    .appendEncodedPath(reportAddRequest.appId)
            }
            // requestBody is the batchData object taken from the payload, so the remove and put
            // below act on that object rather than on a new one.
            val requestBody = reportAddRequest.reportAddPayload.batchData
            // the request id goes in a header, not in the body
            requestBody.remove(CoreConstants.REQUEST_HEADER_REQUEST_ID)
            // Query params travel inside the body under "query_params", not in the URI.
            requestBody.put(CoreConstants.REQUEST_ATTR_QUERY_PARAMS, reportAddRequest.reportAddPayload.queryParams)
            val uri = uriBuilder.build()
            // The sixth argument comes from reportAddMeta.shouldAuthenticateRequest, so
            // authentication is decided per request here. deviceAdd and sendLog fix it to true,
            // and the other base-built calls leave it out. configureConnectionCaching receives
            // shouldCloseConnectionAfterRequest as given.
            val requestBuilder = getBaseRequestBuilder(
                uri,
                RequestType.POST,
                sdkInstance,
                reportAddRequest.networkDataEncryptionKey,
                interceptorRequestHandlers,
                reportAddRequest.reportAddMeta.shouldAuthenticateRequest
            ).addHeader(CoreConstants.REQUEST_HEADER_REQUEST_ID, reportAddRequest.requestId)
                .addBody(requestBody)
                .configureConnectionCaching(reportAddRequest.shouldCloseConnectionAfterRequest)

            // A new RestClient is created for each call. Its result is handled by the when below
            // as ResponseSuccess or ResponseFailure, and anything thrown while building or
            // executing goes to the catch instead.
            val networkResponse = RestClient(requestBuilder.build(), sdkInstance).executeRequest()
            // Both outcomes are logged with the serialized response, and the response is returned
            // unchanged either way.
            when (networkResponse) {
                is ResponseSuccess -> {
                    sdkInstance.logger.log(message = {
                        "$tag reportAdd(): "
                    }, logData = {
                        listOf(
                            LogData(
                                "ResponseSuccess",
                                encodeSerializableData(
                                    ResponseSuccess.serializer(),
                                    networkResponse
                                )
                            )
                        )
                    })
                }
                is ResponseFailure -> {
                    sdkInstance.logger.log(message = {
                        "$tag reportAdd(): "
                    }, logData = {
                        listOf(
                            LogData(
                                "ResponseFailure",
                                encodeSerializableData(
                                    ResponseFailure.serializer(),
                                    networkResponse
                                )
                            )
                        )
                    })
                }
            }
            return networkResponse
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) {
                "$tag reportAdd() : "
            }
        }
        // Reached only after an exception is caught. Callers get this fixed code with an empty
        // message instead of the Throwable.
        return ResponseFailure(-100, "")
    }

    /**
     * Posts to the config endpoint followed by appId, with the body from
     * PayloadBuilder.configApiPayload. Unlike deviceAdd, it sends no request-id header and passes
     * no authentication argument.
     */
    internal fun configApi(request: ConfigApiRequest): NetworkResponse {
        try {
            val uriBuilder = getBaseUriBuilder(sdkInstance)
                .appendEncodedPath(API_ENDPOINT_CONFIG_API)
                .appendEncodedPath(request.appId)
            val requestBody = PayloadBuilder().configApiPayload(request)
            val uri = uriBuilder.build()
            val requestBuilder = getBaseRequestBuilder(
                uri,
                RequestType.POST,
                sdkInstance,
                request.networkDataEncryptionKey,
                interceptorRequestHandlers
            ).addBody(requestBody)
            // The response is returned without being logged; only a thrown exception is logged.
            return RestClient(requestBuilder.build(), sdkInstance).executeRequest()
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) {
                "$tag configApi() : "
            }
        }
        return ResponseFailure(-100, "")
    }

    internal fun deviceAdd(request: DeviceAddRequest): NetworkResponse {
        try {
            // appId is added with appendPath, which percent-encodes it. The other methods use
            // appendEncodedPath and insert appId verbatim, so an appId containing "/" or a space
            // gives a different path here.
            val uriBuilder = getBaseUriBuilder(sdkInstance)
                .appendEncodedPath(API_ENDPOINT_DEVICE_ADD)
                .appendPath(request.appId)
            val uri = uriBuilder.build()
            // The authentication argument is fixed to true, and the request-id header is taken
            // from request.requestId.
            val requestBuilder = getBaseRequestBuilder(
                uri,
                RequestType.POST,
                sdkInstance,
                request.networkDataEncryptionKey,
                interceptorRequestHandlers,
                true
            ).addBody(PayloadBuilder().buildDeviceAddPayload(request))
                .addHeader(CoreConstants.REQUEST_HEADER_REQUEST_ID, request.requestId)
            return RestClient(requestBuilder.build(), sdkInstance).executeRequest()
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) {
                "$tag deviceAdd() : "
            }
        }
        return ResponseFailure(-100, "")
    }

    /**
     * A failed upload is logged locally and returned as the response.
     */
    internal fun sendLog(logRequest: LogRequest): NetworkResponse {
        // Appends appId after LOG_ENDPOINT. The body comes from PayloadBuilder.logRequestBody,
        // which also receives sdkInstance.
        try {
            val uriBuilder = getBaseUriBuilder(sdkInstance)
                .appendEncodedPath(LOG_ENDPOINT)
                .appendEncodedPath(logRequest.appId)
            val uri = uriBuilder.build()
            // disableRequestLogging is called only for this request; no other method here calls
            // it.
            val requestBuilder = getBaseRequestBuilder(
                uri,
                RequestType.POST,
                sdkInstance,
                logRequest.networkDataEncryptionKey,
                interceptorRequestHandlers,
                true
            ).disableRequestLogging()
            requestBuilder.addBody(PayloadBuilder().logRequestBody(sdkInstance, logRequest))
            return RestClient(requestBuilder.build(), sdkInstance).executeRequest()
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) {
                "$tag sendLog() : "
            }
        }
        return ResponseFailure(-100, "")
    }

    /**
     * Takes no request object: the app id comes from sdkInstance.initConfig and is wrapped by
     * PayloadBuilder.deviceAuthorizationEncryptedPayload.
     */
    internal fun authorizeDevice(): NetworkResponse {
        try {
            val uriBuilder = getBaseUriBuilder(sdkInstance)
            // Only the authorization path is appended, with no appId segment.
            val uri = uriBuilder.appendEncodedPath(API_ENDPOINT_DEVICE_AUTHORIZATION).build()
            // The cast throws if the entry is missing or has another type. The catch below then
            // turns that into ResponseFailure(-100, "").
            val authorityHandler =
                interceptorRequestHandlers["AuthorityInterceptorRequestHandler"] as AuthorityHandler
            // This request is built directly rather than through getBaseRequestBuilder, so no
            // encryption key and none of the map's handlers are applied. Only the three
            // interceptors added here are used, with CallServerInterceptor added last.
            val requestBuilder = RequestBuilder(uri, RequestType.POST)
                .addBody(
                    PayloadBuilder().deviceAuthorizationEncryptedPayload(
                        sdkInstance.initConfig.appId
                    )
                )
                .addHeader(CoreConstants.HEADER_MOE_PAYLOAD_AUTH_VERSION, CoreConstants.NETWORK_AUTHORIZATION_VERSION)
                .addInterceptor(GzipInterceptor())
                .addInterceptor(AuthorityRetryInterceptor(authorityHandler))
                .addInterceptor(CallServerInterceptor())
            // A ResponseFailure from RestClient is returned without being logged; only a thrown
            // exception reaches the logger.
            return RestClient(requestBuilder.build(), sdkInstance).executeRequest()
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) {
                "$tag authorizeDevice() : "
            }
        }
        return ResponseFailure(-100, "")
    }

    /**
     * Sends a token to the verify endpoint and returns the response as is, so the caller decides
     * the outcome from ResponseSuccess or ResponseFailure.
     */
    internal fun verifyAuthorizationToken(token: String): NetworkResponse {
        try {
            val uriBuilder = getBaseUriBuilder(sdkInstance)
            val uri = uriBuilder.appendEncodedPath(API_ENDPOINT_TOKEN_VERIFY).build()
            // This is the same lookup and cast as in authorizeDevice, so a missing or wrongly
            // typed entry also ends in ResponseFailure(-100, "").
            val authorityHandler =
                interceptorRequestHandlers["AuthorityInterceptorRequestHandler"] as AuthorityHandler
            // A GET request with no body; the token goes only in the Authorization header as
            // "Bearer <token>".
            val requestBuilder = RequestBuilder(uri, RequestType.GET)
                .addHeader(
                    CoreConstants.HEADER_MOE_PAYLOAD_AUTHORIZATION,
                    "${CoreConstants.AUTHORIZATION_TOKEN_TYPE} $token"
                )
                .addHeader(CoreConstants.HEADER_MOE_PAYLOAD_AUTH_VERSION, CoreConstants.NETWORK_AUTHORIZATION_VERSION)
                .addInterceptor(GzipInterceptor())
                .addInterceptor(AuthorityRetryInterceptor(authorityHandler))
                .addInterceptor(CallServerInterceptor())
            return RestClient(requestBuilder.build(), sdkInstance).executeRequest()
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) {
                "$tag deviceAdd() : "
            }
        }
        return ResponseFailure(-100, "")
    }

    /**
     * Posts to API_ENDPOINT_ENROLL plus appId. request.data goes in the JWT header,
     * request.requestId goes in the request-id header, and the body comes from
     * buildRegisterUserPayload. No authentication argument is passed.
     */
    internal fun registerUser(request: RegisterUserRequest): NetworkResponse {
        try {
            val uriBuilder = getBaseUriBuilder(sdkInstance)
            val uri = uriBuilder.appendEncodedPath(API_ENDPOINT_ENROLL)
                .appendEncodedPath(request.appId).build()
            val requestBuilder = getBaseRequestBuilder(
                uri,
                RequestType.POST,
                sdkInstance,
                request.networkDataEncryptionKey,
                interceptorRequestHandlers
            ).addHeader(CoreConstants.HEADER_JWTOKEN, request.data)
                .addHeader(CoreConstants.REQUEST_HEADER_REQUEST_ID, request.requestId)
                .addBody(PayloadBuilder().buildRegisterUserPayload(request))
            return RestClient(requestBuilder.build(), sdkInstance).executeRequest()
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) {
                "$tag registerUser() : "
            }
        }
        return ResponseFailure(-100, "")
    }

    /**
     * Built the same way as registerUser; only the endpoint and the payload builder differ. A
     * header change made in one method is not picked up by the other.
     */
    internal fun unregisterUser(request: UnRegisterUserRequest): NetworkResponse {
        try {
            val uriBuilder = getBaseUriBuilder(sdkInstance)
            val uri = uriBuilder.appendEncodedPath(API_ENDPOINT_DE_ENROLL)
                .appendEncodedPath(request.appId).build()
            val requestBuilder = getBaseRequestBuilder(
                uri,
                RequestType.POST,
                sdkInstance,
                request.networkDataEncryptionKey,
                interceptorRequestHandlers
            ).addHeader(CoreConstants.HEADER_JWTOKEN, request.data)
                .addHeader(CoreConstants.REQUEST_HEADER_REQUEST_ID, request.requestId)
                .addBody(PayloadBuilder().buildUnregisterUserPayload(request))
            return RestClient(requestBuilder.build(), sdkInstance).executeRequest()
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) {
                "$tag unregisterUser() : "
            }
        }
        return ResponseFailure(-100, "")
    }

    /**
     * The request-id header comes from request.payload.requestId, not from a top-level requestId
     * as in the other methods.
     */
    internal fun deleteUser(request: DeleteUserRequest): NetworkResponse {
        try {
            val uriBuilder = getBaseUriBuilder(sdkInstance)
            // Unlike the other user endpoints, the URI has no appId segment.
            val uri = uriBuilder.appendEncodedPath(API_ENDPOINT_DELETE_USER).build()
            val requestBuilder = getBaseRequestBuilder(
                uri,
                RequestType.POST,
                sdkInstance,
                request.networkDataEncryptionKey,
                interceptorRequestHandlers
            ).addHeader(CoreConstants.REQUEST_HEADER_REQUEST_ID, request.payload.requestId)
                .addBody(PayloadBuilder().buildDeleteUserPayload(request))
            return RestClient(requestBuilder.build(), sdkInstance).executeRequest()
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) {
                "$tag deleteUser() : "
            }
        }
        return ResponseFailure(-100, "")
    }

    /**
     * Posts an AuthorityRequest to a fixed host, with the body from buildFetchAuthorityPayload.
     * Here sdkInstance is used only by RestClient and by the error log.
     */
    internal fun fetchAuthorities(authorityRequest: AuthorityRequest): NetworkResponse {
        try {
            // Uses its own https URI on AUTHORITY_FETCH_BASE_URL instead of getBaseUriBuilder. Its
            // only interceptor is CallServerInterceptor: no gzip, encryption or authority retry.
            val uriBuilder = Uri.Builder()
                .scheme(SCHEME_HTTPS)
                .encodedAuthority(AUTHORITY_FETCH_BASE_URL)
            // The resulting path is "/v1/authority" under AUTHORITY_FETCH_BASE_URL, using the
            // https scheme.
            val uri = uriBuilder.appendEncodedPath(API_ENDPOINT_FETCH_AUTHORITY).build()
            val requestBuilder = RequestBuilder(uri, RequestType.POST)
                .addBody(PayloadBuilder().buildFetchAuthorityPayload(authorityRequest))
                .addInterceptor(CallServerInterceptor())
            // Like the other methods, a thrown exception becomes ResponseFailure(-100, "") after
            // being logged.
            return RestClient(requestBuilder.build(), sdkInstance).executeRequest()
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) {
                "$tag fetchAuthorities(): "
            }
        }
        return ResponseFailure(-100, "")
    }
}

/**
 * Endpoint paths are relative and are appended with appendEncodedPath, so they are inserted
 * exactly as written.
 */
private val API_ENDPOINT_CONFIG_API = "v3/sdkconfig/android/"
private val REQUEST_ATTR_PLATFORM = "platform"
private val LOG_ENDPOINT = "v1/sdk_logging/android"
/**
 * Regular report path; reportAdd appends appId after it.
 */
private val API_ENDPOINT_REPORT_ADD = "v2/sdk/report"
/**
 * Used instead when shouldSendRequestToTestServer is true, with no appId after it.
 */
private val API_ENDPOINT_INTEGRATION_VERIFICATION_REPORT_ADD = "integration/send_report_add_call"
/**
 * deviceAdd appends the encoded appId after this path.
 */
private val API_ENDPOINT_DEVICE_ADD = "v2/sdk/device"
/**
 * Used by authorizeDevice. It shares the gatekeepersdk/v1 prefix with the verify path, and both go
 * through interceptor chains built in this class rather than through getBaseRequestBuilder.
 */
private val API_ENDPOINT_DEVICE_AUTHORIZATION = "gatekeepersdk/v1/authenticate"
private val API_ENDPOINT_TOKEN_VERIFY = "gatekeepersdk/v1/verify"
/**
 * registerUser appends appId after this path; unregisterUser does the same with the next one.
 */
private val API_ENDPOINT_ENROLL = "v2/device/enrol"
private val API_ENDPOINT_DE_ENROLL = "v2/device/derol"
/**
 * Used by deleteUser, which appends no appId.
 */
private val API_ENDPOINT_DELETE_USER = "v1/sdk/customer/delete"
/**
 * A bare host with no scheme or path, because fetchAuthorities sets it through encodedAuthority
 * and adds the https scheme itself. A value containing a scheme or a slash would end up inside the
 * authority part of the URI.
 */
private val AUTHORITY_FETCH_BASE_URL = "authority-api.example"
private val API_ENDPOINT_FETCH_AUTHORITY = "v1/authority"
