/*
 * Reports whether an AsyncTask is pending or running and, if asked, cancels it.
 */
package com.aldevex.tasks;

import android.os.AsyncTask;

import com.aldevex.util.Logger;

public class TaskUtils {

    public static final String TAG = "i";

    public static boolean cancelIfRunning(AsyncTask<?, ?, ?> task, boolean cancel) {
        // A pending task counts as running; a null task never does.
        boolean running = task != null
                && (task.getStatus() == AsyncTask.Status.RUNNING || task.getStatus() == AsyncTask.Status.PENDING);
        if (cancel && running) {
            Logger.debug(TAG, "Cancelling task: " + task.getClass().getSimpleName());
            // Interrupts the worker thread and returns what cancel reports.
            return task.cancel(true);
        } else {
            String taskName = task != null ? task.getClass().getSimpleName() : "Task";
            Logger.debug(TAG, taskName + " is running? " + running);
            // When no cancel happens (for example, cancel is false or the task has finished), the
            // result is just the running state.
            return running;
        }
    }
    
}
