package com.moengage.core.internal.rest

import kotlinx.serialization.Serializable

/**
 * The class when a Rest API failure. This could be due to failure at Client or Server.
 *
 * @property errorCode Error Code
 * @property errorMessage Error Message
 */
@Serializable
class ResponseFailure(
    val errorCode: Int,
    val errorMessage: String
) : NetworkResponse
