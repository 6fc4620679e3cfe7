/*
 * Writes one field of the value to the app preferences under a key taken from the script, choosing
 * the preference type from the JSON type, then passes the value on untouched.
 */
package com.aldevex.chat.on_boarding.models;

import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.aldevex.BaseApplication;

/**
 * ["set-pref", prefKey, field]: stores the value's field (prefKey when field is left out) as the
 * app preference prefKey; a value that is not an object is stored itself. A missing or null field
 * removes the preference. The value goes on unchanged.
 */
public class OnBoardingSetPref extends OnBoardingAction
{
    public OnBoardingSetPref(JsonArray script, OnBoardingAction next)
    {
        super(script, next);
    }

    @Override
    public void evaluate(JsonElement value, OnBoardingHost host)
    {
        String prefKey = getStringArgument(1);
        // For example, ["set-pref", "token"] reads the field "token", while ["set-pref", "k", "f"]
        // stores field f under the key k.
        String field = getStringArgument(2) != null ? getStringArgument(2) : prefKey;
        JsonElement stored = value != null && value.isJsonObject() ? value.getAsJsonObject().get(field) : value;

        SharedPreferences.Editor editor = BaseApplication.getAppPrefs().edit();
        if (stored == null || stored.isJsonNull())
        {
            editor.remove(prefKey);
        }
        else if (stored.isJsonPrimitive())
        {
            JsonPrimitive primitive = stored.getAsJsonPrimitive();
            if (primitive.isBoolean())
            {
                editor.putBoolean(prefKey, primitive.getAsBoolean());
            }
            else if (primitive.isNumber() && primitive.getAsDouble() == Math.rint(primitive.getAsDouble()))
            {
                // Whole numbers go in as an int when they fit and as a long when they do not: 42
                // uses putInt and 5000000000 uses putLong, while 2.5 fails the rint test and is
                // stored as a float.
                long number = primitive.getAsLong();
                if (number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE)
                {
                    editor.putInt(prefKey, (int) number);
                }
                else
                {
                    editor.putLong(prefKey, number);
                }
            }
            else if (primitive.isNumber())
            {
                editor.putFloat(prefKey, primitive.getAsFloat());
            }
            else
            {
                editor.putString(prefKey, primitive.getAsString());
            }
        }
        else
        {
            // Arrays and objects are stored as their JSON text.
            editor.putString(prefKey, stored.toString());
        }
        // apply writes in the background, so the next step runs without waiting for the disk
        // write.
        editor.apply();
        host.proceed(next, value);
    }
}
