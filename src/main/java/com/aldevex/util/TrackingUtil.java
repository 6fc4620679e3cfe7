package com.aldevex.util;

import android.content.Context;

import com.aldevex.analytics.HsAnalytics;

/**
 * Reports the app's start and the start of the screens that track themselves to analytics,
 * labelled with the component that started.
 */
public class TrackingUtil
{
    public enum AppState
    {
        APP_START("app start"),
        ACTIVITY_START("activity start");

        private final String action;

        AppState(String action)
        {
            this.action = action;
        }
    }

    public static void track(Context context, AppState state)
    {
        HsAnalytics.logEventWithLabel("app state", state.action, context.getClass().getSimpleName());
    }
}
