package com.moengage.core.internal.rest

import kotlinx.serialization.Serializable

/**
 * The class when a Rest API is success. In this case the client
 * and server were able to communicate successfully.
 *
 * @property data Response data for Rest API
 */
@Serializable
class ResponseSuccess(val data: String) : NetworkResponse
