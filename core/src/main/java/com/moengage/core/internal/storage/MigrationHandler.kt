/*
 * Moves an SDK instance's stored data from an older storage format into the one its current
 * configuration asks for. The preference step copies every entry of the old preference file into
 * the preference chosen by StorageProvider and empties the old file. The database step opens one
 * adapter on the plain database and one with the instance's own config, lets the core handler and
 * each feature module copy their data across, then deletes the plain database. Preferences are
 * migrated before the database, and the cached DataAccessor is dropped last so later lookups build
 * one over the new storage.
 */
package com.moengage.core.internal.storage

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.VisibleForTesting
import com.moengage.core.LogLevel
import com.moengage.core.config.StorageEncryptionConfig
import com.moengage.core.config.StorageSecurityConfig
import com.moengage.core.internal.cards.CardManager
import com.moengage.core.internal.inapp.InAppManager
import com.moengage.core.internal.inbox.InboxManager
import com.moengage.core.internal.initialisation.InitConfig
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.storage.SharedPrefState
import com.moengage.core.internal.push.PushManager
import com.moengage.core.internal.repository.local.DatabaseMigrationHandler
import com.moengage.core.internal.rtt.RttManager
import com.moengage.core.internal.storage.database.DbAdapter
import com.moengage.core.internal.storage.encrypted.EncryptedStorageManager
import com.moengage.core.internal.triggerevaluator.TriggerEvaluatorManager

/**
 * Migration handler for migrating SDK SharedPreference and SQLite database.
 */
internal class MigrationHandler(
    private val context: Context,
    private val sdkInstance: SdkInstance
) {

    /**
     * Prefix put on every log line written by this class.
     */
    private val tag = "Core_MigrationHandler"

    /**
     * Callers pass the state the preference storage is in now; both steps catch their own errors,
     * so the cache reset below runs even when one of them fails.
     */
    fun migrate(sharedPrefState: SharedPrefState) {
        sdkInstance.logger.log { "$tag migrate() : migration started" }

        migrateSharedPreference(sharedPrefState)
        migrateDatabase()

        // Only removes the accessor cached over pre-migration storage; the next
        // getDataAccessorForInstance call creates a new one with a fresh DbAdapter and preference.
        StorageProvider.updateDataAccessorForInstance(context, sdkInstance)

        sdkInstance.logger.log { "$tag migrate() : migration completed" }
    }

    /**
     * Will migrate the Shared Preference from its current state to the latest one.
     */
    @SuppressLint("ApplySharedPref")
    fun migrateSharedPreference(currentState: SharedPrefState) {
        try {
            sdkInstance.logger.log { "$tag migrateSharedPreference() : " }

            // Plain storage that is to stay plain has nothing to move, so the copy and clear below
            // are skipped.
            if (currentState == SharedPrefState.NON_ENCRYPTED
                && !shouldEncryptSharedPreference(sdkInstance)
            ) {
                sdkInstance.logger.log { "$tag migrateSharedPreference(): non-encrypted to non-encrypted migration not required" }
                return
            }

            val currentSharedPref = getCurrentSharedPreference(currentState)
            if (currentSharedPref == null) {
                sdkInstance.logger.log { "$tag migrateSharedPreference(): failed to fetch current shared pref" }
                return
            }

            val latestSharedPref = StorageProvider.getSharedPreference(context, sdkInstance)
            // The snapshot is taken before the old file is cleared; reading after the clear would
            // yield an empty map and lose every entry.
            val sharedPrefValues = currentSharedPref.all

            // Delete existing data
            getSharedPreference(context, getSharedPreferenceName(sdkInstance.instanceMeta, currentState))
                .edit()
                .clear()
                .commit()

            // Migrate data
            for ((key, value) in sharedPrefValues) {
                // Values of any other type are dropped without a log. For example, entries a =
                // "x", n = 5 and s = an empty set end up as putString for a and putInt for n,
                // while s is not written.
                when (value) {
                    is String -> latestSharedPref.putString(key, value)
                    is Set<*> -> {
                        // Empty sets are skipped; the cast holds because SharedPreferences only
                        // stores sets of strings.
                        if (value.isNotEmpty()) {
                            latestSharedPref.putStringSet(key, value as Set<String>)
                        }
                    }
                    is Int -> latestSharedPref.putInt(key, value)
                    is Long -> latestSharedPref.putLong(key, value)
                    is Float -> latestSharedPref.putFloat(key, value)
                    is Boolean -> latestSharedPref.putBoolean(key, value)
                }
            }

            sdkInstance.logger.log { "$tag migrateSharedPreference() : Shared preference migration completed" }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag migrateSharedPreference():" }
        }
    }

    private fun migrateDatabase() {
        try {
            sdkInstance.logger.log { "$tag migrateDatabase() : will migrate Database" }

            // Create Database Adapter instance for non-encrypted database and encrypted databases.
            val unEncryptedSdkInstance = InitConfig(sdkInstance.instanceMeta.instanceId).apply {
                // Copy of the instance with encryption turned off, sharing its instance meta,
                // logging config and remote config, so this DbAdapter opens the plain database
                // rather than the one the live config selects.
                storageSecurityConfig = StorageSecurityConfig(
                    storageEncryptionConfig = StorageEncryptionConfig(false)
                )
                log = sdkInstance.initConfig.log
            }.let { initConfig ->
                SdkInstance(sdkInstance.instanceMeta, initConfig, sdkInstance.remoteConfig)
            }
            val unEncryptedDatabaseAdapter = DbAdapter(
                context = context,
                sdkInstance = unEncryptedSdkInstance
            )
            // Uses the live instance, so which database this adapter opens follows the app's own
            // encryption setting.
            val encryptedDatabaseAdapter = DbAdapter(
                context = context,
                sdkInstance = sdkInstance
            )

            // Notify migration handlers
            try {
                // If any module throws, the exception passes through the finally to the outer
                // catch, so the plain database is not deleted and its data stays in place.
                notifyModulesForDatabaseMigration(
                    context,
                    unEncryptedSdkInstance,
                    sdkInstance,
                    unEncryptedDatabaseAdapter,
                    encryptedDatabaseAdapter
                )
            } finally {
                // Both adapters are closed, also when a module throws, before the plain database
                // file is deleted below.
                unEncryptedDatabaseAdapter.close()
                encryptedDatabaseAdapter.close()
            }

            // Runs only after every module has copied its data; the name comes from the plain
            // instance's meta, which is the same meta the live instance uses.
            deleteDatabase(
                context = context,
                databaseName = getDefaultDatabaseName(unEncryptedSdkInstance.instanceMeta)
            )

            sdkInstance.logger.log { "$tag migrateDatabase() : Database migration completed" }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag migrateDatabase():" }
        }
    }

    /**
     * Will notify the modules on database migration. The modules will be called one-by-one.
     */
    private fun notifyModulesForDatabaseMigration(
        context: Context,
        unEncryptedSdkInstance: SdkInstance,
        encryptedSdkInstance: SdkInstance,
        unEncryptedDatabaseAdapter: DbAdapter,
        encryptedDatabaseAdapter: DbAdapter
    ) {
        // Core tables go first, then each module in this fixed order; there is no per-call catch,
        // so one module throwing stops every module after it.
        DatabaseMigrationHandler(
            context,
            unEncryptedSdkInstance,
            encryptedSdkInstance,
            unEncryptedDatabaseAdapter,
            encryptedDatabaseAdapter
        ).migrate()

        CardManager.onDatabaseMigration(
            context,
            unEncryptedSdkInstance,
            encryptedSdkInstance,
            unEncryptedDatabaseAdapter,
            encryptedDatabaseAdapter
        )

        InAppManager.onDatabaseMigration(
            context,
            unEncryptedSdkInstance,
            encryptedSdkInstance,
            unEncryptedDatabaseAdapter,
            encryptedDatabaseAdapter
        )

        InboxManager.onDatabaseMigration(
            context,
            unEncryptedSdkInstance,
            encryptedSdkInstance,
            unEncryptedDatabaseAdapter,
            encryptedDatabaseAdapter
        )

        PushManager.onDatabaseMigration(
            context,
            unEncryptedSdkInstance,
            encryptedSdkInstance,
            unEncryptedDatabaseAdapter,
            encryptedDatabaseAdapter
        )

        RttManager.onDatabaseMigration(
            context,
            unEncryptedSdkInstance,
            encryptedSdkInstance,
            unEncryptedDatabaseAdapter,
            encryptedDatabaseAdapter
        )

        TriggerEvaluatorManager.onDatabaseMigration(
            context,
            unEncryptedSdkInstance,
            encryptedSdkInstance,
            unEncryptedDatabaseAdapter,
            encryptedDatabaseAdapter
        )
    }

    @VisibleForTesting
    internal fun getCurrentSharedPreference(currentState: SharedPrefState): SharedPreferences? {
        sdkInstance.logger.log { "$tag getCurrentSharedPreference(): currentState = $currentState" }

        // A null result, returned here for any state other than the two older ones, makes
        // migrateSharedPreference return without copying or clearing anything.
        return when (currentState) {
            SharedPrefState.NON_ENCRYPTED -> {
                getSharedPreference(context, getDefaultPreferenceName(sdkInstance.instanceMeta))
            }
            SharedPrefState.ENCRYPTED_V1 -> {
                EncryptedStorageManager.getEncryptedSharedPreference(
                    context = context,
                    instanceMeta = sdkInstance.instanceMeta
                )
            }
            else -> {
                sdkInstance.logger.log { "$tag getCurrentSharedPreference(): already on latest version" }
                null
            }
        }
    }
}
