package com.aldevex.chat.on_boarding.models;

import com.google.gson.JsonElement;

/**
 * The chat server's answer to an on-boarding request: the step its script starts with (null
 * without a script), the value it returned, and whether it rejected the user's input.
 */
public class OnBoardingResult
{
    private final OnBoardingAction next;
    private final JsonElement value;
    private final boolean userError;

    public OnBoardingResult(OnBoardingAction next, JsonElement value, boolean userError)
    {
        this.next = next;
        this.value = value;
        this.userError = userError;
    }

    public OnBoardingAction getNext()
    {
        return next;
    }

    public JsonElement getValue()
    {
        return value;
    }

    public boolean isUserError()
    {
        return userError;
    }
}
