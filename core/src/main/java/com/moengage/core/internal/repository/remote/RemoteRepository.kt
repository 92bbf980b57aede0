/*
 * Declares one method per backend call. Each takes the request model and returns a parsed result
 * rather than a raw response. Device add, log upload and token verification yield only a Boolean,
 * config returns a NetworkResult, and the remaining calls return typed response models.
 * authorizeDevice takes no argument, so an implementation builds that request itself.
 */
package com.moengage.core.internal.repository.remote

import com.moengage.core.internal.model.NetworkResult
import com.moengage.core.internal.model.network.ConfigApiRequest
import com.moengage.core.internal.model.network.DeleteUserRequest
import com.moengage.core.internal.model.network.DeleteUserResponse
import com.moengage.core.internal.model.network.DeviceAddRequest
import com.moengage.core.internal.model.network.DeviceAuthorizationResponse
import com.moengage.core.internal.model.network.LogRequest
import com.moengage.core.internal.model.network.RegisterUserRequest
import com.moengage.core.internal.model.network.ReportAddRequest
import com.moengage.core.internal.model.network.ReportAddResponse
import com.moengage.core.internal.model.network.registeration.UnRegisterUserRequest
import com.moengage.core.internal.model.network.registeration.UserRegistrationResponse

/**
 * Remote operations of the SDK; each sends one API request and returns the parsed response.
 */
internal interface RemoteRepository {

    /**
     * [com.moengage.core.internal.model.ResultSuccess] carrying
     * [com.moengage.core.internal.model.ConfigApiData] on success, else
     * [com.moengage.core.internal.model.ResultFailure].
     */
    fun configApi(configApiRequest: ConfigApiRequest): NetworkResult

    fun deviceAdd(deviceAddRequest: DeviceAddRequest): Boolean

    fun reportAdd(reportAddRequest: ReportAddRequest): ReportAddResponse

    fun sendLog(logRequest: LogRequest): Boolean

    fun authorizeDevice(): DeviceAuthorizationResponse

    /**
     * Takes the token alone; the Boolean is the whole outcome, with no reason given for a
     * rejection.
     */
    fun verifyAuthorizationToken(token: String): Boolean

    fun registerUser(registerUserRequest: RegisterUserRequest): UserRegistrationResponse

    fun unregisterUser(unRegisterUserRequest: UnRegisterUserRequest): UserRegistrationResponse

    fun deleteUser(deleteUserRequest: DeleteUserRequest): DeleteUserResponse
}
