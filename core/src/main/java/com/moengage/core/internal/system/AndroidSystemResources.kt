package com.moengage.core.internal.system

// Provides a lazily instantiated main-thread handler for Android platform
internal class AndroidSystemResources : SystemResources {

    /**
     * The Handler is only built on first access; lazy's default synchronized mode gives every
     * caller the same instance.
     */
    override val mainThreadHandler: MainThreadHandler by lazy { AndroidMainThreadHandler() }
}
