/*
 * Turns a response body holding a JSON array of agent objects into a list of Agent models. The
 * whole stream is read into one string and parsed as an array. Each element's agent_id and url
 * then become one Agent, in array order.
 */
package com.aldevex.parsers;

import com.aldevex.apis.StreamUtils;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.ResponseHandler;
import com.aldevex.models.Agent;
import com.aldevex.models.ApiTypeResultList;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Agents as a bare JSON array: [{"agent_id":str,"url":str}, ...]. Absent fields read as null.
 */
public class AgentJsonParser implements ResponseHandler<ApiTypeResultList<Agent>>
{
    private static final String TAG = "AgentJsonParser";

    public AgentJsonParser()
    {
    }

    /**
     * On failure it returns the agents read so far, and never a null list.
     */
    @Override
    public ApiTypeResultList<Agent> parse(InputStream inputStream) throws IOException, AldeVexException
    {
        List<Agent> agents = new ArrayList<Agent>();
        try
        {
            // A body that is not a JSON array throws JSONException here, so the result is an empty
            // list.
            JSONArray arr = new JSONArray(StreamUtils.readToString(inputStream));
            for (int i = 0; i < arr.length(); i++)
            {
                // Throws on an element that is not an object, which ends the loop; with
                // [{...},5,{...}] only the first agent is kept.
                JSONObject jobj = arr.getJSONObject(i);
                agents.add(new Agent(jobj.optString("agent_id", null), jobj.optString("url", null)));
            }
        }
        catch (JSONException e)
        {
            Logger.e(TAG, "Error converting JSON to Agent", e);
        }
        return new ApiTypeResultList<Agent>(agents);
    }
}
