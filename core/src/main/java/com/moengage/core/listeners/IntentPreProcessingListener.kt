package com.moengage.core.listeners

import androidx.annotation.MainThread

/**
 * A listener that accepts empty response when intent has been pre-processed by the SDK.
 * Use this listener to know when you can resume the lifecycle of your application.
 */
fun interface IntentPreProcessingListener {

    /**
     * Triggered when the intent received by your activity has been pre-processed by the SDK.
     *
     * You can process the intent after this callback.
     */
    @MainThread
    fun onIntentReceived()
}
