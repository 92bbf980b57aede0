/*
 * Encrypts the outgoing request body and adds headers naming the algorithm and key version before
 * passing the request down the chain. The body is turned into a string and encrypted with
 * AES-256-GCM under the request's networkDataEncryptionKey. It is then replaced by a JSON object
 * whose only field, ENCODED_BODY_KEY, holds the cipher text. Exceptions from encryption or from
 * later stages become ResponseFailure results.
 */
package com.moengage.core.internal.rest.interceptor

import android.util.Base64
import com.moengage.core.internal.CoreConstants
import com.moengage.core.internal.exception.CryptographyFailedException
import com.moengage.core.internal.exception.SecurityModuleMissingException
import com.moengage.core.internal.model.cryptography.CryptographyAlgorithm
import com.moengage.core.internal.model.cryptography.CryptographyState
import com.moengage.core.internal.rest.ENCODED_BODY_KEY
import com.moengage.core.internal.rest.InterceptorRequest
import com.moengage.core.internal.rest.InterceptorResponse
import com.moengage.core.internal.rest.REST_CLIENT_BASE_TAG
import com.moengage.core.internal.rest.RequestBuilder
import com.moengage.core.internal.rest.ResponseFailure
import com.moengage.core.internal.security.SecurityManager
import org.json.JSONObject

internal const val ENCODED_JSON_OBJECT_ENCRYPTION_KEY = "key"

internal const val ENCODED_JSON_OBJECT_ENCRYPTION_KEY_VERSION = "version"

/**
 * Interceptor is to encrypt the necessary outgoing network request periods according to the type of
 * Network Request
 */
internal class EncryptionInterceptor : Interceptor {

    private val tag = "Core_${REST_CLIENT_BASE_TAG}EncryptionInterceptor"

    @Suppress("TooGenericExceptionCaught")
    override fun intercept(chain: Chain): InterceptorResponse {
        try {
            chain.debugLog(tag, "intercept(): Will try to encrypt request ")
            val interceptorRequest = chain.interceptorRequest()
            val requestBody = interceptorRequest.request.requestBody
            chain.debugLog(tag, "intercept() : Request Body: $requestBody")

            val networkDataEncryptionKey = chain.interceptorRequest().request.networkDataEncryptionKey
            // Body and header changes are made on a RequestBuilder created from the current
            // request, and the built result is what proceeds.
            val requestBuilder = RequestBuilder(interceptorRequest.request)

            // A request with no body keeps its null body but still gets the encryption headers
            // below.
            requestBody?.let {
                requestBuilder.addBody(
                    JSONObject().put(
                        ENCODED_BODY_KEY,
                        getEncryptedRequest(
                            networkDataEncryptionKey.decodedEncryptionKey,
                            requestBody
                        )
                    )
                )
            }

            // These headers carry the algorithm and the key version, matching the key used for the
            // body above.
            requestBuilder.addHeader(CoreConstants.HEADER_MOE_PAYLOAD_ENC_ALGO, CoreConstants.NETWORK_API_ENCRYPTION_ALGO)
                .addHeader(CoreConstants.HEADER_MOE_PAYLOAD_ENC_KEY_VERSION, networkDataEncryptionKey.keyVersion)

            // The rebuilt request replaces the original for every later interceptor.
            return chain.proceed(InterceptorRequest(requestBuilder.build()))
        } catch (e: Throwable) {
            chain.errorLog(tag, "intercept(): ", e)
            // SecurityModuleMissingException maps to ENCRYPTION_MODULE_MISSING and
            // CryptographyFailedException maps to ENCRYPTION_FAIL, and both return without
            // proceeding. Anything else falls back to the chain's default failure.
            return when (e) {
                is SecurityModuleMissingException -> InterceptorResponse(
                    response = ResponseFailure(CoreConstants.ENCRYPTION_MODULE_MISSING, CoreConstants.ENCRYPTION_FAIL_MESSAGE)
                )
                is CryptographyFailedException -> InterceptorResponse(
                    response = ResponseFailure(CoreConstants.ENCRYPTION_FAIL, CoreConstants.ENCRYPTION_FAIL_MESSAGE)
                )
                else -> chain.proceedWithDefaultFailureResponse()
            }
        }
    }

    @Throws(SecurityModuleMissingException::class, CryptographyFailedException::class)
    private fun getEncryptedRequest(encryptionKey: String, requestBody: JSONObject): String {
        // The Base64 key text is decoded to bytes, and the JSON body is encrypted in its string
        // form.
        val cryptographyResponse = SecurityManager.encrypt(
            CryptographyAlgorithm.AES_256_GCM,
            Base64.decode(encryptionKey, Base64.DEFAULT),
            requestBody.toString()
        )
        // Either a FAILURE state or missing text stops the request with
        // CryptographyFailedException.
        if (cryptographyResponse.state == CryptographyState.FAILURE) {
            throw CryptographyFailedException("Cryptography failed")
        }
        return if (cryptographyResponse.text != null) {
            cryptographyResponse.text
        } else {
            throw CryptographyFailedException("Encryption failed")
        }
    }
}
