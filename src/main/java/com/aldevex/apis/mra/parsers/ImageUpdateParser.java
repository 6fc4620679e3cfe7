/*
 * Parses the result of an image update into an ImageUpdate that holds a success flag and the
 * server's error messages. The stream form reads the body to text and passes it to the string
 * form, which logs the raw response first. Failures are logged and the partly filled object is
 * returned.
 */
package com.aldevex.apis.mra.parsers;

import com.aldevex.apis.StreamUtils;
import com.aldevex.apis.mra.model.ImageUpdate;
import com.aldevex.util.Logger;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageUpdateParser
{
    private static final String TAG = "d";

    public ImageUpdateParser()
    {
    }

    public ImageUpdate parseImageUpdateJson(String jsonString)
    {
        Logger.d(TAG, "Response: " + jsonString);
        ImageUpdate update = new ImageUpdate();
        try
        {
            JSONObject obj = new JSONObject(jsonString);
            // The "error-messages" array is required; if it is missing, the exception skips the
            // success flag too, leaving it at the model's default.
            JSONArray messageArr = obj.getJSONArray("error-messages");
            for (int i = 0; i < messageArr.length(); i++)
            {
                update.addErrorMessage(messageArr.getString(i));
            }
            // The flag is read only after all messages have been copied, so a bad message entry
            // also prevents it from being set.
            update.setSuccess(obj.getBoolean("success"));
        }
        catch (Exception e)
        {
            Logger.e(TAG, "Unable to convert JSON to error message");
        }

        return update;
    }
    public ImageUpdate parseImageUpdate(InputStream inputStream)
    {
        
        String jsonString = StreamUtils.readToString(inputStream);
        return parseImageUpdateJson(jsonString);
    }
}
