package com.aldevex.chat.response;

import com.aldevex.models.ApiModel;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Keeps the chat server's login answer whole, for the caller to read its "success", "value" and
 * "script".
 */
public class LoginParser extends ResponseParser<LoginParser.LoginResponse>
{
    public static class LoginResponse extends ApiModel
    {
        private final JSONObject json;

        LoginResponse(JSONObject json)
        {
            this.json = json;
        }

        /**
         * Null for an empty body.
         */
        public JSONObject getJson()
        {
            return json;
        }
    }

    @Override
    public LoginResponse parse(InputStream inputStream) throws IOException
    {
        return new LoginResponse(readJson(inputStream));
    }
}
