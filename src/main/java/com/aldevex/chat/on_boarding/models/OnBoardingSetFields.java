/*
 * Copies the value as an object and, for each object argument in turn, puts a deep copy of each of
 * its fields into the copy; other arguments are skipped, and the copy goes to the next step.
 */
package com.aldevex.chat.on_boarding.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * ["set-fields", fields...]: each object's fields replace the value's fields of the same name.
 */
public class OnBoardingSetFields extends OnBoardingAction
{
    public OnBoardingSetFields(JsonArray script, OnBoardingAction next)
    {
        super(script, next);
    }

    @Override
    public void evaluate(JsonElement value, OnBoardingHost host)
    {
        JsonObject result = copyObject(value);
        for (int i = 1; i < script.size(); i++)
        {
            if (script.get(i).isJsonObject())
            {
                for (Map.Entry<String, JsonElement> field : script.get(i).getAsJsonObject().entrySet())
                {
                    // Later arguments overwrite earlier ones, and a nested object replaces the old
                    // one whole rather than merging like merge-dictionaries.
                    result.add(field.getKey(), field.getValue().deepCopy());
                }
            }
        }
        host.proceed(next, result);
    }
}
