/*
 * Loads an agent by id on a worker thread. It then either hands the agent to a listener or, in
 * brand mode, makes it the branded agent and posts an event. The two constructors select the mode,
 * and in deliverAgent a listener takes priority over brandOnLoad. fetchAgent is static and can be
 * called synchronously; it returns null for an empty id or a failed request.
 */
package com.aldevex.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevex.agent.AgentMode;
import com.aldevex.events.AgentEvent;
import com.aldevex.events.EventBusManager;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.AgentHttpService;
import com.aldevex.models.Agent;
import com.aldevex.util.Logger;

import java.io.IOException;

public class AgentLoadTask extends AsyncTask<String, Void, Agent> {

    public interface AgentLoadListener {
        // called on the UI thread
        public void onAgentLoaded(Agent agent);

        // called on the UI thread
        public void onAgentNotFound();
    }

    private static final String TAG = "a";

    private boolean brandOnLoad;
    private AgentLoadListener listener;

    /**
     * Sets brand mode with no listener. When brandOnLoad is false, the loaded agent is simply
     * dropped.
     */
    public AgentLoadTask(boolean brandOnLoad) {
        this.brandOnLoad = brandOnLoad;
    }

    public AgentLoadTask(AgentLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Agent doInBackground(String... params) {
        return loadAgent(params);
    }

    protected Agent loadAgent(String... params) {
        if (params.length == 0) {
            Logger.error(TAG, "No agent id specified! Make sure to pass an agent id when calling 'execute(...)'");
            return null;
        }

        String agentId = params[0];
        return fetchAgent(agentId);
    }

    @Override
    public void onPostExecute(Agent agent) {
        deliverAgent(agent);
    }

    public void deliverAgent(Agent agent) {
        if (listener != null) {
            if (agent != null) {
                // AgentMode is told first, before the listener sees the agent.
                AgentMode.onAgentLoaded();
                listener.onAgentLoaded(agent);
            } else {
                listener.onAgentNotFound();
            }
        } else if (brandOnLoad && agent != null) {
            // Brand mode ignores a null agent, so a failed load changes nothing and posts no
            // event.
            AgentMode.setBrandedAgent(agent, false);
            EventBusManager.post(new AgentEvent(agent, AgentEvent.Type.BRANDED, false));
        }
    }

    public static void startLoad(String agentId, boolean brandOnLoad) {
        // An empty or null id starts no task.
        if (!TextUtils.isEmpty(agentId)) {
            new AgentLoadTask(brandOnLoad).execute(agentId);
        }
    }

    public static Agent fetchAgent(String agentId) {
        if (!TextUtils.isEmpty(agentId)) {
            try {
                // A new service instance is made for each call. Errors are logged and fall through
                // to null.
                AgentHttpService agentHttp = new AgentHttpService();
                return agentHttp.getAgent(agentId);
            } catch (IOException | AldeVexException e) {
                Logger.error(TAG, "Loading agent details failed!", e);
            }
        }
        return null;
    }

}
