package com.moengage.core.listeners

import androidx.annotation.MainThread
import com.moengage.core.model.AccountMeta

/**
 * Notifies when the SDK is initialised.
 */
fun interface SDKInitialisedListener {

    /**
     * Triggered when the SDK is initialised.
     */
    @MainThread
    fun onInitialised(accountMeta: AccountMeta)
}
