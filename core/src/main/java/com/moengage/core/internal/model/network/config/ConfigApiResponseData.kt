/*
 * Wraps the config API response text in an inline value class, avoiding a separate wrapper object
 * where the compiler can inline it.
 */
package com.moengage.core.internal.model.network.config

@JvmInline
internal value class ConfigApiResponseData(
    val data: String
)
