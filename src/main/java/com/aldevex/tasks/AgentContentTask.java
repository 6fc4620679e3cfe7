/*
 * Loads an agent and that agent's search context off the main thread, then tells a listener
 * whether any context came back. fetchContent stores the agent in a field that deliverContent
 * reads later on the UI thread.
 */
package com.aldevex.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevex.agent.AgentMode;
import com.aldevex.apis.mra.MraApiService;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.Agent;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;

public class AgentContentTask extends AsyncTask<String, Void, String> {

    public interface AgentContentListener {
        void onContentEmpty();
        void onContentLoaded(Agent agent, String searchContext);
    }

    /**
     * Held weakly so the task does not keep the listener alive. If the listener has been
     * collected, nothing is delivered.
     */
    private WeakReference<AgentContentListener> listenerRef;
    
    private Agent agent;

    public AgentContentTask(AgentContentListener listener) {
        listenerRef = new WeakReference<AgentContentListener>(listener);
    }

    @Override
    protected String doInBackground(String... params) {
        return fetchContent(params);
    }

    @Override
    protected void onPostExecute(String context) {
        deliverContent(context);
    }

    protected String fetchContent(String... params) {
        String agentId = params[0];
        String context = null;
        try {
            agent = AgentMode.getAgent(agentId, false);
            context = MraApiService.getInstance().getSearchContext(agent);
        } catch (AldeVexException | IOException| JSONException e) {
            // Any failure, including one after the agent was loaded, yields null and so ends in
            // onContentEmpty.
            context = null;
        }
        return context;
    }

    protected void deliverContent(String context) {
        if (listenerRef != null && listenerRef.get() != null) {
            // Null and empty context both count as empty.
            if (!TextUtils.isEmpty(context)) {
                listenerRef.get().onContentLoaded(agent, context);
            } else {
                listenerRef.get().onContentEmpty();
            }
        }
    }
    
}
