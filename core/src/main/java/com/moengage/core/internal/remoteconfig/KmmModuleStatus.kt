package com.moengage.core.internal.remoteconfig

/**
 * Remote status of the KMM modules.
 *
 * @property isConditionEvaluatorEnabled true when the condition evaluator module may be used.
 */
data class KmmModuleStatus(val isConditionEvaluatorEnabled: Boolean)
