package com.moengage.core.internal.model

/**
 * Base return type for all API calls.
 */
interface NetworkResult
