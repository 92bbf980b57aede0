package com.moengage.core.internal.model

/**
 * marker class to signify the API call was successful, carrying its [data]
 */
class ResultSuccess<T>(val data: T) : NetworkResult
