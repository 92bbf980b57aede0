/*
 * Immutable instance identity: an id plus default-instance and test-environment flags.
 */
package com.moengage.core.internal.model

class InstanceMeta(
    val instanceId: String,
    val isDefaultInstance: Boolean,
    val isTestEnvironment: Boolean
)
