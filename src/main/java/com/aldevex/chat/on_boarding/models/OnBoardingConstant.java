package com.aldevex.chat.on_boarding.models;

import com.google.gson.JsonElement;

/**
 * ["constant", value]: the script's value replaces the value built so far.
 */
public class OnBoardingConstant extends OnBoardingAction
{
    public OnBoardingConstant(JsonElement constant, OnBoardingAction next)
    {
        super(buildScript(ActionType.CONSTANT, copyOrNull(constant)), next);
    }

    @Override
    public void evaluate(JsonElement value, OnBoardingHost host)
    {
        host.proceed(next, getArgument(1).deepCopy());
    }
}
