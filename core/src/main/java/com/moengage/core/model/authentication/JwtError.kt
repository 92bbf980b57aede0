package com.moengage.core.model.authentication

/**
 * Server codes for failed JWT authentication, carried in ErrorData.Jwt.code.
 */
enum class JwtError {
    TIME_CONSTRAINT_FAILURE,
    DECRYPTION_FAILED,
    HEADER_TYPE_INCOMPATIBLE,
    PAYLOAD_CONTENT_MISSING,
    INVALID_SIGNATURE,
    IDENTIFIER_MISMATCH,

    /**
     * Represents all other error except listed above.
     * */
    UNKNOWN,

    /**
     * Represents the case where the token is not available.
     * */
    TOKEN_NOT_AVAILABLE
}
