package com.moengage.core.internal.model.user.registration

/**
 * Model for RegistrationMeta details related with user registration.
 * @suppress
 * @property batchId - The batch id which is used for registration.
 * @property requestTime - The request time of the registration api.
 */
internal data class RegistrationMeta(val batchId: String, val requestTime: String)
