/*
 * Keeps, for each SDK instance, a set of conditions that block SDK work, and derives one
 * operational flag from that set. The companion hands out one cached manager per instance id.
 * Construction seeds the blockers from remote and init config. The evaluate methods then recheck
 * each condition against its source, add or remove it under a shared lock, and recompute the flag.
 * The top-level extensions route an SdkInstance to its manager, either to re-evaluate one blocker
 * or to read whether a blocker is absent.
 */
package com.moengage.core.internal.state

import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread
import com.moengage.core.internal.cache.CachedInstanceProvider
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.initialisation.OperationBlocker
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.internal.utils.coreRepository
import java.util.Collections

internal class SdkOperationBlockerManager(private val sdkInstance: SdkInstance) {

    private val tag = "Core_SdkOperationBlockerManager"
    /**
     * Written only inside init or under lock, but read without locking through isOperational(), so
     * it is volatile to make the latest value visible across threads; it always equals
     * operationBlockers.isEmpty() after each write.
     */
    @Volatile
    private var isOperational: Boolean = true

    /**
     * The three blockers rechecked when evaluateAndUpdateInstanceStateBlockers is called without
     * an explicit set.
     */
    private val defaultBlockers: Set<OperationBlocker> =
        mutableSetOf<OperationBlocker>().apply {
            add(OperationBlocker.ACCOUNT_SUSPENDED)
            add(OperationBlocker.SDK_DISABLED)
            add(OperationBlocker.USER_STATE_CONTEXT_INVALID)
        }
    /**
     * Besides being a synchronized set, every check-and-update happens under lock, so a blocker
     * change and the flag recompute are seen together.
     */
    private val operationBlockers: MutableSet<OperationBlocker> =
        Collections.synchronizedSet(mutableSetOf())
    private val lock = Any()

    companion object {
        private val instanceProvider =
            CachedInstanceProvider<SdkOperationBlockerManager>()

        // Keyed by instanceMeta.instanceId, so callers holding different SdkInstance objects with
        // the same id share one manager and one blocker set.
        internal fun getInstance(sdkInstance: SdkInstance): SdkOperationBlockerManager =
            instanceProvider.getOrPut(sdkInstance.instanceMeta.instanceId) {
                SdkOperationBlockerManager(sdkInstance)
            }

        internal fun removeInstance(instanceId: String) {
            instanceProvider.removeInstance(instanceId)
        }

        @VisibleForTesting
        fun clearCache() {
            instanceProvider.clear()
        }
    }

    /**
     * SDK_DISABLED is not seeded here, so isSdkEnabled() reports true until evaluateSdkStatus
     * runs. Example: app enabled and registration enabled gives {USER_STATE_CONTEXT_INVALID}, so
     * isOperational starts false until the user is found registered.
     */
    init {
        operationBlockers.apply {
            if (!sdkInstance.remoteConfig.isAppEnabled) {
                add(OperationBlocker.ACCOUNT_SUSPENDED)
            }

            if (sdkInstance.initConfig.userRegistrationConfig.isRegistrationEnabled) {
                add(OperationBlocker.USER_STATE_CONTEXT_INVALID)
            }
        }.apply {
            isOperational = operationBlockers.isEmpty()
        }
    }

    internal fun isOperational() = isOperational

    @WorkerThread
    internal fun evaluateAndUpdateInstanceStateBlockers(
        context: Context,
        blockers: Set<OperationBlocker> = defaultBlockers
    ) {
        sdkInstance.logger.log {
            "$tag evaluateAndUpdateInstanceStateBlockers() : "
        }
        // Each blocker takes the lock on its own, so another thread can observe the state between
        // two evaluations.
        blockers.forEach { blocker ->
            evaluateAndUpdateInstanceStateBlocker(context, blocker)
        }
    }

    @WorkerThread
    internal fun evaluateAndUpdateInstanceStateBlocker(
        context: Context,
        blocker: OperationBlocker
    ) {
        // Holding the lock across the source check, the set update and the flag recompute keeps
        // isBlockedBy and isNotBlockedBy from reading a half-applied change.
        synchronized(lock) {
            sdkInstance.logger.log {
                "$tag evaluateAndUpdateInstanceStateBlocker() : $blocker"
            }
            when (blocker) {
                OperationBlocker.ACCOUNT_SUSPENDED -> {
                    if (isAccountActive()) {
                        sdkInstance.logger.log {
                            "$tag evaluateAndUpdateInstanceStateBlocker() : Account is active."
                        }
                        operationBlockers.remove(blocker)
                    } else {
                        sdkInstance.logger.log {
                            "$tag evaluateAndUpdateInstanceStateBlocker() : Account is suspended."
                        }
                        operationBlockers.add(blocker)
                    }
                }

                OperationBlocker.SDK_DISABLED -> {
                    if (isSdkEnabled(context)) {
                        sdkInstance.logger.log {
                            "$tag evaluateAndUpdateInstanceStateBlocker() : SDK is enabled."
                        }
                        operationBlockers.remove(blocker)
                    } else {
                        sdkInstance.logger.log {
                            "$tag evaluateAndUpdateInstanceStateBlocker() : SDK is disabled."
                        }
                        operationBlockers.add(blocker)
                    }
                }

                OperationBlocker.USER_STATE_CONTEXT_INVALID -> {
                    if (isUserStateContextValid(context)) {
                        sdkInstance.logger.log {
                            "$tag evaluateAndUpdateInstanceStateBlocker() : User state context is valid."
                        }
                        operationBlockers.remove(blocker)
                    } else {
                        sdkInstance.logger.log {
                            "$tag evaluateAndUpdateInstanceStateBlocker() : User state context is invalid."
                        }
                        operationBlockers.add(blocker)
                    }
                }
            }
            // Recomputed after every evaluation, whether the blocker was added or removed;
            // removing the last remaining blocker turns the flag back to true.
            isOperational = operationBlockers.isEmpty()
        }
    }

    fun isBlockedBy(blocker: OperationBlocker): Boolean {
        return synchronized(lock) {
            operationBlockers.contains(blocker)
        }
    }

    fun isNotBlockedBy(blocker: OperationBlocker): Boolean {
        return synchronized(lock) {
            operationBlockers.contains(blocker).not()
        }
    }

    @VisibleForTesting
    internal fun isAccountActive(): Boolean {
        return sdkInstance.remoteConfig.isAppEnabled
    }

    @VisibleForTesting
    internal fun isSdkEnabled(context: Context): Boolean {
        // Reads the stored SDK status through the repository for this context, which is why the
        // evaluate paths are marked for a worker thread.
        return sdkInstance.coreRepository(context).getSdkStatus().isEnabled
    }

    @VisibleForTesting
    internal fun isUserStateContextValid(context: Context): Boolean {
        return CoreUtils.isUserRegistered(context, sdkInstance)
    }
}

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

/**
 * Reads the cached blocker set only and does not re-evaluate; the result reflects the last
 * evaluation or the seeding in init.
 */
internal fun SdkInstance.isAccountActive() =
    getSdkOperationBlockerManager().isNotBlockedBy(blocker = OperationBlocker.ACCOUNT_SUSPENDED)

internal fun SdkInstance.isSdkEnabled() =
    getSdkOperationBlockerManager().isNotBlockedBy(blocker = OperationBlocker.SDK_DISABLED)

internal fun SdkInstance.isSdkUserContextValid() =
    getSdkOperationBlockerManager()
        .isNotBlockedBy(blocker = OperationBlocker.USER_STATE_CONTEXT_INVALID)

/**
 * Ignores account suspension and checks only SDK status and user context; each operand fetches the
 * manager and locks separately, so the two reads are not one atomic snapshot.
 */
internal fun SdkInstance.isUserActivityAllowed() = isSdkEnabled() && isSdkUserContextValid()

/**
 * Unlike isOperational, this leaves out the user-context blocker, so it can be true while
 * USER_STATE_CONTEXT_INVALID is still in the set.
 */
internal fun SdkInstance.isInstanceOperational(): Boolean = isAccountActive() && isSdkEnabled()

/**
 * True only when no blocker of any kind is present, read from the volatile flag without taking the
 * lock.
 */
internal fun SdkInstance.isOperational() = getSdkOperationBlockerManager().isOperational()
