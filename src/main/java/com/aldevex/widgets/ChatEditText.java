/*
 * An AppCompatEditText with no behaviour of its own: each of its three constructors hands its
 * arguments unchanged to the matching superclass constructor, so XML attributes and styles apply
 * as usual.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * The message input of a chat screen.
 */
public class ChatEditText extends AppCompatEditText
{
    public ChatEditText(Context context)
    {
        super(context);
    }

    public ChatEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ChatEditText(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }
}
