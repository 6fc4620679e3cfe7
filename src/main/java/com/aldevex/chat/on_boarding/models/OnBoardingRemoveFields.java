/*
 * Copies the value as an object, removes each key named by an argument from the copy, and passes
 * the copy to the next step.
 */
package com.aldevex.chat.on_boarding.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * ["remove-fields", key...]: the value goes on without those fields.
 */
public class OnBoardingRemoveFields extends OnBoardingAction
{
    public OnBoardingRemoveFields(JsonArray script, OnBoardingAction next)
    {
        super(script, next);
    }

    @Override
    public void evaluate(JsonElement value, OnBoardingHost host)
    {
        JsonObject result = copyObject(value);
        for (int i = 1; i < script.size(); i++)
        {
            String key = getStringArgument(i);
            // A null argument is skipped, and a key the copy does not hold is left alone.
            if (key != null)
            {
                result.remove(key);
            }
        }
        host.proceed(next, result);
    }
}
