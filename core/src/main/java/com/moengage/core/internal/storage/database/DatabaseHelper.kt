/*
 * Creates the instance's SQLite schema through Android's SQLiteOpenHelper. The first open of a
 * database with no stored version runs onCreate, which executes each statement of tables in list
 * order. A database stored at a version lower than DATABASE_VERSION gets onUpgrade, which reruns
 * the same list. Nothing is opened here: the helper opens the database only when a caller asks it
 * for a readable or writable one.
 */
package com.moengage.core.internal.storage.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.storage.database.contract.DDL_ATTRIBUTE_CACHE
import com.moengage.core.internal.storage.database.contract.DDL_BATCH_DATA
import com.moengage.core.internal.storage.database.contract.DDL_CRASH_DATA
import com.moengage.core.internal.storage.database.contract.DDL_CUSTOM_DEVICE_ATTRIBUTES
import com.moengage.core.internal.storage.database.contract.DDL_DATA_POINTS
import com.moengage.core.internal.storage.database.contract.DDL_DEVICE_ATTRIBUTES
import com.moengage.core.internal.storage.database.contract.DDL_EXPERIENCE_META
import com.moengage.core.internal.storage.database.contract.DDL_EXPERIENCE_PAYLOAD
import com.moengage.core.internal.storage.database.contract.DDL_KEY_VALUE_STORE
import com.moengage.core.internal.storage.database.contract.DDL_SYNCED_CRASHES
import com.moengage.core.internal.storage.database.contract.DDL_UNIVERSAL_LINK_DATA_POINTS

/**
 * Raising this value sends every existing database to onUpgrade on its next open; while it is 1, a
 * database is either new or already current, so only onCreate ever runs.
 */
private const val DATABASE_VERSION = 1

/**
 * Creates the SDK's tables in the instance's database.
 */
internal class DatabaseHelper(
    context: Context,
    databaseName: String,
    private val sdkInstance: SdkInstance
) : SQLiteOpenHelper(context, databaseName, null, DATABASE_VERSION) {

    private val tag = "Core_DatabaseHelper"

    /**
     * A new table must be added to this list to be created both in new databases and in upgraded
     * ones.
     */
    private val tables = listOf(
        DDL_DATA_POINTS,
        DDL_BATCH_DATA,
        DDL_ATTRIBUTE_CACHE,
        DDL_KEY_VALUE_STORE,
        DDL_DEVICE_ATTRIBUTES,
        DDL_CUSTOM_DEVICE_ATTRIBUTES,
        DDL_CRASH_DATA,
        DDL_SYNCED_CRASHES,
        DDL_EXPERIENCE_META,
        DDL_EXPERIENCE_PAYLOAD,
        DDL_UNIVERSAL_LINK_DATA_POINTS
    )

    override fun onCreate(db: SQLiteDatabase) {
        sdkInstance.logger.log { "$tag onCreate() : creating tables" }
        tables.forEach { db.execSQL(it) }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        sdkInstance.logger.log { "$tag onUpgrade() : $oldVersion -> $newVersion" }
        // Every statement is CREATE TABLE IF NOT EXISTS, so only missing tables are added.
        tables.forEach { db.execSQL(it) }
    }
}
