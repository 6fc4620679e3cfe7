/*
 * Reads a JSON array body into SavedSearch objects, one per element in array order, and wraps the
 * list in an ApiTypeResultList. Each search is appended as soon as its element is read, so a bad
 * element stops the loop at that point.
 */
package com.aldevex.parsers;

import com.aldevex.apis.StreamUtils;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.ResponseHandler;
import com.aldevex.models.ApiTypeResultList;
import com.aldevex.models.SavedSearch;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saved searches as a bare JSON array: [{"SearchID":str,"SearchName":str}, ...].
 */
public class SavedSearchListType implements ResponseHandler<ApiTypeResultList<SavedSearch>>
{
    private static final String TAG = "SavedSearchListType";

    public SavedSearchListType()
    {
    }

    /**
     * On failure it returns the searches read so far, and never a null list. Absent fields read as
     * "".
     */
    @Override
    public ApiTypeResultList<SavedSearch> parse(InputStream inputStream) throws IOException, AldeVexException
    {
        List<SavedSearch> searches = new ArrayList<SavedSearch>();
        try
        {
            // A body that is a JSON object rather than an array fails here, giving an empty list.
            JSONArray arr = new JSONArray(StreamUtils.readToString(inputStream));
            for (int i = 0; i < arr.length(); i++)
            {
                // getJSONObject throws when an element is not an object, so for [{..},"x",{..}]
                // only the first search is returned.
                JSONObject jobj = arr.getJSONObject(i);
                searches.add(new SavedSearch(jobj.optString("SearchID"), jobj.optString("SearchName")));
            }
        }
        catch (JSONException e)
        {
            Logger.e(TAG, "Error converting JSON to SavedSearch", e);
        }
        return new ApiTypeResultList<SavedSearch>(searches);
    }
}
