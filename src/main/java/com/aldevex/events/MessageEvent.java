package com.aldevex.events;

import android.text.TextUtils;

public class MessageEvent
{
    private int resId = -1;
    private int subResId = -1;
    private CharSequence text;
    private CharSequence subText;
    private boolean sticky;

    /**
     * @param resId   The resource id of a message to display
     * @param subResId The resource id of a message to display
     * @param sticky  If this event is to be used sticky or not
     */
    public MessageEvent(int resId, int subResId, boolean sticky)
    {
        this.resId = resId;
        this.subResId = subResId;
        this.sticky = sticky;
    }

    public MessageEvent(CharSequence text, CharSequence subText, boolean sticky)
    {
        this.text = text;
        this.subText = subText;
        this.sticky = sticky;
    }

    public MessageEvent(int resId)
    {
        this(resId, false);
    }

    public MessageEvent(CharSequence text)
    {
        this(text, false);
    }

    public MessageEvent(int resId, boolean sticky)
    {
        this(resId, -1, sticky);
    }

    public MessageEvent(CharSequence text, boolean sticky)
    {
        this(text, null, sticky);
    }

    public int getResId()
    {
        return resId;
    }

    public int getSubResId()
    {
        return subResId;
    }

    public CharSequence getText()
    {
        return text;
    }

    public CharSequence getSubText()
    {
        return subText;
    }

    public boolean hasContent()
    {
        return !TextUtils.isEmpty(text) || resId != -1;
    }

    public boolean hasResId()
    {
        return resId != -1;
    }

    public boolean isSticky()
    {
        return sticky;
    }
}
