/*
 * Implements RemoteRepository by forwarding each request to ApiManager and handing the raw
 * response to one ResponseParser, so each method is a single send followed by a single parse.
 * sendLog is the only method that skips the parser. registerUser and unregisterUser use the same
 * parsing method and differ only in the RegistrationType passed with the response. No state is
 * kept between calls besides the parser.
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
import com.moengage.core.internal.repository.ResponseParser
import com.moengage.core.internal.rest.ResponseSuccess
import com.moengage.core.model.user.registration.RegistrationType

/**
 * [RemoteRepository] over [ApiManager]; responses are turned into models by [ResponseParser].
 */
internal class RemoteRepositoryImpl(private val apiManager: ApiManager) : RemoteRepository {

    /**
     * Created once with the repository and reused by every call.
     */
    private val responseParser = ResponseParser()

    override fun configApi(configApiRequest: ConfigApiRequest): NetworkResult {
        return responseParser.parseConfigApiResponse(apiManager.configApi(configApiRequest))
    }

    override fun deviceAdd(deviceAddRequest: DeviceAddRequest): Boolean {
        return responseParser.parseDeviceAddResponse(apiManager.deviceAdd(deviceAddRequest))
    }

    override fun reportAdd(reportAddRequest: ReportAddRequest): ReportAddResponse {
        return responseParser.parseReportAddResponse(apiManager.reportAdd(reportAddRequest))
    }

    override fun sendLog(logRequest: LogRequest): Boolean {
        // Success means only that ApiManager returned ResponseSuccess; the response body is not
        // read.
        return apiManager.sendLog(logRequest) is ResponseSuccess
    }

    override fun authorizeDevice(): DeviceAuthorizationResponse {
        return responseParser.parseDeviceAuthorizationResponse(apiManager.authorizeDevice())
    }

    override fun verifyAuthorizationToken(token: String): Boolean {
        return responseParser.parseVerifyTokenResponse(apiManager.verifyAuthorizationToken(token))
    }

    override fun registerUser(registerUserRequest: RegisterUserRequest): UserRegistrationResponse {
        // REGISTER tells the shared parser which operation the response belongs to; unregisterUser
        // passes UNREGISTER to the same method.
        return responseParser.parseUserRegistrationResponse(
            apiManager.registerUser(registerUserRequest),
            RegistrationType.REGISTER
        )
    }

    override fun unregisterUser(unRegisterUserRequest: UnRegisterUserRequest): UserRegistrationResponse {
        return responseParser.parseUserRegistrationResponse(
            apiManager.unregisterUser(unRegisterUserRequest),
            RegistrationType.UNREGISTER
        )
    }

    override fun deleteUser(deleteUserRequest: DeleteUserRequest): DeleteUserResponse {
        return responseParser.parseDeleteUserResponse(apiManager.deleteUser(deleteUserRequest))
    }
}
