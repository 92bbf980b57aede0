/*
 * Answers per-instance questions about SDK status, the user's unique id and identities by asking
 * the repository that CoreInstanceProvider returns for the instance, and decides whether storage
 * may be written under the encryption settings. storeDeviceIdPreference hands its write to the
 * instance's task handler and runs the encryption check again there, so when encryption is
 * required but its modules are missing, nothing is stored.
 */
package com.moengage.core.internal

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.SdkStatus
import com.moengage.core.internal.security.SecurityManager
import com.moengage.core.internal.storage.encrypted.EncryptedStorageManager
import com.moengage.core.internal.storage.shouldEncryptSharedPreference

/**
 * Instance-level helpers shared by the public helpers and the data layer.
 */
internal object CoreInternalHelper {

    private const val TAG = "Core_CoreInternalHelper"

    /**
     * Nothing is cached here, so each call reads the status from the repository again.
     */
    fun getSdkStatus(context: Context, sdkInstance: SdkInstance): SdkStatus =
        CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance).getSdkStatus()

    /**
     * False when storage encryption is on but the security or encrypted storage module is
     * missing: nothing may then be stored or sent.
     */
    @Suppress("UNUSED_PARAMETER")
    fun isStorageAndAPICallEnabled(context: Context, sdkInstance: SdkInstance): Boolean =
        CoreEvaluator().hasStorageEncryptionRequirementsMet(
            shouldEncryptSharedPreference(sdkInstance),
            EncryptedStorageManager.getModuleInfo().isNotEmpty(),
            SecurityManager.hasModule()
        )

    /**
     * Returns before the write happens, because the write runs later on the task handler. Any
     * failure, including one in the encryption check, is only logged.
     */
    fun storeDeviceIdPreference(context: Context, sdkInstance: SdkInstance, isEnabled: Boolean) {
        sdkInstance.taskHandler.submitRunnable {
            try {
                if (!isStorageAndAPICallEnabled(context, sdkInstance)) return@submitRunnable
                CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
                    .storeDeviceIdTrackingState(isEnabled)
            } catch (t: Throwable) {
                sdkInstance.logger.log(LogLevel.ERROR, t) { "$TAG storeDeviceIdPreference() : " }
            }
        }
    }

    /**
     * The value comes straight from the repository's stored unique id, so it is null whenever the
     * repository returns null.
     */
    fun getUserUniqueId(context: Context, sdkInstance: SdkInstance): String? =
        CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance).getUserAttributeUniqueId()

    fun getUserIdentities(context: Context, sdkInstance: SdkInstance): Map<String, String>? =
        CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance).getUserIdentity()
}
