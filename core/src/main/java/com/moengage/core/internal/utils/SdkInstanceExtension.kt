package com.moengage.core.internal.utils

import android.content.Context
import com.moengage.core.internal.CoreController
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.BaseData
import com.moengage.core.internal.notifier.model.TaskData
import com.moengage.core.internal.notifier.model.TaskType
import com.moengage.core.internal.repository.CoreCache
import com.moengage.core.internal.repository.CoreRepository
import com.moengage.core.internal.storage.ConfigurationCache
import com.moengage.core.model.IntegrationPartner

internal fun SdkInstance.configurationCache(): ConfigurationCache {
    return CoreInstanceProvider.getConfigurationCache(this)
}

internal fun SdkInstance.coreRepository(context: Context): CoreRepository {
    return CoreInstanceProvider.getRepositoryForInstance(context, this)
}

internal val SdkInstance.coreController: CoreController
    get() = CoreInstanceProvider.getControllerForInstance(this)

internal fun SdkInstance.cache(): CoreCache {
    return CoreInstanceProvider.getCacheForInstance(this)
}

/**
 * Runs task inline and returns its result when observerData does not ask for async handling.
 * Otherwise taskHandler gets the task, the handler's return value is returned, and the task's own
 * result is lost.
 */
internal inline fun <T> SdkInstance.handleStateObserverTask(
    observerData: BaseData,
    taskType: TaskType,
    taskData: TaskData = TaskData.EmptyTaskData(),
    crossinline task: () -> T
): Any? {
    if (!observerData.shouldHandleAsync) {
        return task()
    }
    return when (taskType) {
        TaskType.SUBMIT_JOB -> {
            // Job task types need JobTaskData here. The default EmptyTaskData fails this cast with
            // a ClassCastException.
            with(taskData as TaskData.JobTaskData) {
                taskHandler.submit(
                    Job(
                        jobTag,
                        isSingleInstanceJob,
                        Runnable { task.invoke() } // run it async
                    )
                )
            }
        }

        TaskType.SUBMIT_RUNNABLE -> {
            taskHandler.submitRunnable(
                Runnable {
                    task.invoke()
                } // run it async
            )
        }

        TaskType.EXECUTE_JOB -> {
            with(taskData as TaskData.JobTaskData) {
                taskHandler.execute(
                    Job(
                        jobTag,
                        isSingleInstanceJob,
                        Runnable { task.invoke() } // run it async
                    )
                )
            }
        }

        TaskType.EXECUTE_RUNNABLE -> {
            taskHandler.executeRunnable(
                Runnable {
                    task.invoke()
                } // run it async
            )
        }
    }
}

/**
 * Utility method to determine if any of the supported partner integrations is enabled or not.
 *
 * Current supported partnerships :
 * 1. SEGMENT - [IntegrationPartner.SEGMENT]
 * 2. MPARTICLE - [IntegrationPartner.M_PARTICLE]
 * */
internal val SdkInstance.hasPartnerIntegration: Boolean
    get() {
        // Only SEGMENT and M_PARTICLE count. Any other partner, or no partner at all, gives false.
        // The check itself is the function of the same name in Extensions.kt.
        return hasPartnerIntegration()
    }
