/*
 * Holds an agent's id and URL, fixed by the two-argument constructor; the no-argument constructor
 * leaves both null.
 */
package com.aldevex.models;

public class Agent extends ApiModel
{
    private String agentId;
    private String url;

    public Agent()
    {
    }

    public Agent(String agentId, String url)
    {
        this.agentId = agentId;
        this.url = url;
    }

    public String getAgentId()
    {
        return agentId;
    }

    public String getUrl()
    {
        return url;
    }
}
