@file:JvmName("SdkOperationBlockerManagerKt")

package com.moengage.core.internal.state

import android.content.Context
import androidx.annotation.WorkerThread
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.initialisation.OperationBlocker

/**
 * All helpers in this file share the manager cached for this instance id, so they see the same
 * blocker set.
 */
internal fun SdkInstance.getSdkOperationBlockerManager() =
    SdkOperationBlockerManager.getInstance(sdkInstance = this)

internal fun SdkInstance.evaluateAccountSuspension(context: Context) {
    getSdkOperationBlockerManager()
        .evaluateAndUpdateInstanceStateBlocker(
            context = context,
            blocker = OperationBlocker.ACCOUNT_SUSPENDED
        )
}

@WorkerThread
internal fun SdkInstance.evaluateSdkStatus(context: Context) {
    getSdkOperationBlockerManager()
        .evaluateAndUpdateInstanceStateBlocker(
            context = context,
            blocker = OperationBlocker.SDK_DISABLED
        )
}

@WorkerThread
internal fun SdkInstance.evaluateUserContext(context: Context) {
    getSdkOperationBlockerManager()
        .evaluateAndUpdateInstanceStateBlocker(
            context = context,
            blocker = OperationBlocker.USER_STATE_CONTEXT_INVALID
        )
}

internal fun SdkInstance.isAccountActive() =
    getSdkOperationBlockerManager().isNotBlockedBy(blocker = OperationBlocker.ACCOUNT_SUSPENDED)

internal fun SdkInstance.isSdkEnabled() =
    getSdkOperationBlockerManager().isNotBlockedBy(blocker = OperationBlocker.SDK_DISABLED)

internal fun SdkInstance.isSdkUserContextValid() =
    getSdkOperationBlockerManager()
        .isNotBlockedBy(blocker = OperationBlocker.USER_STATE_CONTEXT_INVALID)

/**
 * Does not check account suspension. Activity is allowed with a suspended account as long as the
 * SDK is enabled and the user context is valid.
 */
internal fun SdkInstance.isUserActivityAllowed() = isSdkEnabled() && isSdkUserContextValid()

/**
 * Unlike isOperational, this ignores the user state context blocker.
 */
internal fun SdkInstance.isInstanceOperational(): Boolean = isAccountActive() && isSdkEnabled()

/**
 * True only when no blocker is present, including the user state context one.
 */
internal fun SdkInstance.isOperational() = getSdkOperationBlockerManager().isOperational()
