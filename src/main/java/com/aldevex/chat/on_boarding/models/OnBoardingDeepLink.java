/*
 * Records the script's uri argument with the host as the link to open after completion, then
 * always hands the unchanged value to the next step.
 */
package com.aldevex.chat.on_boarding.models;

import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

/**
 * ["deep-link-when-complete", uri]: the app opens uri once on-boarding has completed.
 */
public class OnBoardingDeepLink extends OnBoardingAction
{
    public OnBoardingDeepLink(JsonArray script, OnBoardingAction next)
    {
        super(script, next);
    }

    @Override
    public void evaluate(JsonElement value, OnBoardingHost host)
    {
        String link = getStringArgument(1);
        // A missing, non-text or empty argument sets no link, but the script still goes on.
        if (!TextUtils.isEmpty(link))
        {
            host.setDeepLink(Uri.parse(link));
        }
        host.proceed(next, value);
    }
}
