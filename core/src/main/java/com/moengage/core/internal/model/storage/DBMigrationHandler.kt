/*
 * Declares hooks for moving stored data between an unencrypted and an encrypted DbAdapter, one
 * hook for each encryption state.
 */
package com.moengage.core.internal.model.storage

import android.content.Context
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.storage.database.DbAdapter

interface DBMigrationHandler {
    fun handleEncryptedStateMigration(
        context: Context,
        previousSdkInstance: SdkInstance,
        encryptedSdkInstance: SdkInstance,
        unencryptedDbAdapter: DbAdapter,
        encryptedDbAdapter: DbAdapter
    )

    /**
     * The empty default body means implementers override this only when needed; the encrypted hook
     * has no default.
     */
    fun handleNonEncryptedStateMigration(
        sdkInstance: SdkInstance,
        unencryptedDbAdapter: DbAdapter,
        encryptedDbAdapter: DbAdapter
    ) {
    }

}
