/*
 * Names the SQLite table that stores crash records and its columns, with the statement that
 * creates it. The projection fixes the column order that query cursors return, so readers use the
 * index constants to fetch values by position.
 */
package com.moengage.core.internal.storage.database.contract

internal const val TABLE_NAME_CRASH_DATA = "CRASH_DATA"

internal const val CRASH_DATA_COLUMN_NAME_TRACE = "trace"

internal const val CRASH_DATA_COLUMN_NAME_CRASH_TIME = "crash_time"

internal const val CRASH_DATA_COLUMN_NAME_CRASH_ID = "crash_id"

internal val CRASH_DATA_PROJECTION = arrayOf(
    "_id",
    CRASH_DATA_COLUMN_NAME_TRACE,
    CRASH_DATA_COLUMN_NAME_CRASH_TIME,
    CRASH_DATA_COLUMN_NAME_CRASH_ID
)
/**
 * These indexes are positions in CRASH_DATA_PROJECTION: _id is at 0, so trace is 1, crash time 2
 * and crash id 3.
 */
internal const val CRASH_DATA_COLUMN_INDEX_TRACE = 1

internal const val CRASH_DATA_COLUMN_INDEX_CRASH_TIME = 2

internal const val CRASH_DATA_COLUMN_INDEX_CRASH_ID = 3

/**
 * IF NOT EXISTS lets this run on a database that already has the table, without error.
 */
internal const val DDL_CRASH_DATA = "CREATE TABLE IF NOT EXISTS $TABLE_NAME_CRASH_DATA (" +
        " _id INTEGER PRIMARY KEY," +
        " $CRASH_DATA_COLUMN_NAME_TRACE TEXT," +
        " $CRASH_DATA_COLUMN_NAME_CRASH_TIME INTEGER," +
        " $CRASH_DATA_COLUMN_NAME_CRASH_ID TEXT " +
        " ) "
