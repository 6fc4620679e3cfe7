/*
 * Collects an agent's account details, filled in one setter at a time. Only status, error message,
 * agent ID and the MLS list have getters; the other fields are read back only through toString.
 * The MLS memberships live in a list that starts empty and has no setter, so callers add entries
 * to the list that getMlsIds returns.
 */
package com.aldevex.models;

import java.util.ArrayList;
import java.util.List;

public class AgentInfo extends ApiModel
{
    private String status;
    private String errorMessage;
    private String agentID;
    private String numericAgentId;
    private String firstName;
    private String lastName;
    private String doingBusinessAsName;
    private String emailAddress;
    /**
     * Stays false until setCanSendAsSelf is called.
     */
    private boolean canSendAsSelf;
    private String cssUser;
    private String username;
    private String source;
    /**
     * Created empty here and never replaced, so getMlsIds never returns null.
     */
    private List<MlsAgent> mlsIds = new ArrayList<MlsAgent>();
    private String uuid;
    private String phpSessionId;
    private String searchContext;
    private String role;

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    public String getAgentID()
    {
        return agentID;
    }

    public void setAgentID(String agentID)
    {
        this.agentID = agentID;
    }

    public void setNumericAgentId(String numericAgentId)
    {
        this.numericAgentId = numericAgentId;
    }

    public void setFirstName(String firstName)
    {
        this.firstName = firstName;
    }

    public void setLastName(String lastName)
    {
        this.lastName = lastName;
    }

    public void setDoingBusinessAsName(String doingBusinessAsName)
    {
        this.doingBusinessAsName = doingBusinessAsName;
    }

    public void setEmailAddress(String emailAddress)
    {
        this.emailAddress = emailAddress;
    }

    public void setCanSendAsSelf(boolean canSendAsSelf)
    {
        this.canSendAsSelf = canSendAsSelf;
    }

    public void setCssUser(String cssUser)
    {
        this.cssUser = cssUser;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public void setSource(String source)
    {
        this.source = source;
    }

    /**
     * Returns the stored list itself, so adding to it changes this object and what toString
     * prints.
     */
    public List<MlsAgent> getMlsIds()
    {
        return mlsIds;
    }

    public void setUuid(String uuid)
    {
        this.uuid = uuid;
    }

    public void setPhpSessionId(String phpSessionId)
    {
        this.phpSessionId = phpSessionId;
    }

    public void setSearchContext(String searchContext)
    {
        this.searchContext = searchContext;
    }

    public void setRole(String role)
    {
        this.role = role;
    }

    /**
     * Prints each field with its name, and the MLS list through each MlsAgent's own toString;
     * phpSessionId is the only field it leaves out.
     */
    @Override
    public String toString()
    {
        return "AgentInfo{status=" + status + ", errorMessage=" + errorMessage + ", agentID=" + agentID
                + ", numericAgentId=" + numericAgentId + ", firstName=" + firstName + ", lastName=" + lastName
                + ", doingBusinessAsName=" + doingBusinessAsName + ", emailAddress=" + emailAddress
                + ", canSendAsSelf=" + canSendAsSelf + ", cssUser=" + cssUser + ", username=" + username
                + ", source=" + source + ", mlsIds=" + mlsIds + ", uuid=" + uuid
                + ", searchContext=" + searchContext + ", role=" + role + "}";
    }
}
