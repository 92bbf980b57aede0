package com.moengage.core.internal.repository.local.device

import com.moengage.core.internal.model.DeviceIdentifierPreference
import com.moengage.core.internal.model.DevicePreferences
import com.moengage.core.internal.model.PushTokenType
import com.moengage.core.internal.model.PushTokens
import com.moengage.core.internal.model.SdkStatus

/**
 * Local storage for the state of the device: identifiers, tracking preferences, SDK status,
 * registration with the backend and push tokens.
 */
internal interface DeviceLocalRepository {

    /**
     * Unique id of the device for this instance, created on first use.
     */
    fun getDeviceUniqueId(): String

    fun storeGaid(gaid: String)

    /**
     * Empty when no advertising id is stored.
     */
    fun getGaid(): String

    fun getMiRegion(): String?

    fun getDevicePreferences(): DevicePreferences

    fun getDeviceIdentifierTrackingState(): DeviceIdentifierPreference

    fun storeAndroidIdTrackingState(isEnabled: Boolean)

    fun storeAdIdTrackingState(isEnabled: Boolean)

    fun storeDeviceIdTrackingState(isEnabled: Boolean)

    fun storeSdkStatus(status: SdkStatus)

    /**
     * The SDK is enabled until a status is stored.
     */
    fun getSdkStatus(): SdkStatus

    fun isSdkEnabled(): Boolean

    /**
     * Stores whether the device is registered with the backend (device add).
     */
    fun storeDeviceRegistrationState(isRegistered: Boolean)

    fun isDeviceRegistered(): Boolean

    fun storePushToken(tokenType: PushTokenType, token: String)

    fun getPushTokens(): PushTokens

    fun storeNotificationPermissionTrackedTime(time: Long)
}
