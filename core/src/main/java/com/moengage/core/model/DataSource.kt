package com.moengage.core.model

import androidx.annotation.Keep

/**
 * Represents different data source used to get response
 */
@Keep
enum class DataSource {
    /**
     * Response was fetched from cache
     */
    CACHE,

    /**
     * Response was fetched from server
     */
    NETWORK
}
