package com.aldevex.chat.on_boarding.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.aldevex.BaseApplication;

/**
 * ["get-pref", prefKey, field]: copies the app preference prefKey into the value's field (prefKey
 * when field is left out). A preference that is not set leaves the value unchanged.
 */
public class OnBoardingGetPref extends OnBoardingAction
{
    public OnBoardingGetPref(JsonArray script, OnBoardingAction next)
    {
        super(script, next);
    }

    @Override
    public void evaluate(JsonElement value, OnBoardingHost host)
    {
        String prefKey = getStringArgument(1);
        String field = getStringArgument(2) != null ? getStringArgument(2) : prefKey;
        Object stored = BaseApplication.getAppPrefs().getAll().get(prefKey);

        JsonObject result = copyObject(value);
        if (stored instanceof Boolean)
        {
            result.add(field, new JsonPrimitive((Boolean) stored));
        }
        else if (stored instanceof Number)
        {
            result.add(field, new JsonPrimitive((Number) stored));
        }
        else if (stored != null)
        {
            result.add(field, new JsonPrimitive(stored.toString()));
        }
        host.proceed(next, result);
    }
}
