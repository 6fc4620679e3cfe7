package com.aldevex.chat.on_boarding.models;

import com.google.gson.JsonArray;

/**
 * ["stacked-buttons", option...]: buttons like "button", laid out one above another.
 */
public class OnBoardingStackedButtons extends OnBoardingButtons
{
    public OnBoardingStackedButtons(JsonArray script, OnBoardingAction next)
    {
        super(script, next);
    }

    @Override
    public boolean isStacked()
    {
        return true;
    }
}
