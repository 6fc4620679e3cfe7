package com.aldevex.chat.models;

import com.google.gson.annotations.SerializedName;

/**
 * The name-check service's verdict on one contact's full name, as Gson reads it.
 */
public class ContactVerification
{
    @SerializedName("full_name")
    private String fullName;

    @SerializedName("valid")
    private boolean valid;

    public String getFullName()
    {
        return fullName;
    }

    public boolean isValid()
    {
        return valid;
    }
}
