package com.moengage.core.internal.rest

/**
 * The class when a Rest API is success. In this case the client
 * and server were able to communicate successfully.
 *
 * @property data Response data for Rest API
 */
class ResponseSuccess(val data: String) : NetworkResponse
