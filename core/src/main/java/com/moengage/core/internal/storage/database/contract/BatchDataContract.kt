/*
 * Names the BATCH_DATA table and its columns. Each index constant is a column position within
 * PROJECTION_BATCH_DATA, where _id sits at 0, so a cursor queried with that projection reads the
 * batch text at 1, the retry count at 2 and the reason at 3.
 */
package com.moengage.core.internal.storage.database.contract

internal const val TABLE_NAME_BATCH_DATA = "BATCH_DATA"

internal const val BATCH_DATA_COLUMN_NAME_DATA = "batch_data"

internal const val BATCH_DATA_COLUMN_NAME_RETRY_COUNT = "retry_count"

internal const val BATCH_DATA_COLUMN_NAME_RETRY_REASON = "retry_reason"

internal val PROJECTION_BATCH_DATA = arrayOf(
    "_id",
    BATCH_DATA_COLUMN_NAME_DATA,
    BATCH_DATA_COLUMN_NAME_RETRY_COUNT,
    BATCH_DATA_COLUMN_NAME_RETRY_REASON
)
internal const val BATCH_DATA_COLUMN_INDEX_DATA = 1

internal const val BATCH_DATA_COLUMN_INDEX_RETRY_COUNT = 2

internal const val BATCH_DATA_COLUMN_INDEX_RETRY_REASON = 3

/**
 * An insert that leaves retry_count out stores 0 there.
 */
internal const val DDL_BATCH_DATA = "CREATE TABLE IF NOT EXISTS $TABLE_NAME_BATCH_DATA (" +
        " _id INTEGER PRIMARY KEY AUTOINCREMENT," +
        " $BATCH_DATA_COLUMN_NAME_DATA TEXT," +
        " $BATCH_DATA_COLUMN_NAME_RETRY_COUNT INTEGER DEFAULT 0," +
        " $BATCH_DATA_COLUMN_NAME_RETRY_REASON TEXT " +
        " ) "
