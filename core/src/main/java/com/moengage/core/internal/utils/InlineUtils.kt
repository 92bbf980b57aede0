package com.moengage.core.internal.utils

/**
 * Executes [value] only if the [condition] is `true`. Returns the result
 * of [value], otherwise [defaultValue] without evaluating the lambda.
 *
 * Usage:
 * ```
 * val result = getIfOrDefault(condition = featureEnabled, defaultValue = 0) {
 *     computeExpensiveValue()
 * }
 * ```
 */
internal inline fun <T> getIfOrDefault(
    condition: Boolean,
    defaultValue: T? = null,
    value: () -> T,
): T? {
    // The lambda runs only when condition is true. The result stays nullable because defaultValue
    // defaults to null.
    return if (condition) {
        value()
    } else {
        defaultValue
    }
}
