package com.moengage.core.model.user.registration

/**
 * Describes the result of sync
 */
enum class RegistrationResult {
    /**
     * Only two outcomes exist, so a `when` covering both needs no else branch.
     */
    SUCCESS,
    FAILURE
}
