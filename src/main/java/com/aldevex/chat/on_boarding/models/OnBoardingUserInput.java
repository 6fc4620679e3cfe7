package com.aldevex.chat.on_boarding.models;

import android.text.InputType;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;

/**
 * ["user-input", field, hint, kind]: the user types an answer, which goes on as field of the
 * value. kind is "email", "phone", "password", "name", "number" or plain text (the default); a
 * password is shown masked.
 */
public class OnBoardingUserInput extends OnBoardingAction
{
    private JsonElement pendingValue;

    public OnBoardingUserInput(JsonArray script, OnBoardingAction next)
    {
        super(script, next);
    }

    @Override
    public void evaluate(JsonElement value, OnBoardingHost host)
    {
        pendingValue = value;
        host.requestUserInput(this, getStringArgument(2), getInputType());
    }

    public boolean isPassword()
    {
        return "password".equals(getStringArgument(3));
    }

    public int getInputType()
    {
        String kind = getStringArgument(3);
        if ("email".equals(kind))
        {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        }
        if ("phone".equals(kind))
        {
            return InputType.TYPE_CLASS_PHONE;
        }
        if ("password".equals(kind))
        {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }
        if ("name".equals(kind))
        {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
        }
        if ("number".equals(kind))
        {
            return InputType.TYPE_CLASS_NUMBER;
        }
        return InputType.TYPE_CLASS_TEXT;
    }

    /**
     * The user sent text as the answer. Text other than a password is trimmed; an empty answer is
     * ignored.
     */
    public void submit(CharSequence text, OnBoardingHost host)
    {
        String answer = text != null ? text.toString() : "";
        if (!isPassword())
        {
            answer = answer.trim();
        }
        if (TextUtils.isEmpty(answer))
        {
            return;
        }
        host.sendMessage(isPassword() ? TextUtils.join("", Collections.nCopies(answer.length(), "\u2022")) : answer, false);
        JsonObject result = copyObject(pendingValue);
        result.addProperty(getStringArgument(1), answer);
        host.proceed(next, result);
    }
}
