package com.aldevex.chat.on_boarding.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

/**
 * ["supports", typeName, thenScript, elseScript]: runs thenScript when this app knows the step
 * type typeName, else elseScript (none goes straight on).
 */
public class OnBoardingSupports extends OnBoardingAction
{
    public OnBoardingSupports(JsonArray script, OnBoardingAction next)
    {
        super(script, next);
    }

    @Override
    public void evaluate(JsonElement value, OnBoardingHost host)
    {
        boolean supported = ActionType.getActionType(getStringArgument(1)) != null;
        host.proceed(buildBranch(getArgument(supported ? 2 : 3)), value);
    }
}
