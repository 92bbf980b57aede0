package com.moengage.core.model.authentication

/**
 * Class represent authentication data.
 * */
sealed class AuthenticationData {
    /**
     * Class represent JWT authentication data.
     *
     * @param token JWT token
     * @param userIdentifier user identifier
     * */
    data class Jwt(
        val token: String,
        val userIdentifier: String
    ) : AuthenticationData()
}
