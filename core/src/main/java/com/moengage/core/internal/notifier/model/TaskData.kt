package com.moengage.core.internal.notifier.model

/**
 * Extra data needed to run an observer task of a given [TaskType].
 */
internal sealed class TaskData {

    class EmptyTaskData : TaskData()

    /**
     * Used for [TaskType.SUBMIT_JOB] and [TaskType.EXECUTE_JOB].
     */
    class JobTaskData(val jobTag: String, val isSingleInstanceJob: Boolean) : TaskData()
}
