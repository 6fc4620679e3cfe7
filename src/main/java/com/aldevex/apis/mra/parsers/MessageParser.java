/*
 * Reads a message response into an AgentMessage holding the agent id from the nested "agent"
 * object and the top-level "message_id". Each missing key simply leaves its value null. Invalid
 * JSON makes the method return null instead of throwing.
 */
package com.aldevex.apis.mra.parsers;

import com.aldevex.apis.StreamUtils;
import com.aldevex.apis.mra.model.AgentMessage;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageParser
{
    public MessageParser()
    {
    }

    public AgentMessage parseMessage(InputStream inputStream)
    {

        // The whole stream is read to a string first, and the string overload does the parsing.
        String jsonString = StreamUtils.readToString(inputStream);
        return parseMessageJson(jsonString);
    }

    public AgentMessage parseMessageJson(String jsonString)
    {
        try
        {
            JSONObject jobj = new JSONObject(jsonString);

            // Agent
            String agentId = null;
            if (jobj.has("agent"))
            {
                // getJSONObject throws rather than returning null, so a non-object "agent" value
                // ends up in the catch and the method returns null.
                JSONObject agentJobj = jobj.getJSONObject("agent");
                if (agentJobj != null)
                {
                    if (agentJobj.has("agent_id"))
                    {
                        agentId = agentJobj.getString("agent_id");
                    }
                }
            }
            // MessageId
            String messageId = null;
            if (jobj.has("message_id"))
            {
                messageId = jobj.getString("message_id");
            }

            // Create Message
            return new AgentMessage(agentId, messageId);
        }
        catch (JSONException e)
        {
            // Callers must allow for null here, unlike the case of missing keys, which still
            // yields a message with null fields.
            return null;
        }

    }
}
