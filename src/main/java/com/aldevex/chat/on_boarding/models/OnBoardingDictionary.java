package com.aldevex.chat.on_boarding.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * ["dictionary", key]: the value goes on wrapped in an object under key.
 */
public class OnBoardingDictionary extends OnBoardingAction
{
    public OnBoardingDictionary(JsonArray script, OnBoardingAction next)
    {
        super(script, next);
    }

    @Override
    public void evaluate(JsonElement value, OnBoardingHost host)
    {
        JsonObject result = new JsonObject();
        result.add(getStringArgument(1), copyOrNull(value));
        host.proceed(next, result);
    }
}
