/*
 * Reports the progress of a task named by an int. The one-argument constructor leaves progress at
 * 0.0.
 */
package com.aldevex.events;

public class ProgressEvent
{
    private int task;
    private double progress;

    public ProgressEvent(int task)
    {
        this.task = task;
    }

    public ProgressEvent(int task, double progress)
    {
        this.task = task;
        this.progress = progress;
    }

    public int getTask()
    {
        return task;
    }

    public double getProgress()
    {
        return progress;
    }
}
