package com.aldevex.chat.on_boarding.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

/**
 * ["action-sheet", title, option...]: the options in an action sheet, each a label and the script
 * picking it runs (none goes straight on).
 */
public class OnBoardingActionSheet extends OnBoardingChoice
{
    public OnBoardingActionSheet(JsonArray script, OnBoardingAction next)
    {
        super(script, next, 2);
    }

    @Override
    public void evaluate(JsonElement value, OnBoardingHost host)
    {
        pendingValue = value;
        host.showActionSheet(this, getStringArgument(1), labels);
    }

    @Override
    protected void onSelected(String label, JsonElement target, JsonElement value, OnBoardingHost host)
    {
        host.proceed(buildBranch(target), value);
    }
}
