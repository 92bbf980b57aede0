package com.moengage.core.storage.encrypted.internal

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.moengage.core.internal.model.InstanceMeta
import com.moengage.core.internal.storage.getEncryptedPreferenceName

/**
 * @param context: Context of the Application.
 * @param instanceMeta: Current Instance Information.
 * @return Instance of [SharedPreferences]
 *
 * Note:
 * - This method should be called from worker thread because it may perform IO-operation.
 *
 */
internal fun getEncryptedPreference(
    context: Context,
    instanceMeta: InstanceMeta,
): SharedPreferences =
    EncryptedSharedPreferences.create(
        context,
        getEncryptedPreferenceName(instanceMeta),
        MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )
