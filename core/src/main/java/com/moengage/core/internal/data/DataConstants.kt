/*
 * Maps the names of standard user attributes, as named in CoreConstants, to the short keys under
 * which each is sent to the backend; only the unique-id entry takes its backend key from
 * CoreConstants, and every other entry uses a constant declared here.
 */
package com.moengage.core.internal.data

import com.moengage.core.internal.CoreConstants

internal const val USER_ATTRIBUTE_BACKEND_NAME_EMAIL = "u_em"

internal const val USER_ATTRIBUTE_BACKEND_NAME_GENDER = "u_gd"

internal const val USER_ATTRIBUTE_BACKEND_NAME_FIRST_NAME = "u_fn"

internal const val USER_ATTRIBUTE_BACKEND_NAME_LAST_NAME = "u_ln"

internal const val USER_ATTRIBUTE_BACKEND_NAME_MOBILE = "u_mb"

internal const val USER_ATTRIBUTE_BACKEND_NAME_BIRTHDAY = "u_bd"

internal const val USER_ATTRIBUTE_BACKEND_NAME_USERNAME = "u_n"

internal const val USER_ATTRIBUTE_BACKEND_NAME_LOCATION = "geo"

/**
 * A lookup of any name not listed here returns null from get, so unmapped names are left to the
 * caller; mapOf keeps the last pair if two keys are equal.
 */
val BACKEND_NAME_MAPPER: Map<String, String> = mapOf(
    Pair(CoreConstants.USER_ATTRIBUTE_UNIQUE_ID, CoreConstants.UNIQUE_USER_IDENTIFIER),
    Pair(CoreConstants.USER_ATTRIBUTE_USER_EMAIL, USER_ATTRIBUTE_BACKEND_NAME_EMAIL),
    Pair(CoreConstants.USER_ATTRIBUTE_USER_GENDER, USER_ATTRIBUTE_BACKEND_NAME_GENDER),
    Pair(CoreConstants.USER_ATTRIBUTE_USER_NAME, USER_ATTRIBUTE_BACKEND_NAME_USERNAME),
    Pair(CoreConstants.USER_ATTRIBUTE_USER_FIRST_NAME, USER_ATTRIBUTE_BACKEND_NAME_FIRST_NAME),
    Pair(CoreConstants.USER_ATTRIBUTE_USER_LAST_NAME, USER_ATTRIBUTE_BACKEND_NAME_LAST_NAME),
    Pair(CoreConstants.USER_ATTRIBUTE_USER_MOBILE, USER_ATTRIBUTE_BACKEND_NAME_MOBILE),
    Pair(CoreConstants.USER_ATTRIBUTE_USER_BDAY, USER_ATTRIBUTE_BACKEND_NAME_BIRTHDAY),
    Pair(CoreConstants.USER_ATTRIBUTE_USER_LOCATION, USER_ATTRIBUTE_BACKEND_NAME_LOCATION)
)
