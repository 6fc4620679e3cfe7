package com.aldevex.apis.mra.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a photo change: whether it succeeded and the server's error messages.
 */
public class ImageUpdate
{
    private List<String> errorMessages = new ArrayList<String>();
    private boolean success;

    public void addErrorMessage(String message)
    {
        errorMessages.add(message);
    }

    public List<String> getErrorMessages()
    {
        return errorMessages;
    }

    /**
     * The error messages joined by line breaks; "" when there are none.
     */
    public String getErrorMessage()
    {
        return TextUtils.join("\n", errorMessages);
    }

    public boolean isSuccess()
    {
        return success;
    }

    public void setSuccess(boolean success)
    {
        this.success = success;
    }
}
