package com.aldevex.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * An answer button of a chat step. Once the user taps one, the buttons of its row are disabled and
 * the tapped one stays selected, so an answer is given once.
 */
public class ChatButton extends AppCompatButton
{
    public ChatButton(Context context)
    {
        super(context);
    }

    public ChatButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ChatButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Back to an untapped button that takes taps again.
     */
    public void reset()
    {
        setSelected(false);
        setEnabled(true);
    }
}
