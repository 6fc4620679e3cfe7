/*
 * Pairs an agent with whether it was branded or selected and whether a map should be shown; the
 * two-argument constructor leaves showMap false.
 */
package com.aldevex.events;

import com.aldevex.models.Agent;

public class AgentEvent
{
    public enum Type
    {
        BRANDED,
        SELECTED
    }

    private Agent agent;
    private Type type;
    private boolean showMap;

    public AgentEvent(Agent agent, Type type)
    {
        this(agent, type, false);
    }

    public AgentEvent(Agent agent, Type type, boolean showMap)
    {
        this.agent = agent;
        this.type = type;
        this.showMap = showMap;
    }

    public Agent getAgent()
    {
        return agent;
    }

    public Type getType()
    {
        return type;
    }

    public boolean shouldShowMap()
    {
        return showMap;
    }
}
