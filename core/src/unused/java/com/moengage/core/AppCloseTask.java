/*
 * Runs app-close handling as an SDK task: execute() gets the dispatcher for the task's context,
 * calls its onAppClose, and returns the inherited task result.
 */
package com.moengage.core;

import android.content.Context;

import androidx.annotation.RestrictTo;

import com.moengage.core.executor.SDKTask;
import com.moengage.core.executor.TaskResult;

/**
 * AppCloseTask class. Calls on App close
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AppCloseTask extends SDKTask {

    private static final String TAG = "Core_AppCloseTask";

    public AppCloseTask(Context context) {
        super(context);
    }

    @Override
    public TaskResult execute() {

        try {

            Logger.v(TAG + " execute() : ");

            MoEDispatcher eventDispatcher = MoEDispatcher.getInstance(context);
            eventDispatcher.onAppClose();
        } catch (Exception e) {
            // Any exception is logged and swallowed, so execute() still reaches the return and
            // hands back the task result.
            Logger.e(TAG + " execute() : Exception: ", e);
        }

        return this.taskResult;
    }

    @Override
    public String getTaskTag() {
        // Fixed tag that identifies this task as the app-close task.
        return "APP_CLOSE";
    }

    @Override
    public boolean isSynchronous() {
        return false;
    }
}
