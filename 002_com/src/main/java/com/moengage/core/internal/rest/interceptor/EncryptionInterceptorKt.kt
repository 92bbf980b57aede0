@file:JvmName("EncryptionInterceptorKt")

package com.moengage.core.internal.rest.interceptor

/**
 * These are the field names for the key and its version inside an encoded JSON object.
 */
internal const val ENCODED_JSON_OBJECT_ENCRYPTION_KEY = "key"

internal const val ENCODED_JSON_OBJECT_ENCRYPTION_KEY_VERSION = "version"
