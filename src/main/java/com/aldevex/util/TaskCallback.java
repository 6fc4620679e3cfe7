package com.aldevex.util;

/**
 * Lets a long-running helper ask the task it works for whether it was cancelled; an AsyncTask
 * implements it through its own isCancelled().
 */
public interface TaskCallback
{
    boolean isCancelled();
}
