package com.aldevex.chat.on_boarding.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

/**
 * ["get-field", key]: the value's field key goes on in place of the value (null when it has none).
 */
public class OnBoardingGetField extends OnBoardingAction
{
    public OnBoardingGetField(JsonArray script, OnBoardingAction next)
    {
        super(script, next);
    }

    @Override
    public void evaluate(JsonElement value, OnBoardingHost host)
    {
        String key = getStringArgument(1);
        JsonElement field = value != null && value.isJsonObject() && value.getAsJsonObject().has(key)
                ? value.getAsJsonObject().get(key).deepCopy() : JsonNull.INSTANCE;
        host.proceed(next, field);
    }
}
