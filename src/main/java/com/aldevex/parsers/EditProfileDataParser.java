package com.aldevex.parsers;

import com.aldevex.apis.StreamUtils;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.ResponseHandler;
import com.aldevex.models.EditProfileData;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the profile photo upload answer: {"success":bool,"photo_url":str}. An absent photo_url
 * reads as null, an absent success as false.
 */
public class EditProfileDataParser implements ResponseHandler<EditProfileData>
{
    private static final String TAG = "EditProfileDataParser";

    public EditProfileDataParser()
    {
    }

    /**
     * Returns null when the body is not a JSON object.
     */
    @Override
    public EditProfileData parse(InputStream inputStream) throws IOException, AldeVexException
    {
        try
        {
            JSONObject jobj = new JSONObject(StreamUtils.readToString(inputStream));
            return new EditProfileData(jobj.optBoolean("success"), jobj.optString("photo_url", null));
        }
        catch (JSONException e)
        {
            Logger.e(TAG, "Error converting JSON to EditProfileData", e);
            return null;
        }
    }
}
