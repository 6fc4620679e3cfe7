package com.aldevex.chat.on_boarding.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.aldevex.analytics.HsAnalytics;

/**
 * ["event", category, action, label]: logs an analytics event (the label may be left out), then
 * goes on with the value unchanged.
 */
public class OnBoardingEvent extends OnBoardingAction
{
    public OnBoardingEvent(JsonArray script, OnBoardingAction next)
    {
        super(script, next);
    }

    @Override
    public void evaluate(JsonElement value, OnBoardingHost host)
    {
        HsAnalytics.logEventWithLabel(getStringArgument(1), getStringArgument(2), getStringArgument(3));
        host.proceed(next, value);
    }
}
