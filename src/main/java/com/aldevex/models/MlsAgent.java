/*
 * Pairs an MLS id with the agent's id in that MLS; both start null, are set separately, and are
 * read back only through toString.
 */
package com.aldevex.models;

public class MlsAgent
{
    private String mlsId;
    private String mlsAgentId;

    public void setMlsId(String mlsId)
    {
        this.mlsId = mlsId;
    }

    public void setMlsAgentId(String mlsAgentId)
    {
        this.mlsAgentId = mlsAgentId;
    }

    @Override
    public String toString()
    {
        return "MlsAgent{mlsId=" + mlsId + ", mlsAgentId=" + mlsAgentId + "}";
    }
}
