package com.aldevex.chat.on_boarding.models;

import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.aldevex.BaseApplication;
import com.aldevex.events.EventBusManager;
import com.aldevex.events.ProgressEvent;

/**
 * ["wait-for-first-launch-details"]: waits until the start-up checks have run (StartupService's
 * stage 0, 1 or 2), which look up the agent for this phone, then goes on with "agent-id" and
 * "agent-message-id" set from what they stored.
 */
public class OnBoardingWaitForFirstLaunch extends OnBoardingAction
{
    private JsonElement pendingValue;
    private OnBoardingHost pendingHost;

    public OnBoardingWaitForFirstLaunch(JsonArray script, OnBoardingAction next)
    {
        super(script, next);
    }

    @Override
    public void evaluate(JsonElement value, OnBoardingHost host)
    {
        pendingValue = value;
        pendingHost = host;
        if (BaseApplication.getAppPrefs().contains("agentMessageId"))
        {
            resume();
        }
        else
        {
            // A stage already posted is sticky, so registering delivers it at once.
            EventBusManager.registerIfNeeded(this);
        }
    }

    public void onEventMainThread(ProgressEvent event)
    {
        if (pendingHost != null && event.getTask() >= 0 && event.getTask() <= 2)
        {
            EventBusManager.unregister(this);
            resume();
        }
    }

    private void resume()
    {
        OnBoardingHost host = pendingHost;
        pendingHost = null;

        SharedPreferences prefs = BaseApplication.getAppPrefs();
        JsonObject result = copyObject(pendingValue);
        if (prefs.getString("agentId", null) != null)
        {
            result.addProperty("agent-id", prefs.getString("agentId", null));
        }
        if (prefs.getString("agentMessageId", null) != null)
        {
            result.addProperty("agent-message-id", prefs.getString("agentMessageId", null));
        }
        host.proceed(next, result);
    }
}
