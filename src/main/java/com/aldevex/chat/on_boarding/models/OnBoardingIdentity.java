package com.aldevex.chat.on_boarding.models;

import com.google.gson.JsonElement;

/**
 * ["identity"]: goes on with the value unchanged, e.g. as the branch that does nothing.
 */
public class OnBoardingIdentity extends OnBoardingAction
{
    public OnBoardingIdentity(OnBoardingAction next)
    {
        super(buildScript(ActionType.IDENTITY), next);
    }

    @Override
    public void evaluate(JsonElement value, OnBoardingHost host)
    {
        host.proceed(next, value);
    }
}
