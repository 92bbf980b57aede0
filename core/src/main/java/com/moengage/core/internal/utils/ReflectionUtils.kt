package com.moengage.core.internal.utils

import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger

/**
 * Attempts to create an instance of [T] from the class at [classPath] using its declared no-arg constructor.
 * Useful for loading optional modules that may not be present on the classpath.
 *
 * @param classPath The fully-qualified class name to load and instantiate.
 * @return An instance of [T] if the class exists on the classpath, `null` otherwise.
 */
internal inline fun <reified T> createInstance(classPath: String): T? {
    return try {
        // Returns null for a missing class, a class with no no-arg constructor, a constructor that
        // throws, or a class that is not a T, since the cast is checked for a reified T and every
        // Throwable is caught.
        Class.forName(classPath).getDeclaredConstructor().newInstance() as T
    } catch (t: Throwable) {
        Logger.print(LogLevel.INFO) { "createInstance() : $classPath not available" }
        null
    }
}
