/*
 * Names the DATAPOINTS table and its columns; the index constants match positions in
 * PROJECTION_DATA_POINTS, so reordering that array means updating them.
 */
package com.moengage.core.internal.storage.database.contract

internal const val TABLE_NAME_DATA_POINTS = "DATAPOINTS"

internal const val DATA_POINT_COLUMN_NAME_GTIME = "gtime"

internal const val DATA_POINT_COLUMN_NAME_DETAILS = "details"

internal val PROJECTION_DATA_POINTS = arrayOf(
    "_id",
    DATA_POINT_COLUMN_NAME_GTIME,
    DATA_POINT_COLUMN_NAME_DETAILS
)
internal const val DATA_POINT_COLUMN_INDEX_GTIME = 1

internal const val DATA_POINT_COLUMN_INDEX_DETAILS = 2

/**
 * Neither data column has a default, so an insert must supply both for them to hold values.
 */
internal const val DDL_DATA_POINTS = "CREATE TABLE IF NOT EXISTS $TABLE_NAME_DATA_POINTS (" +
        " _id INTEGER PRIMARY KEY AUTOINCREMENT," +
        " $DATA_POINT_COLUMN_NAME_GTIME INTEGER," +
        " $DATA_POINT_COLUMN_NAME_DETAILS TEXT " +
        " ) "
