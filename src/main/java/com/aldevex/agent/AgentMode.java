package com.aldevex.agent;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.events.AgentEvent;
import com.aldevex.events.EventBusManager;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.AgentHttpService;
import com.aldevex.models.Agent;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The app's agent state, kept in the app prefs. In agent mode the app is branded with an agent
 * ("agentId"; a missing id or "0" means none). The user's own "role" tells whether the user is an
 * agent. The selected agent ("selectedAgentId") is the one whose page was last offered. A notify
 * flag posts the matching AgentEvent.
 */
public class AgentMode
{
    public interface AgentListener
    {
        void onAgentLoaded(Agent agent);
    }

    /** The branded agent is fetched again at most once per interval. */
    private static final long UPDATE_INTERVAL = TimeUnit.HOURS.toMillis(1);

    private static long lastCheck;

    /**
     * Fetches the agent and brands the app with it.
     */
    public static Agent getAgent(String agentId, boolean notify) throws IOException, AldeVexException
    {
        Agent agent = new AgentHttpService().getAgent(agentId);
        setBrandedAgent(agent, notify);
        return agent;
    }

    public static void fetchAgent(String agentId, boolean notify, AgentListener listener) throws IOException, AldeVexException
    {
        listener.onAgentLoaded(getAgent(agentId, notify));
    }

    public static void setBrandedAgent(Agent agent, boolean notify)
    {
        SharedPreferences.Editor editor = BaseApplication.getAppPrefs().edit();
        editor.putString("agentId", agent.getAgentId());
        editor.apply();
        onAgentLoaded();
        HsAnalytics.updateAudience();
        if (notify)
        {
            EventBusManager.post(new AgentEvent(agent, AgentEvent.Type.BRANDED));
        }
    }

    /**
     * A loaded agent is fresh, so the next check waits a whole interval.
     */
    public static synchronized void onAgentLoaded()
    {
        lastCheck = System.currentTimeMillis();
    }

    /**
     * True at most once per interval; the check itself counts as the last one.
     */
    public static synchronized boolean shouldUpdate()
    {
        long now = System.currentTimeMillis();
        if (now - lastCheck < UPDATE_INTERVAL)
        {
            return false;
        }
        lastCheck = now;
        return true;
    }

    public static void setSelected(Agent agent, boolean notify)
    {
        SharedPreferences.Editor editor = BaseApplication.getAppPrefs().edit();
        editor.putString("selectedAgentId", agent.getAgentId());
        editor.apply();
        if (notify)
        {
            EventBusManager.post(new AgentEvent(agent, AgentEvent.Type.SELECTED));
        }
    }

    public static boolean isSelected(Agent agent)
    {
        return agent.getAgentId() != null
                && agent.getAgentId().equals(BaseApplication.getAppPrefs().getString("selectedAgentId", null));
    }

    public static boolean isAgentMode()
    {
        String agentId = getBrandedAgentId();
        return !TextUtils.isEmpty(agentId) && !"0".equals(agentId);
    }

    public static boolean isEnabled()
    {
        return isAgentMode();
    }

    public static boolean isActive()
    {
        return isAgentMode();
    }

    /**
     * The roles that the analytics user type counts as agents.
     */
    public static boolean isAgentUser()
    {
        String role = BaseApplication.getAppPrefs().getString("role", "");
        return "agent".equals(role) || "verified-agent".equals(role) || "unverified-agent".equals(role);
    }

    public static boolean isAgent()
    {
        return isAgentUser();
    }

    /**
     * An agent using the app is nobody's audience.
     */
    public static boolean isAudienceHidden()
    {
        return isAgentUser();
    }

    /**
     * In agent mode the user belongs to the branded agent's audience.
     */
    public static String getAudience()
    {
        return getAnalyticsLabel();
    }

    public static String getAnalyticsLabel()
    {
        return getBrandedAgentId();
    }

    public static String getAgentLabel(Agent agent)
    {
        return agent.getAgentId();
    }

    private static String getBrandedAgentId()
    {
        return BaseApplication.getAppPrefs().getString("agentId", "");
    }
}
