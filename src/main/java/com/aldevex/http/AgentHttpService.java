package com.aldevex.http;

import com.aldevex.config.AppConfig;
import com.aldevex.parsers.AgentJsonParser;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.Agent;
import com.aldevex.models.ApiTypeResultList;

import java.io.IOException;

public class AgentHttpService extends BaseHttpService
{
	/**
	 * Get the Agent with the given agent ID.
	 * Returns an empty Agent object if no agents matching the given ID
	 * are found.
	 *
	 * @param agentId The ID of the agent to retrieve.
	 * @return The Agent found (or an empty one if no matches found).
	 * @throws IOException
	 * @throws AldeVexException
	 */
	public Agent getAgent(String agentId) throws IOException, AldeVexException
	{
		AppConfig config = AppConfig.getInstance();
		
		String url = config.getString("mraAgentGetUrlBase") + agentId;
		ApiTypeResultList resultList = request(url, new AgentJsonParser());
		if (resultList != null && resultList.getResultList()!=null && resultList.getResultList().size()>0)
			return (Agent) resultList.getResultList().get(0);
		else
			return new Agent();
	}
}
