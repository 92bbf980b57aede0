package com.moengage.core.internal.model

/**
 * Runtime state of an SDK instance.
 */
internal class InstanceState {

    @Volatile
    private var isInitialized = false

    fun isInitialized(): Boolean = isInitialized

    fun updateInitializationState(isInitialized: Boolean) {
        this.isInitialized = isInitialized
    }
}
