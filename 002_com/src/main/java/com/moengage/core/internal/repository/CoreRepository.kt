package com.moengage.core.internal.repository

/**
 * A top-level constant, so it can be used without a CoreRepository.
 */
const val NETWORK_REQUEST_DISABLED_EXCEPTION_ERROR_CODE = 1000
