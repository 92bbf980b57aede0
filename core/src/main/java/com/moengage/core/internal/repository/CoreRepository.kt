/*
 * Turns stored SDK state into backend requests and maps the replies back. Because CoreRepository
 * implements both LocalRepository and RemoteRepository by delegation, unqualified calls such as
 * configApi, getDevicePreferences or getCurrentUserId go to the two injected implementations. Each
 * operation builds its payload from device info, stored device preferences and push tokens, then
 * wraps it with getBaseRequest(). syncConfig, deviceAdd, syncReports and syncLogs call
 * checkNetworkRequestEnabled first, while the registration, deletion and authorization paths do
 * not. Registration and deletion responses pass through ModelMapper before they reach callers.
 */
package com.moengage.core.internal.repository

import android.content.Context
import androidx.annotation.WorkerThread
import com.moengage.core.internal.CoreEvaluator
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.data.getDeviceInfo
import com.moengage.core.internal.data.getQueryParams
import com.moengage.core.internal.exception.NetworkRequestDisabledException
import com.moengage.core.internal.model.ConfigApiData
import com.moengage.core.internal.model.ResultSuccess
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.logging.RemoteLog
import com.moengage.core.internal.model.network.ConfigApiRequest
import com.moengage.core.internal.model.network.DeleteUserPayload
import com.moengage.core.internal.model.network.DeleteUserRequest
import com.moengage.core.internal.model.network.DeviceAddPayload
import com.moengage.core.internal.model.network.DeviceAddRequest
import com.moengage.core.internal.model.network.LogRequest
import com.moengage.core.internal.model.network.RegisterUserPayload
import com.moengage.core.internal.model.network.RegisterUserRequest
import com.moengage.core.internal.model.network.ReportAddPayload
import com.moengage.core.internal.model.network.ReportAddRequest
import com.moengage.core.internal.model.network.ReportAddResponse
import com.moengage.core.internal.model.network.data.DeviceMeta
import com.moengage.core.internal.model.network.data.DeviceTrackingPreference
import com.moengage.core.internal.model.network.registeration.UnRegisterUserPayload
import com.moengage.core.internal.model.network.registeration.UnRegisterUserRequest
import com.moengage.core.internal.model.reports.ReportAddMeta
import com.moengage.core.internal.model.reports.SdkMeta
import com.moengage.core.internal.model.user.registration.RegistrationMeta
import com.moengage.core.internal.repository.local.LocalRepositoryImpl
import com.moengage.core.internal.repository.local.common.LocalRepository
import com.moengage.core.internal.repository.remote.RemoteRepository
import com.moengage.core.internal.repository.remote.RemoteRepositoryImpl
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.internal.utils.currentISOTime
import com.moengage.core.internal.utils.currentMillis
import com.moengage.core.model.user.deletion.UserDeletionData
import com.moengage.core.model.user.registration.RegistrationData
import org.json.JSONObject
import java.util.UUID

/**
 * A top-level constant, so it can be used without a CoreRepository.
 */
const val NETWORK_REQUEST_DISABLED_EXCEPTION_ERROR_CODE = 1000

/**
 * The instance's single repository: local storage and remote calls, plus the operations that
 * build a request from the stored state, send it and store the result.
 */
internal class CoreRepository(
    private val context: Context,
    private val remoteRepository: RemoteRepositoryImpl,
    private val localRepository: LocalRepositoryImpl,
    private val sdkInstance: SdkInstance
) : LocalRepository by localRepository, RemoteRepository by remoteRepository {

    /**
     * Prefixed to this class's log messages, as in the authorization failure log.
     */
    private val tag = "Core_CoreRepository"

    /**
     * Fetches and stores the remote configuration.
     *
     * @return true when a configuration was received and stored.
     * @throws NetworkRequestDisabledException when the SDK or its storage and API calls are disabled.
     */
    @WorkerThread
    fun syncConfig(): Boolean {
        // The check runs before any request is built, so a disabled instance throws instead of
        // returning false, and callers have to catch NetworkRequestDisabledException.
        checkNetworkRequestEnabled()
        // The request carries the network encryption flag from the init config and the
        // integrations from the configuration cache.
        val result = configApi(
            ConfigApiRequest(
                getBaseRequest(),
                sdkInstance.initConfig.networkRequestConfig.networkDataSecurityConfig.isEncryptionEnabled,
                CoreInstanceProvider.getConfigurationCache(sdkInstance).integrations
            )
        )
        // A failed call returns false without touching the stored configuration or the stored sync
        // time.
        if (result !is ResultSuccess<*>) return false
        // The as? cast makes a success that carries anything other than ConfigApiData also return
        // false.
        val configData = result.data as? ConfigApiData ?: return false
        // The configuration is stored before the sync time, so a sync time is only recorded after
        // a configuration has been stored.
        storeRemoteConfiguration(configData.responseString)
        storeConfigSyncTime(currentMillis())
        return true
    }

    /**
     * @return true when the backend registered the device.
     */
    @WorkerThread
    fun deviceAdd(): Boolean {
        checkNetworkRequestEnabled()
        // batchId and requestTime are used both in SdkMeta and in the request id, so the two parts
        // of the request match.
        val batchId = UUID.randomUUID().toString()
        val requestTime = currentISOTime()
        // Preferences are read once so that SdkMeta and the query params in this payload come from
        // the same read.
        val devicePreferences = getDevicePreferences()
        val payload = DeviceAddPayload(
            getDeviceInfo(context, sdkInstance),
            SdkMeta(
                batchId,
                requestTime,
                devicePreferences,
                CoreInstanceProvider.getConfigurationCache(sdkInstance).integrations
            ),
            getQueryParams(context, sdkInstance, devicePreferences, getPushTokens())
        )
        // The request id is the SHA-256 of batchId, requestTime and the current user id, as built
        // by getRequestId.
        return deviceAdd(DeviceAddRequest(getBaseRequest(), getRequestId(batchId, requestTime), payload))
    }

    /**
     * Sends one stored report batch.
     */
    @WorkerThread
    fun syncReports(requestId: String, batchData: JSONObject, reportAddMeta: ReportAddMeta): ReportAddResponse {
        // Unlike deviceAdd, this path uses the caller's requestId and does not generate a new one.
        checkNetworkRequestEnabled()
        val payload = ReportAddPayload(
            batchData,
            getQueryParams(context, sdkInstance, getDevicePreferences(), getPushTokens())
        )
        return reportAdd(ReportAddRequest(getBaseRequest(), requestId, payload, reportAddMeta, false))
    }

    /**
     * @return true when the logs were accepted.
     */
    @WorkerThread
    fun syncLogs(remoteLogs: List<RemoteLog>): Boolean {
        checkNetworkRequestEnabled()
        return sendLog(LogRequest(getBaseRequest(), remoteLogs))
    }

    /**
     * Registers the user. [onComplete] gets a result from the backend (accepted or rejected as
     * invalid); [onError] gets any other failure, which may be retried.
     */
    @WorkerThread
    fun registerUser(
        data: String,
        onComplete: (RegistrationData) -> Unit,
        onError: (RegistrationData) -> Unit
    ) {
        // No network-enabled check is made here, so registration is attempted even when the sync
        // paths would throw.
        val batchId = UUID.randomUUID().toString()
        val requestTime = currentISOTime()
        val payload = RegisterUserPayload(
            getDeviceInfo(context, sdkInstance),
            RegistrationMeta(batchId, requestTime),
            getQueryParams(context, sdkInstance, getDevicePreferences(), getPushTokens())
        )
        val response = registerUser(RegisterUserRequest(getBaseRequest(), getRequestId(batchId, requestTime), payload, data))
        // A 403 maps to INVALID_DATA and FAILURE, success maps to REGISTERED and SUCCESS, and
        // anything else maps to UNREGISTERED and FAILURE.
        val registrationData = ModelMapper(sdkInstance).userRegistrationResponseToRegistrationData(response)
        // A 403 goes to onComplete because the backend has answered definitively. For example, a
        // 500 goes to onError carrying UNREGISTERED and FAILURE.
        if (response.isSuccess || response.responseCode == 403) onComplete(registrationData) else onError(registrationData)
    }

    /**
     * Unregisters the user; the callbacks are used as in [registerUser].
     */
    @WorkerThread
    fun unregisterUser(
        data: String,
        onComplete: (RegistrationData) -> Unit,
        onError: (RegistrationData) -> Unit
    ) {
        val batchId = UUID.randomUUID().toString()
        val requestTime = currentISOTime()
        val devicePreferences = getDevicePreferences()
        // The tracking preference is the negation of the opt-out flag, so an opted-out user is
        // sent false. Query params come from getQueryParam(...).build() here, not from
        // getQueryParams.
        val payload = UnRegisterUserPayload(
            DeviceMeta(
                batchId,
                requestTime,
                DeviceTrackingPreference(!devicePreferences.isDataTrackingOptedOut),
                CoreInstanceProvider.getConfigurationCache(sdkInstance).integrations
            ),
            getQueryParam(devicePreferences, getPushTokens(), sdkInstance).build()
        )
        val response = unregisterUser(
            UnRegisterUserRequest(getBaseRequest(), getRequestId(batchId, requestTime), payload, data)
        )
        // A non-403 failure maps to REGISTERED, so the user keeps the previous state.
        val registrationData = ModelMapper(sdkInstance).userUnregistrationResponseToRegistrationData(response)
        // As in registerUser, a 403 completes. A 500 goes to onError carrying REGISTERED and
        // FAILURE.
        if (response.isSuccess || response.responseCode == 403) onComplete(registrationData) else onError(registrationData)
    }

    /**
     * Asks the backend to delete the current user's data.
     */
    @WorkerThread
    fun deleteUser(): UserDeletionData {
        // The current user id is sent in the payload and is also hashed into the request id.
        val payload = DeleteUserPayload(
            getCurrentUserId(),
            getRequestId(UUID.randomUUID().toString(), currentISOTime()),
            getQueryParams(context, sdkInstance, getDevicePreferences(), getPushTokens())
        )
        // Only the success flag reaches the returned UserDeletionData.
        return ModelMapper(sdkInstance).deleteUserResponseToUserDeletionData(
            deleteUser(DeleteUserRequest(getBaseRequest(), payload))
        )
    }

    /**
     * Authorizes the device for authenticated API calls.
     *
     * @return the new token, or null when the authorization failed.
     */
    @WorkerThread
    fun authorizeDeviceForNetworkCall(onSuccess: (String) -> Unit, onError: () -> Unit): String? {
        val response = authorizeDevice()
        val token = response.token
        // A success whose token is null or blank counts as a failure, so onError runs and null is
        // returned.
        if (response.isSuccess && !token.isNullOrBlank()) {
            // onSuccess receives the token before it is returned, so the callback and the caller
            // see the same value.
            onSuccess(token)
            return token
        }
        // Only the response code is logged; the token is never logged.
        sdkInstance.logger.log { "$tag authorizeDeviceForNetworkCall() : failed, code: ${response.responseCode}" }
        onError()
        return null
    }

    /**
     * This delegates directly to the remote verifyAuthorizationToken and adds no checks of its
     * own.
     */
    @WorkerThread
    fun validateAuthorizationToken(token: String): Boolean = verifyAuthorizationToken(token)

    /**
     * The user id is read when the id is built, so the same batch and time under a different user
     * give a different id.
     */
    private fun getRequestId(batchId: String, requestTime: String): String =
        CoreUtils.getSha256ForString(batchId + requestTime + getCurrentUserId())

    private fun checkNetworkRequestEnabled() {
        // CoreEvaluator decides from two flags: whether the SDK is enabled and whether storage and
        // API calls are enabled for this instance.
        if (CoreEvaluator().isConfigApiDisabled(
                isSdkEnabled(),
                CoreInternalHelper.isStorageAndAPICallEnabled(context, sdkInstance)
            )
        ) {
            throw NetworkRequestDisabledException("Network requests are disabled for this instance.")
        }
    }
}
