package com.moengage.core.model.user.registration

/**
 * Describes type of registration operation
 */
enum class RegistrationType {
    /**
     * Both operations report through the same RegistrationData, told apart only by this value.
     */
    REGISTER,
    UNREGISTER
}
