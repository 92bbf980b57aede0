/*
 * Collects the settings of an HTTP request through chained setters, each changing this builder and
 * returning it, then validates them and creates a Request in build. The secondary constructor
 * copies an existing Request so a caller can change some settings and build again. Headers and
 * interceptors go into new mutable collections, so edits here don't reach the source request's
 * collections. The body and the encryption key are assigned by reference.
 */
package com.moengage.core.internal.rest

import android.net.Uri
import com.moengage.core.MoEAppStateHelper
import com.moengage.core.internal.model.NetworkDataEncryptionKey
import com.moengage.core.internal.rest.exceptions.InvalidRequestException
import com.moengage.core.internal.rest.interceptor.Interceptor
import java.security.InvalidKeyException
import org.json.JSONObject

/**
 * Builder class to create a [Request], optionally starting from an existing [Request].
 */
internal class RequestBuilder(private val uri: Uri, private val requestType: RequestType) {

    private var headers: MutableMap<String, String> = mutableMapOf()

    private var jsonBody: JSONObject? = null

    private var contentType: String = DEFAULT_CONTENT_TYPE

    private var connectionTimeout: Int = 10

    private var shouldLogRequest: Boolean = true

    private var interceptors: MutableList<Interceptor> = mutableListOf()

    private var networkDataEncryptionKey: NetworkDataEncryptionKey =
        NetworkDataEncryptionKey.defaultConfig()

    private var shouldCloseConnectionAfterRequest: Boolean = false

    /**
     * Read once, when the builder is created, so the built request reflects whether the app was in
     * the foreground at construction, not at build time.
     */
    private var shouldAuthenticateRequest: Boolean = MoEAppStateHelper.isAppForeground()

    /**
     * The source request's authentication flag is not copied: it comes from the foreground check
     * above unless setAuthenticationState is called.
     */
    constructor(request: Request) : this(request.uri, request.requestType) {
        this.headers = request.headers.toMutableMap()
        this.jsonBody = request.requestBody
        this.contentType = request.contentType
        this.connectionTimeout = request.timeOut
        this.shouldLogRequest = request.shouldLogRequest
        this.interceptors = request.interceptors.toMutableList()
        this.networkDataEncryptionKey = request.networkDataEncryptionKey
        this.shouldCloseConnectionAfterRequest = request.shouldCloseConnectionAfterRequest
    }


    /**
     * Adds Header with [headerKey] and [headerValue] to the Request
     */
    fun addHeader(headerKey: String, headerValue: String): RequestBuilder {
        // Setting an existing key again replaces its earlier value.
        this.headers[headerKey] = headerValue
        return this
    }

    /**
     * Adds Headers with [headersMap] to the Request
     */
    fun addHeaders(headersMap: Map<String, String>): RequestBuilder {
        // Keys already present are overwritten by the values in headersMap.
        this.headers.putAll(headersMap)
        return this
    }

    /**
     * adds given JSON [jsonBody] to the request for Request Body
     */
    fun addBody(jsonBody: JSONObject?): RequestBuilder {
        this.jsonBody = jsonBody
        return this
    }

    /**
     * sets Content-Type Header with the given [contentType]
     */
    fun setContentType(contentType: String): RequestBuilder {
        this.contentType = contentType
        return this
    }

    /**
     * sets connection timeout with the given [connectionTimeOut]
     */
    fun setConnectionTimeOut(connectionTimeOut: Int): RequestBuilder {
        this.connectionTimeout = connectionTimeOut
        return this
    }

    /**
     * Disables logging for the current request.
     */
    fun disableRequestLogging(): RequestBuilder {
        this.shouldLogRequest = false
        return this
    }

    fun addInterceptor(interceptor: Interceptor): RequestBuilder {
        this.interceptors.add(interceptor)
        return this
    }

    /**
     * Appends the given interceptors after any already added, keeping their list order.
     */
    fun addInterceptor(interceptors: List<Interceptor>): RequestBuilder {
        this.interceptors.addAll(interceptors)
        return this
    }

    /**
     * Stores the key whatever its state; whether encryption applies is decided by its
     * isEncryptionEnabled flag, which build checks.
     */
    fun enabledEncryptionIfRequired(networkDataEncryptionKey: NetworkDataEncryptionKey): RequestBuilder {
        this.networkDataEncryptionKey = networkDataEncryptionKey
        return this
    }

    fun configureConnectionCaching(shouldCloseConnectionAfterRequest: Boolean): RequestBuilder {
        this.shouldCloseConnectionAfterRequest = shouldCloseConnectionAfterRequest
        return this
    }

    fun setAuthenticationState(shouldAuthenticateRequest: Boolean): RequestBuilder {
        this.shouldAuthenticateRequest = shouldAuthenticateRequest
        return this
    }

    /**
     * Build the request with parameters provided
     */
    @Throws(InvalidRequestException::class, InvalidKeyException::class)
    fun build(): Request {
        // Only the first matching case throws. For example, a GET with a body fails on the body
        // check even if the encryption key is also invalid.
        when {
            requestType == RequestType.GET && jsonBody != null ->
                throw InvalidRequestException("GET request cannot have a body.")
            // Only an enabled key is checked; a disabled key passes even when its key or version
            // is empty.
            networkDataEncryptionKey.isEncryptionEnabled
                    && (networkDataEncryptionKey.decodedEncryptionKey.isEmpty()
                    || networkDataEncryptionKey.keyVersion.isEmpty())
            -> {
                throw InvalidKeyException("Encryption key & version cannot be null.")
            }
        }

        // Arguments are passed by position, so their order must match the Request constructor's
        // parameter order.
        return Request(
            requestType,
            headers,
            jsonBody,
            contentType,
            uri,
            connectionTimeout,
            shouldLogRequest,
            interceptors,
            networkDataEncryptionKey,
            shouldCloseConnectionAfterRequest,
            shouldAuthenticateRequest
        )
    }
}
