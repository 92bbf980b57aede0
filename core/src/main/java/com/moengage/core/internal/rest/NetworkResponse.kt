package com.moengage.core.internal.rest

/**
 * Result of a network call: either [ResponseSuccess] or [ResponseFailure].
 */
sealed interface NetworkResponse
