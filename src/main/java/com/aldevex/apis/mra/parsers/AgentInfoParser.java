/*
 * Turns an agent JSON response into an AgentInfo by reading the whole stream to text and copying
 * each recognised key into the model. When the object wraps its data under "Agent", that value is
 * parsed again by the same method, so only the inner object's fields are copied. Parsing errors
 * are logged rather than thrown, and the caller gets whatever object was built up to that point.
 * After the plain fields, the agent's role is chosen from the normalised search context.
 */
package com.aldevex.apis.mra.parsers;

import com.aldevex.apis.StreamUtils;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.ResponseHandler;
import com.aldevex.models.AgentInfo;
import com.aldevex.models.MlsAgent;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgentInfoParser implements ResponseHandler
{
    private static final String TAG = "a";

    @Override
    public Object parse(InputStream inputStream) throws IOException, AldeVexException
    {
        return parseAgent(inputStream);
    }

    /**
     * Reads the entire stream into one string before parsing, so the full body must fit in memory;
     * all real work is delegated to parseAgentJson.
     */
    public AgentInfo parseAgent(InputStream inputStream)
    {
        String jsonString = StreamUtils.readToString(inputStream);
        return parseAgentJson(jsonString);
    }

    /**
     * Always returns a non-null AgentInfo: on bad JSON it is the empty object created first, and
     * on a failure part way through it holds only the fields set before the failing key.
     */
    public AgentInfo parseAgentJson(String jsonString)
    {
        AgentInfo agentInfo = new AgentInfo();

        try
        {
            JSONObject jobj = new JSONObject(jsonString);

            if (jobj.has("Agent"))
            {
                // The wrapped value is taken as JSON text and fed back into this method, whose
                // result replaces the empty object above; the outer object's other keys, including
                // status, are then ignored.
                agentInfo = parseAgentJson(jobj.getString("Agent"));
            }
            else
            {
                if (jobj.has("status"))
                {
                    agentInfo.setStatus(jobj.getString("status"));
                }
                if (jobj.has("error_message"))
                {
                    agentInfo.setErrorMessage(jobj.getString("error_message"));
                }
                if (jobj.has("AgentID"))
                {
                    agentInfo.setAgentID(jobj.getString("AgentID"));
                }
                if (jobj.has("agent_id"))
                {
                    agentInfo.setNumericAgentId(jobj.getString("agent_id"));

                }
                // When both spellings are present, the capitalised key wins and the snake_case key
                // is only a fallback; the same rule applies to the last name below.
                if (jobj.has("FirstName"))
                {
                    agentInfo.setFirstName(jobj.getString("FirstName"));
                }
                else if (jobj.has("first_name"))
                {
                    agentInfo.setFirstName(jobj.getString("first_name"));
                }
                if (jobj.has("LastName"))
                {
                    agentInfo.setLastName(jobj.getString("LastName"));
                }
                else if (jobj.has("last_name"))
                {
                    agentInfo.setLastName(jobj.getString("last_name"));
                }
                if (jobj.has("DoingBusinessAsName"))
                {
                    agentInfo.setDoingBusinessAsName(jobj.getString("DoingBusinessAsName"));
                }
                if (jobj.has("EmailAddress"))
                {
                    agentInfo.setEmailAddress(jobj.getString("EmailAddress"));
                }
                if (jobj.has("CanSendAsSelf"))
                {
                    // getBoolean throws when the value is not a boolean, which jumps to the catch
                    // and leaves every later field, including the role, unset.
                    agentInfo.setCanSendAsSelf(jobj.getBoolean("CanSendAsSelf"));
                }
                if (jobj.has("CSSUser"))
                {
                    agentInfo.setCssUser(jobj.getString("CSSUser"));
                }
                if (jobj.has("username"))
                {
                    agentInfo.setUsername(jobj.getString("username"));
                }
                if (jobj.has("source"))
                {
                    agentInfo.setSource(jobj.getString("source"));
                }
                
                
                if (jobj.has("mls_ids"))
                {
                    // optJSONArray yields null when "mls_ids" is not an array, so a wrong type is
                    // skipped silently instead of aborting the parse.
                    JSONArray mlsIds = jobj.optJSONArray("mls_ids");
                    if (mlsIds != null)
                    {
                        for (int i = 0; i < mlsIds.length(); i++)
                        {
                            JSONObject mlsId = mlsIds.optJSONObject(i);
                            if (mlsId != null)
                            {
                                MlsAgent mlsAgent = new MlsAgent();
                                // The null default keeps a missing key as null rather than an
                                // empty string; entries that are not objects are skipped by the
                                // check above.
                                mlsAgent.setMlsId(mlsId.optString("mls_id", null));
                                mlsAgent.setMlsAgentId(mlsId.optString("mls_agent_id", null));
                                agentInfo.getMlsIds().add(mlsAgent);
                            }
                        }
                    }
                }
                // A single top-level "mls_id" is appended after any entries from "mls_ids", so a
                // response carrying both produces a combined list.
                if (jobj.has("mls_id"))
                {
                    MlsAgent mlsAgent = new MlsAgent();
                    mlsAgent.setMlsId(jobj.optString("mls_id", null));
                    agentInfo.getMlsIds().add(mlsAgent);
                }

                
                if (jobj.has("UUID"))
                {
                    agentInfo.setUuid(jobj.getString("UUID"));
                }
                if (jobj.has("phpsessionid"))
                {
                    agentInfo.setPhpSessionId(jobj.getString("phpsessionid"));
                }
                
                
                // Starting from an empty string means a response without "search_context" falls
                // through both checks below and gets the role "agent".
                String searchContext = "";
                if (jobj.has("search_context"))
                {
                    // Hyphens become underscores before matching, so a context such as "my-idx" is
                    // stored as "my_idx" and then matches the "_idx" test below.
                    searchContext = jobj.optString("search_context", "").replace("-", "_");
                    agentInfo.setSearchContext(searchContext);
                }
                
                // Order matters: a context containing both "search0" and "_idx" is classed as
                // "listHubMember" because this test runs first.
                if (searchContext.contains("search0"))
                {
                    agentInfo.setRole("listHubMember");
                }
                else if (searchContext.contains("_idx"))
                {
                    agentInfo.setRole("idxMember");
                }
                else
                {
                    agentInfo.setRole("agent");
                }
            }
        }
        catch (Exception e)
        {
            // Any exception, including a non-object body, ends parsing here and the partly filled
            // object is still logged and returned.
            Logger.e(TAG, "Error converting JSON to Agent", e);
        }

        Logger.d(TAG, "agentInfo: " + agentInfo.toString());
        return agentInfo;
    }
}
