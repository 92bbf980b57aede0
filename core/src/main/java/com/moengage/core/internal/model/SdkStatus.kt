/*
 * Carries one flag telling whether the SDK is currently enabled.
 */
package com.moengage.core.internal.model

data class SdkStatus(val isEnabled: Boolean)
