/*
 * Checked exception that can carry a title along with its message; getTitle falls back to "Error"
 * when no title was given.
 */
package com.aldevex.exceptions;

import android.text.TextUtils;

public class AldeVexException extends Exception
{
    private static final long serialVersionUID = -7156279983634923229L;
    private String mTitle;

    public AldeVexException(String msg)
    {
        super(msg);
    }

    public AldeVexException(String title, String message)
    {
        super(message);
        mTitle = title;
    }

    public String getTitle()
    {
        // Covers both the one-argument constructor, which leaves the title null, and an empty
        // title string.
        if(TextUtils.isEmpty(mTitle)) {
            return "Error";
        }

        return mTitle;
    }
}
