/*
 * Builds a map from each group name in the JSON object to a list of MLS objects made from the
 * items' "id" values, then wraps the map in an ApiTypeResultMap. Groups are read one at a time,
 * each into its own list.
 */
package com.aldevex.parsers;

import com.aldevex.apis.StreamUtils;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.ResponseHandler;
import com.aldevex.models.ApiTypeResultMap;
import com.aldevex.models.MLS;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MLS lists by group name: {"<group>":[{"id":int}, ...], ...}.
 */
public class MlsListType implements ResponseHandler<ApiTypeResultMap<MLS>>
{
    private static final String TAG = "MlsListType";

    public MlsListType()
    {
    }

    /**
     * On failure it returns the lists read so far, and never a null map.
     */
    @Override
    public ApiTypeResultMap<MLS> parse(InputStream inputStream) throws IOException, AldeVexException
    {
        Map<String, ArrayList<MLS>> mlsLists = new HashMap<String, ArrayList<MLS>>();
        try
        {
            JSONObject jobj = new JSONObject(StreamUtils.readToString(inputStream));
            Iterator<String> groups = jobj.keys();
            while (groups.hasNext())
            {
                String group = groups.next();
                // getJSONArray and getInt throw instead of defaulting, so a group that is not an
                // array, or an item without a numeric id, ends the whole parse.
                JSONArray arr = jobj.getJSONArray(group);
                ArrayList<MLS> mlsList = new ArrayList<MLS>();
                for (int i = 0; i < arr.length(); i++)
                {
                    mlsList.add(new MLS(arr.getJSONObject(i).getInt("id")));
                }
                // Put only after its loop finishes, so a group that fails partway is left out
                // while earlier groups stay, e.g. {"a":[{"id":1}],"b":[{"id":2},{}]} keeps only
                // "a" if "a" is read first.
                mlsLists.put(group, mlsList);
            }
        }
        catch (JSONException e)
        {
            Logger.e(TAG, "Error converting JSON to MLS list", e);
        }
        return new ApiTypeResultMap<MLS>(mlsLists);
    }
}
