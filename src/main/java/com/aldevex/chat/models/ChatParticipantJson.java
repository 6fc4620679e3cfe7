/*
 * Gson fills these fields from the hyphenated JSON keys named in each SerializedName; the class
 * offers only getters, so a read profile is never changed in place.
 */
package com.aldevex.chat.models;

import com.google.gson.annotations.SerializedName;

/**
 * The chat server's profile of the signed-in user, as Gson reads it from a login or profile
 * response's "value".
 */
public class ChatParticipantJson
{
    @SerializedName("profile")
    private String profile;

    @SerializedName("first-name")
    private String firstName;

    @SerializedName("last-name")
    private String lastName;

    @SerializedName("email")
    private String email;

    @SerializedName("sms")
    private String sms;

    /**
     * Gson runs the implicit no-argument constructor, so a response without "visible" leaves this
     * true.
     */
    @SerializedName("visible")
    private boolean visible = true;

    @SerializedName("php-session-id")
    private String phpSessionId;

    public String getProfile()
    {
        return profile;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public String getLastName()
    {
        return lastName;
    }

    public String getEmail()
    {
        return email;
    }

    public String getSms()
    {
        return sms;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public String getPhpSessionId()
    {
        return phpSessionId;
    }
}
