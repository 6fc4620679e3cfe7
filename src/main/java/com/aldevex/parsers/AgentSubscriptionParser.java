/*
 * Turns the body of the login response into an AgentSubscription. It reads the stream to text and
 * copies the two fields across; a JSON error is logged and the object is returned with nothing
 * set.
 */
package com.aldevex.parsers;

import com.aldevex.apis.StreamUtils;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.ResponseHandler;
import com.aldevex.models.AgentSubscription;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the subscription state from the MLS login response: {"status":str,"error_message":str}.
 * Absent fields, or a body that is not a JSON object, leave them null.
 */
public class AgentSubscriptionParser implements ResponseHandler<AgentSubscription>
{
    private static final String TAG = "AgentSubscriptionParser";

    public AgentSubscriptionParser()
    {
    }

    @Override
    public AgentSubscription parse(InputStream inputStream) throws IOException, AldeVexException
    {
        // Created before the try so the caller gets an object even when the body fails to parse.
        AgentSubscription subscription = new AgentSubscription();
        try
        {
            // The whole stream is read into a string before parsing, and a body that is not a JSON
            // object throws here, before either setter runs.
            JSONObject jobj = new JSONObject(StreamUtils.readToString(inputStream));
            subscription.setStatus(jobj.optString("status", null));
            subscription.setError(jobj.optString("error_message", null));
        }
        catch (JSONException e)
        {
            // The error is only logged, so callers cannot tell a bad body from one lacking both
            // fields.
            Logger.e(TAG, "Error converting JSON to AgentSubscription", e);
        }
        return subscription;
    }
}
