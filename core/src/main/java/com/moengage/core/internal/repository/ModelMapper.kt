/*
 * Converts network-layer responses into public result objects, each stamped with the account meta
 * of the SdkInstance given at construction. Registration and unregistration share one three-way
 * split: success, HTTP 403 treated as invalid data, and any other failure. The state on success
 * and on general failure is swapped between the two, so it tells where the user stands after the
 * call.
 */
package com.moengage.core.internal.repository

import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.network.DeleteUserResponse
import com.moengage.core.internal.model.network.registeration.UserRegistrationResponse
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.model.user.deletion.UserDeletionData
import com.moengage.core.model.user.registration.RegistrationData
import com.moengage.core.model.user.registration.RegistrationResult
import com.moengage.core.model.user.registration.RegistrationState

internal class ModelMapper(val sdkInstance: SdkInstance) {

    fun userRegistrationResponseToRegistrationData(response: UserRegistrationResponse)
            : RegistrationData {
        // Success is checked first, so its code is never inspected; a failure with code 403 gives
        // INVALID_DATA/FAILURE, while code 500 gives UNREGISTERED/FAILURE.
        val (state, result) = if (response.isSuccess) {
            Pair(RegistrationState.REGISTERED, RegistrationResult.SUCCESS)
        } else if (response.responseCode == 403) {
            Pair(RegistrationState.INVALID_DATA, RegistrationResult.FAILURE)
        } else {
            Pair(RegistrationState.UNREGISTERED, RegistrationResult.FAILURE)
        }
        return RegistrationData(
            accountMeta = CoreUtils.accountMetaForInstance(sdkInstance),
            type = response.registrationType,
            state = state,
            result = result
        )
    }

    fun userUnregistrationResponseToRegistrationData(response: UserRegistrationResponse)
            : RegistrationData {
        val (state, result) = if (response.isSuccess) {
            Pair(RegistrationState.UNREGISTERED, RegistrationResult.SUCCESS)
        } else if (response.responseCode == 403) {
            Pair(RegistrationState.INVALID_DATA, RegistrationResult.FAILURE)
        } else {
            // A failed unregistration other than 403 leaves the user REGISTERED.
            Pair(RegistrationState.REGISTERED, RegistrationResult.FAILURE)
        }
        return RegistrationData(
            accountMeta = CoreUtils.accountMetaForInstance(sdkInstance),
            type = response.registrationType,
            state = state,
            result = result
        )
    }

    /**
     * Only the success flag is carried over; the response's message and status code are dropped.
     */
    fun deleteUserResponseToUserDeletionData(response: DeleteUserResponse): UserDeletionData {
        return UserDeletionData(
            accountMeta = CoreUtils.accountMetaForInstance(sdkInstance), isSuccess = response.isSuccess
        )
    }

}
