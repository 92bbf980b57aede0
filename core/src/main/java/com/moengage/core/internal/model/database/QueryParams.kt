package com.moengage.core.internal.model.database

/**
 * Parameters of a database query; a [limit] of -1 means no limit.
 */
class QueryParams(
    val projection: Array<String>,
    val whereClause: WhereClause? = null,
    val groupBy: String? = null,
    val having: String? = null,
    val orderBy: String? = null,
    val limit: Int = -1
)
