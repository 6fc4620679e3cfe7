package com.aldevex.chat.on_boarding.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * ["list", field, title, item...]: the user picks one item, each a label and the value to store
 * (the label itself when none), and the value goes on with field set to it.
 */
public class OnBoardingList extends OnBoardingChoice
{
    public OnBoardingList(JsonArray script, OnBoardingAction next)
    {
        super(script, next, 3);
    }

    @Override
    public void evaluate(JsonElement value, OnBoardingHost host)
    {
        pendingValue = value;
        host.showActionSheet(this, getStringArgument(2), labels);
    }

    @Override
    protected void onSelected(String label, JsonElement target, JsonElement value, OnBoardingHost host)
    {
        JsonObject result = copyObject(value);
        result.add(getStringArgument(1), target != null ? target.deepCopy() : new JsonPrimitive(label));
        host.proceed(next, result);
    }
}
