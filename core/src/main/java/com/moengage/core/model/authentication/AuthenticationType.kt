package com.moengage.core.model.authentication

/**
 * Enum representation of the current available authentication type.
 * */
enum class AuthenticationType {
    /**
     * An AuthenticationError pairs this type with ErrorData.Jwt details.
     */
    JWT
}
