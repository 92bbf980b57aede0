/*
 * Decrypts the response that an earlier stage of the interceptor chain has already attached to the
 * request, then passes it on. A body is decrypted only when it parses as JSON and has the
 * ENCODED_BODY_KEY field, while blank, "null" or non-JSON bodies go on unchanged. The key comes
 * from the request's networkDataEncryptionKey. Any failure, including one thrown further down the
 * chain, becomes a ResponseFailure.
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
import com.moengage.core.internal.rest.ResponseFailure
import com.moengage.core.internal.rest.ResponseSuccess
import com.moengage.core.internal.security.SecurityManager
import org.json.JSONException
import org.json.JSONObject

/**
 * Interceptor is to decrypt the necessary incoming network request's response periods
 * according to the type of Network Request
 */
internal class DecryptionInterceptor : Interceptor {

    private val tag = "Core_${REST_CLIENT_BASE_TAG}DecryptionInterceptor"

    @Suppress("TooGenericExceptionCaught")
    override fun intercept(chain: Chain): InterceptorResponse {
        try {
            chain.debugLog(tag, "intercept(): Will try to decrypt request ")
            // Without a response there is nothing to decrypt, so the chain stops here with error
            // -99 and later interceptors never run.
            val response = chain.interceptorRequest().response ?: return InterceptorResponse(
                ResponseFailure(errorCode = -99, errorMessage = "Response Can't be null for Decryption Interceptor")
            )
            chain.debugLog(tag, "intercept(): Response fetched from previous interceptor ")
            val request = chain.interceptorRequest().request
            // The failure's errorMessage is treated as the body, so error responses are decrypted
            // the same way as successful ones.
            val responseData = when (response) {
                is ResponseSuccess -> response.data
                is ResponseFailure -> response.errorMessage
            }

            if (responseData.isBlank() || responseData.equals("null", ignoreCase = true)) {
                chain.debugLog(tag, "intercept(): Decrypting not required for this Response")
                return chain.proceed(InterceptorRequest(request, response))
            }

            val responseJSON: JSONObject = try {
                JSONObject(responseData)
            } catch (jsonException: JSONException) {
                return chain.proceed(InterceptorRequest(request, response))
            }

            // An optString call with a null fallback gives null when the field is absent, so plain
            // JSON responses pass through untouched.
            val encryptedData = responseJSON.optString(ENCODED_BODY_KEY, null)
                ?: return chain.proceed(InterceptorRequest(request, response))

            val encryptionKey = request.networkDataEncryptionKey.decodedEncryptionKey
            val decryptedResponse = getDecryptedResponse(encryptionKey, encryptedData)
            chain.debugLog(tag, "decrypted response body : $decryptedResponse")
            // The decrypted text replaces the whole body and the kind of result is kept. For
            // example, a failure with code 401 and body {ENCODED_BODY_KEY: cipher} becomes a
            // failure with code 401 and the plain text.
            val networkResponse = when (response) {
                is ResponseSuccess -> ResponseSuccess(decryptedResponse)
                is ResponseFailure -> ResponseFailure(response.errorCode, decryptedResponse)
            }
            return chain.proceed(InterceptorRequest(request, networkResponse))
        } catch (e: Throwable) {
            chain.errorLog(tag, "intercept(): ", e)
            // Because proceed runs inside the try, exceptions from later interceptors also end up
            // here. Only the two cryptography exceptions get their own codes, and every other
            // exception gets the chain's default failure.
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
    private fun getDecryptedResponse(encryptionKey: String, responseBody: String): String {
        // The stored key is Base64 text and is decoded to raw bytes before being used with
        // AES-256-GCM.
        val result = SecurityManager.decrypt(
            CryptographyAlgorithm.AES_256_GCM,
            Base64.decode(encryptionKey, Base64.DEFAULT),
            responseBody
        )
        // A FAILURE state and a null text both end in CryptographyFailedException, which intercept
        // maps to ENCRYPTION_FAIL.
        if (result.state == CryptographyState.FAILURE) {
            throw CryptographyFailedException("Cryptography failed")
        }
        return if (result.text != null) {
            result.text
        } else {
            throw CryptographyFailedException("Decryption failed")
        }
    }
}
