/*
 * Reports a failed task, named by an int, with a title and a message. It also builds an
 * AlertDialog.Builder in the app's alert theme from that text.
 */
package com.aldevex.events;

import android.app.AlertDialog;
import android.content.Context;

import com.aldevex.R;

public class ErrorEvent
{
    private int task;
    private String title;
    private String message;

    public ErrorEvent(int task, String title, String message)
    {
        this.task = task;
        this.title = title;
        this.message = message;
    }

    public int getTask()
    {
        return task;
    }

    /**
     * A dialog builder holding the event's title and message; the caller adds the buttons.
     */
    public static AlertDialog.Builder createDialogBuilder(Context context, ErrorEvent event)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AlertDialog);
        // Title and message have no getters, so in the shown code this builder is the only reader
        // of them.
        builder.setTitle(event.title);
        builder.setMessage(event.message);
        return builder;
    }
}
