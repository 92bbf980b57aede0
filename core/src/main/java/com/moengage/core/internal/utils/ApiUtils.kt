package com.moengage.core.internal.utils

import android.net.Uri
import com.moengage.core.LogLevel
import com.moengage.core.MoEAppStateHelper
import com.moengage.core.internal.CoreConstants
import com.moengage.core.internal.authorization.AuthorizationHandler
import com.moengage.core.internal.getAuthority
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.NetworkDataEncryptionKey
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.rest.AuthorityHandler
import com.moengage.core.internal.rest.RequestBuilder
import com.moengage.core.internal.rest.RequestType
import com.moengage.core.internal.rest.SCHEME_HTTPS
import com.moengage.core.internal.rest.interceptor.AuthorityRetryInterceptor
import com.moengage.core.internal.rest.interceptor.AuthorizationInterceptor
import com.moengage.core.internal.rest.interceptor.AuthorizationRetryInterceptor
import com.moengage.core.internal.rest.interceptor.CallServerInterceptor
import com.moengage.core.internal.rest.interceptor.DecryptionInterceptor
import com.moengage.core.internal.rest.interceptor.EncryptionInterceptor
import com.moengage.core.internal.rest.interceptor.GzipInterceptor
import com.moengage.core.internal.rest.interceptor.InterceptorRequestHandler
import java.util.Locale
import org.json.JSONArray

private const val TAG = "Core_ApiUtils"

/**
 *  Utility method to convert JSONArray to Set of Strings.
 *
 *  @param jsonArray: The source JSONArray containing the string items
 *  @param shouldConvertToUpperCase: If this value is true, all strings will be converted to uppercase
 *
 *  @return Set of Strings corresponding to the items in the received JSONArray. The underlying implementation
 *          guarantees to provide an unmodifiable Set, and if there is an exception while converting the JSONArray
 *          one to one, it'll simply return an empty set.
 */
fun jsonArrayToStringSet(
    jsonArray: JSONArray?,
    shouldConvertToUpperCase: Boolean = false
): Set<String> {
    return try {
        buildSet {
            if (jsonArray != null) {
                for (i in 0 until jsonArray.length()) {
                    var item = jsonArray.getString(i)
                    if (shouldConvertToUpperCase) {
                        // Locale.ROOT keeps the result independent of the device language, so the
                        // same input always gives the same uppercase string.
                        item = item.uppercase(Locale.ROOT)
                    }
                    // Blank items are skipped and repeated items collapse into one, so the set can
                    // be smaller than the array.
                    if (item.isNotBlank()) {
                        add(item)
                    }
                }
            }
        }
    } catch (t: Throwable) {
        // Any failure discards the items collected so far and returns an empty set instead of a
        // partial one.
        Logger.print(LogLevel.ERROR, t) { "$TAG jsonArrayToStringSet() : " }
        emptySet()
    }
}

/**
 * Converts a list to its equivalent JSONArray.
 *
 * @return the equivalent [JSONArray] of the given list.
 */
fun <T> listToJsonArray(list: List<T>): JSONArray {
    val jsonArray = JSONArray()
    list.forEach { jsonArray.put(it) }

    return jsonArray
}

/**
 * Converts a set to its equivalent JSONArray.
 *
 * @return the equivalent [JSONArray] of the given set.
 */
fun <T> setToJsonArray(set: Set<T>): JSONArray {
    val jsonArray = JSONArray()
    set.forEach { jsonArray.put(it) }

    return jsonArray
}

/**
 * Returns a https [Uri.Builder] for the instance's host: the custom base domain when one is
 * configured, else the data center's host. Callers append the endpoint path.
 */
internal fun getBaseUriBuilder(sdkInstance: SdkInstance): Uri.Builder {
    val authority = sdkInstance.initConfig.networkRequestConfig.domainConfig.customBaseDomain.ifBlank {
        getAuthority(sdkInstance.initConfig.dataCenter, sdkInstance.instanceMeta.isTestEnvironment)
    }
    return Uri.Builder().scheme(SCHEME_HTTPS).encodedAuthority(authority)
}

/**
 * Returns a [RequestBuilder] with the app key header and the interceptor chain for SDK API calls:
 * authorization (when JWT is enabled), gzip, encryption (when the key is enabled), authority
 * retry, the server call and decryption.
 */
internal fun getBaseRequestBuilder(
    uri: Uri,
    requestType: RequestType,
    sdkInstance: SdkInstance,
    networkDataEncryptionKey: NetworkDataEncryptionKey,
    interceptorRequestHandlers: Map<String, InterceptorRequestHandler?>,
    shouldAuthenticateRequest: Boolean = MoEAppStateHelper.isAppForeground()
): RequestBuilder {
    val builder = RequestBuilder(uri, requestType)
        .addHeader(CoreConstants.REQUEST_HEADER_APP_KEY, sdkInstance.initConfig.appId)
        .enabledEncryptionIfRequired(networkDataEncryptionKey)
        .setAuthenticationState(shouldAuthenticateRequest)
    val authorizationHandler =
        interceptorRequestHandlers["AuthorizationInterceptorRequestHandler"] as? AuthorizationHandler
    if (authorizationHandler != null
        && sdkInstance.initConfig.networkRequestConfig.networkAuthorizationConfig.isJwtEnabled
    ) {
        builder.addInterceptor(AuthorizationInterceptor(authorizationHandler))
            .addInterceptor(AuthorizationRetryInterceptor(authorizationHandler))
    }
    builder.addInterceptor(GzipInterceptor())
    if (networkDataEncryptionKey.isEncryptionEnabled) builder.addInterceptor(EncryptionInterceptor())
    (interceptorRequestHandlers["AuthorityInterceptorRequestHandler"] as? AuthorityHandler)?.let {
        builder.addInterceptor(AuthorityRetryInterceptor(it))
    }
    builder.addInterceptor(CallServerInterceptor())
    if (networkDataEncryptionKey.isEncryptionEnabled) builder.addInterceptor(DecryptionInterceptor())
    return builder
}

/**
 * Returns a copy of this [Uri] with its authority replaced by [authority].
 */
internal fun Uri.switchAuthorityForUri(authority: String): Uri =
    buildUpon().encodedAuthority(authority).build()
