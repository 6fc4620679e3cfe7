package com.aldevex.chat.on_boarding.models;

import com.google.gson.JsonElement;

/**
 * The end of a script: hands the value built to the host.
 */
public class OnBoardingTerminator extends OnBoardingAction
{
    public OnBoardingTerminator()
    {
        super(null, null);
    }

    @Override
    public void evaluate(JsonElement value, OnBoardingHost host)
    {
        host.complete(value);
    }
}
