package com.moengage.core.model.authentication

/**
 * Class represent error details.
 *
 * @param message any additional error message that may be shared by the SDK.
 * */
sealed class ErrorData {

    /**
     * Null when no additional message is shared. The Jwt case defaults to null, so callers must
     * not assume it is set.
     */
    abstract val message: String?

    /**
     * Class represent any error details during JWT authentication.
     *
     * @param code server error code for failed authentication
     * @param token jwt data
     * @param userIdentifier user identifier
     * @param message any additional error message that may be shared by the SDK.
     * */
    data class Jwt(
        val code: JwtError,
        val token: String,
        val userIdentifier: String,
        override val message: String? = null
    ) : ErrorData()
}
