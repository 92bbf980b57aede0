/*
 * Performs the actual HTTP call for a request with HttpURLConnection and turns the outcome into a
 * network response that is passed on through the chain. intercept opens the connection and applies
 * headers, method and timeouts. It then writes the optional JSON body, gzip-compressed when the
 * request's Content-Encoding header is gzip, and reads status and body through getResponse,
 * unzipping a gzip answer. Failures become responses, not exceptions: connection resets and failed
 * connects map to code -1200, and anything else maps to the chain's default failure. Three time
 * fields on the instance record the connect, disconnect and stream-read moments for the debug
 * logs.
 */
package com.moengage.core.internal.rest.interceptor

import com.moengage.core.internal.CoreConstants
import com.moengage.core.internal.exception.CryptographyFailedException
import com.moengage.core.internal.rest.CONNECTION_CACHE_VALUE_CLOSED
import com.moengage.core.internal.rest.DEFAULT_CONTENT_TYPE
import com.moengage.core.internal.rest.GZIP_ENCODING
import com.moengage.core.internal.rest.HEADER_CONNECTION
import com.moengage.core.internal.rest.HEADER_CONTENT_ENCODING
import com.moengage.core.internal.rest.InterceptorRequest
import com.moengage.core.internal.rest.InterceptorResponse
import com.moengage.core.internal.rest.NetworkResponse
import com.moengage.core.internal.rest.REST_CLIENT_BASE_TAG
import com.moengage.core.internal.rest.Request
import com.moengage.core.internal.rest.ResponseFailure
import com.moengage.core.internal.rest.ResponseSuccess
import com.moengage.core.internal.rest.SCHEME_HTTPS
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.internal.utils.currentMillis
import com.moengage.core.internal.utils.formattedString

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.URL
import java.nio.charset.Charset
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import javax.net.ssl.HttpsURLConnection

import org.json.JSONObject

private const val ENCODING_CHARSET_UTF8: String = "UTF-8"

private const val HEADER_ACCEPT_CHARSET = "Accept-Charset"

private const val HEADER_CONTENT_TYPE = "Content-type"

/**
 * Exact message of a SocketException that intercept reports as a blocked authority.
 */
private const val BLOCKED_AUTHORITY_MESSAGE = "Connection reset"

/**
 * Prefix of a ConnectException message that is reported the same way.
 */
private const val CONNECT_EXCEPTION_BLOCKED_AUTHORITY_MESSAGE = "Failed to connect"

internal class CallServerInterceptor : Interceptor {

    private val tag = "Core_${REST_CLIENT_BASE_TAG}CallServerInterceptor"

    /**
     * The timing fields start at -1, belong to the instance rather than to one call, and each call
     * overwrites them.
     */
    private var connectStartTime: Long = -1L

    private var connectEndTime: Long = -1L

    private var streamReadCompletionTime: Long = -1L

    override fun intercept(chain: Chain): InterceptorResponse {
        chain.debugLog(tag, "intercept(): Will try server call ")
        var urlConnection: HttpURLConnection? = null
        return try {
            val request: Request = chain.interceptorRequest().request
            // Url
            val url = request.uri.toString()
            val requestUrl = URL(url)
            chain.debugLog(tag, "intercept(): Request url: $url")
            // Attempting To create a connection
            connectStartTime = currentMillis()
            chain.debugLog(tag, "intercept(): Connection opened: $connectStartTime")
            // Only the https scheme is cast to HttpsURLConnection; any other scheme is opened as a
            // plain HttpURLConnection.
            if (SCHEME_HTTPS == request.uri.scheme) {
                urlConnection =
                    requestUrl.openConnection() as HttpsURLConnection
            } else {
                urlConnection =
                    requestUrl.openConnection() as HttpURLConnection
            }
            // Headers, the close header, the method and the timeouts all go on before the body.
            // Fetching the output stream connects, and request properties can no longer be changed
            // after that.
            addHeaders(chain, urlConnection, request.headers)
            // The close header is set only when the SDK config turns connection caching off and
            // the request itself asks to close.
            if (chain.sdkInstance.initConfig.networkRequestConfig.shouldCacheConnection.not()
                && request.shouldCloseConnectionAfterRequest) {
                // close the connection
                chain.debugLog(tag, "setting connection close header")
                urlConnection.setRequestProperty(HEADER_CONNECTION, CONNECTION_CACHE_VALUE_CLOSED)
            }
            urlConnection.setRequestProperty(HEADER_CONTENT_TYPE, request.contentType)
            urlConnection.requestMethod = request.requestType.toString()
            // Add time outs
            addConnectionTimeOut(urlConnection, request.timeOut)
            // Gzip of the body follows the request's own Content-Encoding header, which addHeaders
            // has already sent.
            val isGzipEnabled = request.headers[HEADER_CONTENT_ENCODING] == GZIP_ENCODING
            val body: JSONObject? = request.requestBody
            // A null or empty JSON object sends no body, so the output stream is never fetched.
            if (body != null && body.length() > 0) {
                addBody(chain, urlConnection, body, isGzipEnabled)
            }
            // Retrieving the content
            val responseFromServer = getResponse(chain, urlConnection)
            // The server's answer travels with the same request to the next step of the chain, and
            // that step's result is returned.
            return chain.proceed(InterceptorRequest(request, responseFromServer))
        } catch (exception: Throwable) {
            chain.errorLog(tag, "intercept(): ", exception)
            // This catches any Throwable, including one from chain.proceed above. Only these two
            // message patterns produce -1200, which AuthorityRetryInterceptor reads as a blocked
            // authority. A reset with another message, or a timeout, falls back to the default
            // failure.
            if ((exception is SocketException && exception.message == BLOCKED_AUTHORITY_MESSAGE)
                || (exception is ConnectException && exception.message?.startsWith(CONNECT_EXCEPTION_BLOCKED_AUTHORITY_MESSAGE) == true)) {
                InterceptorResponse(ResponseFailure(-1200, exception.message ?: ""))
            } else {
                chain.proceedWithDefaultFailureResponse()
            }
        } finally {
            // urlConnection stays null if URL parsing or opening failed, so disconnect runs only
            // for an opened connection.
            if (urlConnection != null) {
                urlConnection.disconnect()
            }
            connectEndTime = currentMillis()
            chain.debugLog(tag, "intercept(): Connection disconnected: $connectEndTime milliseconds")
            chain.debugLog(tag, "intercept(): Connect to disconnect time: ${(connectEndTime - connectStartTime)} milliseconds")
            chain.debugLog(
                tag,
                "intercept(): Connection Stream read to disconnected time: ${
                    ((connectEndTime
                        - streamReadCompletionTime))
                } milliseconds"
            )
        }
    }

    /**
     * Sets the connect and read time outs in seconds.
     */
    private fun addConnectionTimeOut(
        urlConnection: HttpURLConnection,
        timeOut: Int
    ) {
        // timeOut is in seconds; a value of 10 gives 10000 ms for both the connect timeout and the
        // read timeout.
        urlConnection.connectTimeout = timeOut * 1000
        urlConnection.readTimeout = timeOut * 1000
    }

    /**
     * Add Headers to URL Connection
     */
    private fun addHeaders(
        chain: Chain,
        urlConnection: HttpURLConnection,
        headers: Map<String, String>
    ) {
        for ((key, value) in headers) {
            // the authorization token is kept out of the logs
            val loggedValue = if (key == CoreConstants.HEADER_MOE_PAYLOAD_AUTHORIZATION) "****" else value
            chain.debugLog(tag, "addHeaders() $key : $loggedValue")
            // addRequestProperty adds to any value already set for the key rather than replacing
            // it.
            urlConnection.addRequestProperty(key, value)
        }
    }

    /**
     * Adds the [JSONObject] body to the output stream.
     */
    @Throws(IOException::class)
    private fun addBody(
        chain: Chain,
        urlConnection: HttpURLConnection,
        requestBody: JSONObject?,
        isGzipEnabled: Boolean
    ) {
        // doOutput must be true before the output stream can be fetched.
        urlConnection.doOutput = true
        urlConnection.setRequestProperty(HEADER_ACCEPT_CHARSET, ENCODING_CHARSET_UTF8)
        // This replaces the request's own content type set in intercept, so any call with a body
        // goes out as application/json.
        urlConnection.setRequestProperty(HEADER_CONTENT_TYPE, DEFAULT_CONTENT_TYPE)
        val outputstream = urlConnection.outputStream
        if (requestBody != null) {
            chain.debugLog(tag, "addBody(): Request Body: \n ${requestBody.formattedString()}")
            // The JSON text is encoded as UTF-8 to match the Accept-Charset header; with gzip on,
            // the compressed bytes are written instead.
            val outputBytes = requestBody.toString().toByteArray(Charset.forName(ENCODING_CHARSET_UTF8))
            outputstream.write(
                if (isGzipEnabled) {
                    chain.debugLog(tag, "addBody(): Request Body: Encoding Request Body With Gzip")
                    compressToGzip(outputBytes)
                } else {
                    outputBytes
                }
            )
        }
        // Closing the stream completes the body write before getResponse reads the response code.
        outputstream.close()
    }

    /**
     * Retrieves the response from server.
     */
    @Throws(Exception::class, CryptographyFailedException::class)
    private fun getResponse(
        chain: Chain,
        urlConnection: HttpURLConnection
    ): NetworkResponse {
        val resCode = urlConnection.responseCode
        val response: String
        val success: Boolean
        // Only 200 and 207 count as success and read the normal input stream. Every other code
        // reads the error stream and becomes a ResponseFailure holding that code.
        if (resCode == HttpURLConnection.HTTP_OK || resCode == 207) {
            success = true
            response = convertStreamToString(
                getInputStream(
                    urlConnection.inputStream,
                    urlConnection,
                    chain
                )
            )
            chain.debugLog(tag, "getResponse(): Code: $resCode body: \n ${CoreUtils.formatJsonStringForLogging(response)}")
        } else {
            success = false
            // errorStream is null when the answer has no body (a 204, an empty 401): the failure
            // then carries the code with an empty body.
            response = urlConnection.errorStream?.let {
                convertStreamToString(
                    getInputStream(
                        it,
                        urlConnection,
                        chain
                    )
                )
            } ?: ""
            chain.errorLog(tag, "getResponse(): Code: $resCode body: \n ${CoreUtils.formatJsonStringForLogging(response)}")
        }
        // This is taken after either body is read, for the stream-read-to-disconnect figure in
        // intercept.
        streamReadCompletionTime = currentMillis()
        chain.debugLog(
            tag,
            "getResponse(): Connection Response stream read complete: ${currentMillis()})}"
        )
        return if (success) {
            ResponseSuccess(response)
        } else {
            ResponseFailure(resCode, response)
        }
    }

    @Throws(IOException::class)
    private fun convertStreamToString(stringStream: InputStream): String {

        // The stream is read line by line and the lines are joined without separators, so line
        // breaks are dropped: a body whose two lines are { and } comes back as {}.
        val reader = BufferedReader(InputStreamReader(stringStream))

        val stringBuilder = StringBuilder()

        // use closes the underlying stream once reading stops, normally or by exception;
        // return@use leaves only the block, at end of stream.
        stringStream.use {
            while (true) {
                val line = reader.readLine() ?: return@use
                stringBuilder.append(line)
            }
        }
        return stringBuilder.toString()
    }

    private fun getInputStream(
        inputStream: InputStream,
        urlConnection: HttpURLConnection,
        chain: Chain
    ): InputStream {
        // Decoding follows the response's Content-Encoding header, case-insensitively. A missing
        // header gives null, which compares unequal, so the stream is returned as is.
        return if (urlConnection.contentEncoding.equals(GZIP_ENCODING, ignoreCase = true)) {
            chain.debugLog(tag, "getInputStream(): Decoding Request Body With Gzip")
            GZIPInputStream(inputStream)
        } else {
            inputStream
        }
    }

    @Throws(IOException::class)
    private fun compressToGzip(input: ByteArray): ByteArray {
        var gzipOS: GZIPOutputStream? = null
        try {
            val byteArrayOS = ByteArrayOutputStream()
            gzipOS = GZIPOutputStream(byteArrayOS)
            gzipOS.write(input)
            gzipOS.flush()
            gzipOS.close()
            // Clearing the reference after a successful close stops the finally block from closing
            // the stream a second time; on failure, finally closes it and ignores any error from
            // that close.
            gzipOS = null
            return byteArrayOS.toByteArray()
        } catch (throwable: Throwable) {
            // Any failure, checked or not, is rethrown as an IOException, which addBody declares.
            throw IOException(throwable)
        } finally {
            try {
                gzipOS?.close()
            } catch (ignore: Throwable) {
            }
        }
    }
}
