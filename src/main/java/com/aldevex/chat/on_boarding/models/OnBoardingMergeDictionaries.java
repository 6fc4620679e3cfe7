package com.aldevex.chat.on_boarding.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * ["merge-dictionaries", dictionary...]: each object is merged into the value in depth: where both
 * hold an object under the same name, those objects are merged; any other field replaces the
 * value's.
 */
public class OnBoardingMergeDictionaries extends OnBoardingAction
{
    public OnBoardingMergeDictionaries(JsonArray script, OnBoardingAction next)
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
                merge(result, script.get(i).getAsJsonObject());
            }
        }
        host.proceed(next, result);
    }

    private static void merge(JsonObject target, JsonObject source)
    {
        for (Map.Entry<String, JsonElement> field : source.entrySet())
        {
            JsonElement existing = target.get(field.getKey());
            if (existing != null && existing.isJsonObject() && field.getValue().isJsonObject())
            {
                merge(existing.getAsJsonObject(), field.getValue().getAsJsonObject());
            }
            else
            {
                target.add(field.getKey(), field.getValue().deepCopy());
            }
        }
    }
}
