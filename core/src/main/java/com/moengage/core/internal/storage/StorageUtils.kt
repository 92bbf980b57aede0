package com.moengage.core.internal.storage

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.moengage.core.internal.model.InstanceMeta
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.storage.SharedPrefState

/**
 * File names of the SDK's storage. Each instance has its own preference files and databases, the
 * common preference is shared by all instances.
 */
private const val PREF_NAME_PREFIX = "moe_core_pref_"

private const val ENCRYPTED_PREF_NAME_PREFIX = "moe_core_encrypted_pref_"

private const val COMMON_PREF_NAME = "moe_core_common_pref"

private const val ENCRYPTED_PREF_KEY_PREFIX = "moe_core_pref_key_"

private const val DATABASE_NAME_PREFIX = "moe_core_"

private const val ENCRYPTED_DATABASE_NAME_PREFIX = "moe_core_encrypted_"

internal fun getSharedPreference(context: Context, name: String): SharedPreferences =
    context.getSharedPreferences(name, Context.MODE_PRIVATE)

internal fun getCommonSharedPreference(context: Context): SharedPreferences =
    getSharedPreference(context, COMMON_PREF_NAME)

internal fun getDefaultPreferenceName(instanceMeta: InstanceMeta): String =
    PREF_NAME_PREFIX + instanceMeta.instanceId

/**
 * Both encrypted versions use this file: ENCRYPTED_V1 through the encrypted storage module,
 * ENCRYPTED_V2 through [com.moengage.core.internal.storage.preference.EncryptedSharedPreferenceImpl].
 */
internal fun getEncryptedPreferenceName(instanceMeta: InstanceMeta): String =
    ENCRYPTED_PREF_NAME_PREFIX + instanceMeta.instanceId

internal fun getSharedPreferenceName(instanceMeta: InstanceMeta, state: SharedPrefState): String =
    when (state) {
        SharedPrefState.NON_ENCRYPTED -> getDefaultPreferenceName(instanceMeta)
        SharedPrefState.ENCRYPTED_V1, SharedPrefState.ENCRYPTED_V2 -> getEncryptedPreferenceName(instanceMeta)
    }

/**
 * Alias of the key, in the device key store, that encrypts the instance's preference values.
 */
internal fun getEncryptedSharedPreferenceKeyName(sdkInstance: SdkInstance): String =
    ENCRYPTED_PREF_KEY_PREFIX + sdkInstance.instanceMeta.instanceId

internal fun getDefaultDatabaseName(instanceMeta: InstanceMeta): String =
    DATABASE_NAME_PREFIX + instanceMeta.instanceId

internal fun getEncryptedDatabaseName(instanceMeta: InstanceMeta): String =
    ENCRYPTED_DATABASE_NAME_PREFIX + instanceMeta.instanceId

internal fun deleteDatabase(context: Context, databaseName: String): Boolean =
    context.deleteDatabase(databaseName)

/**
 * Storage encryption needs API 23 (M); below that the plain storage is used even when encryption
 * is enabled in config.
 */
internal fun shouldEncryptSharedPreference(sdkInstance: SdkInstance): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
        sdkInstance.initConfig.storageSecurityConfig.storageEncryptionConfig.isEncryptionEnabled
