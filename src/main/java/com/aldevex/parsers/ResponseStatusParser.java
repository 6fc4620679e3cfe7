/*
 * Turns a status response body into a ResponseStatus by reading the stream to text and copying
 * status, error and message. A JSON error is logged and the object is returned unfilled.
 */
package com.aldevex.parsers;

import com.aldevex.apis.StreamUtils;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.ResponseHandler;
import com.aldevex.models.ResponseStatus;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads {"status":str,"error":str,"message":str}, e.g. {"status":"success"}. Absent fields, or a
 * body that is not a JSON object, leave them null.
 */
public class ResponseStatusParser implements ResponseHandler<ResponseStatus>
{
    private static final String TAG = "ResponseStatusParser";

    public ResponseStatusParser()
    {
    }

    @Override
    public ResponseStatus parse(InputStream inputStream) throws IOException, AldeVexException
    {
        // Made before parsing so a parse failure still hands back an object rather than null;
        // callers must check its fields.
        ResponseStatus status = new ResponseStatus();
        try
        {
            JSONObject jobj = new JSONObject(StreamUtils.readToString(inputStream));
            status.setStatus(jobj.optString("status", null));
            status.setError(jobj.optString("error", null));
            status.setMessage(jobj.optString("message", null));
        }
        catch (JSONException e)
        {
            // Logged only, so the caller sees the same empty ResponseStatus as for a body with
            // none of the three keys, e.g. {}.
            Logger.e(TAG, "Error converting JSON to ResponseStatus", e);
        }
        return status;
    }
}
