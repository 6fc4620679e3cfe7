package com.aldevex.apis.mra.model;

import android.text.TextUtils;

/**
 * The agent and message ids returned by the branded agent check.
 */
public class AgentMessage
{
    private String agentId;
    private String messageId;

    public AgentMessage(String agentId, String messageId)
    {
        this.agentId = agentId;
        this.messageId = messageId;
    }

    /**
     * True when both ids are present.
     */
    public boolean isValid()
    {
        return !TextUtils.isEmpty(agentId) && !TextUtils.isEmpty(messageId);
    }

    public String getAgentId()
    {
        return agentId;
    }

    public String getMessageId()
    {
        return messageId;
    }
}
