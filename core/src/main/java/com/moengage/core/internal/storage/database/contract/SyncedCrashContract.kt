/*
 * Names a second table that stores a crash trace with a synced time, plus its projection and
 * CREATE statement, laid out like the crash data table.
 */
package com.moengage.core.internal.storage.database.contract

internal const val TABLE_NAME_SYNCED_CRASHES = "SYNCED_CRASHES"

internal const val SYNCED_CRASH_COLUMN_NAME_TRACE = "trace"

internal const val SYNCED_CRASH_COLUMN_NAME_SYNCED_TIME = "synced_time"

internal val SYNCED_CRASHES_PROJECTION = arrayOf(
    "_id",
    SYNCED_CRASH_COLUMN_NAME_TRACE,
    SYNCED_CRASH_COLUMN_NAME_SYNCED_TIME
)
/**
 * These are positions in SYNCED_CRASHES_PROJECTION, where _id is 0, so trace is 1.
 */
internal const val SYNCED_CRASH_COLUMN_INDEX_TRACE = 1

internal const val SYNCED_CRASH_COLUMN_INDEX_SYNCED_TIME = 2

/**
 * IF NOT EXISTS keeps repeated creation from failing.
 */
internal const val DDL_SYNCED_CRASHES = "CREATE TABLE IF NOT EXISTS $TABLE_NAME_SYNCED_CRASHES (" +
        " _id INTEGER PRIMARY KEY," +
        " $SYNCED_CRASH_COLUMN_NAME_TRACE TEXT," +
        " $SYNCED_CRASH_COLUMN_NAME_SYNCED_TIME INTEGER " +
        " ) "
