package com.aldevex.fragments;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Vertical layout of a conversation's messages; with stackFromEnd a short conversation sits at the
 * bottom, next to the input, like the newest message of a long one.
 */
public class ConversationLayoutManager extends LinearLayoutManager
{
    public ConversationLayoutManager(Context context, boolean stackFromEnd)
    {
        super(context, VERTICAL, false);
        setStackFromEnd(stackFromEnd);
    }
}
