package com.moengage.core.internal.utils

import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger

/**
 * Common utility functions used by multiple workflows.
 */
internal class CoreUtility {
    private val tag = "Core_CoreUtility"

    /**
     * Inspects whether classes is on classpath or not.
     *
     * @return True if all the classes is on classpath, else false.
     */
    fun verifyClassOnPath(classPaths: Array<String>): Boolean {
        return try {
            classPaths.forEach {
                // Passing false only looks the class up without running its static initializers.
                Class.forName(it, false, javaClass.classLoader)
            }
            // Reached only when every name loads; the first missing class ends the loop.
            return true
        } catch (t: Throwable) {
            Logger.print(LogLevel.ERROR) {
                "$tag verifyClassOnPath() : One of the ${classPaths.contentToString()} not found."
            }
            false
        }
    }
}
