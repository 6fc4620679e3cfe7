/*
 * Parses login text that has already been read into a Login. It copies the favorites array element
 * by element into a list, reads the other fields with null or false fallbacks, and passes them all
 * to the Login constructor in one call.
 */
package com.aldevex.parsers;

import com.aldevex.models.Login;
import com.aldevex.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads {"status":str,"name":str,"first_name":str,"last_name":str,"vow_registered":bool,
 * "agent_id":str,"favorites":[str..]}. Absent fields read as null (false for vow_registered).
 */
public class LoginParser
{
    private static final String TAG = "LoginParser";

    public LoginParser()
    {
    }

    /**
     * Returns null when the text is not a JSON object.
     */
    public Login parse(String json)
    {
        try
        {
            JSONObject jobj = new JSONObject(json);
            // Stays null, not empty, when the key is missing or not an array, so a missing list
            // differs from [].
            List<String> favorites = null;
            JSONArray arr = jobj.optJSONArray("favorites");
            if (arr != null)
            {
                favorites = new ArrayList<String>();
                for (int i = 0; i < arr.length(); i++)
                {
                    // optString gives each element's string form, so a number 42 becomes "42".
                    favorites.add(arr.optString(i));
                }
            }
            // The argument order must match the Login constructor: status, name, first, last, VOW
            // flag, agent id, favorites.
            return new Login(jobj.optString("status", null), jobj.optString("name", null),
                    jobj.optString("first_name", null), jobj.optString("last_name", null),
                    jobj.optBoolean("vow_registered"), jobj.optString("agent_id", null), favorites);
        }
        catch (JSONException e)
        {
            Logger.e(TAG, "Error converting JSON to Login", e);
            return null;
        }
    }
}
