package com.moengage.core.internal.model

/**
 * marker class to signify the API call was unsuccessful and has failed
 */
class ResultFailure<T>(val data: T? = null) : NetworkResult
