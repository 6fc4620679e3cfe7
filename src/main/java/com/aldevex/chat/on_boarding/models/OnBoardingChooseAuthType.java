package com.aldevex.chat.on_boarding.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.aldevex.config.AppConfig;

/**
 * ["choose-auth-type", passwordScript, passwordlessScript]: runs the script for how this app
 * signs users in, by its mraPasswordNotRequired setting.
 */
public class OnBoardingChooseAuthType extends OnBoardingAction
{
    public OnBoardingChooseAuthType(JsonArray script, OnBoardingAction next)
    {
        super(script, next);
    }

    @Override
    public void evaluate(JsonElement value, OnBoardingHost host)
    {
        boolean passwordless = AppConfig.getInstance().getBoolean("mraPasswordNotRequired");
        host.proceed(buildBranch(getArgument(passwordless ? 2 : 1)), value);
    }
}
