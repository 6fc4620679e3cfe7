/*
 * Turns a search or autocomplete response into a list of MraSearchItem entries read from the
 * "results" array, and appends an optional dismiss item at the end. Each JSON object is mapped by
 * one private helper that reads every field leniently with defaults. Unlike the other list parsers
 * here, a JSONException makes it return null rather than a list.
 */
package com.aldevex.apis.mra.parsers;

import com.aldevex.apis.MraSearchItem;
import com.aldevex.apis.StreamUtils;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.ResponseHandler;
import com.aldevex.models.ApiTypeResultList;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchItemParser implements ResponseHandler
{
    private static final String TAG = "i";

    public SearchItemParser()
    {
    }

    @Override
    public Object parse(InputStream inputStream) throws IOException, AldeVexException
    {
        return parseSearchItems(inputStream);
    }

    public ApiTypeResultList<MraSearchItem> parseSearchItems(InputStream inputStream)
    {
        try
        {
            List<MraSearchItem> searchResults = new ArrayList<MraSearchItem>();
            String json = StreamUtils.readToString(inputStream);
            JSONObject jobj = new JSONObject(json);
            // "results" is required; without it the JSONException is caught below and the method
            // returns null.
            JSONArray arr = jobj.getJSONArray("results");
            for (int i = 0; i < arr.length(); i++)
            {
                // getJSONObject throws on a non-object entry, so the helper's null result never
                // occurs for this loop and one bad entry fails the whole response.
                JSONObject resultObj = arr.getJSONObject(i);
                MraSearchItem item = parseSearchItem(resultObj); 
                if (item != null)
                {
                    searchResults.add(item);
                }
            }
            
            // Handle dismiss action
            if (jobj.has("dismiss_action"))
            {
                // optJSONObject returns null when the value is not an object, which the helper
                // turns into a null item that is skipped.
                JSONObject dismissAction = jobj.optJSONObject("dismiss_action");
                MraSearchItem item = parseSearchItem(dismissAction); 
                if (item != null)
                {
                    // The dismiss item is flagged and always placed after every regular result.
                    item.setDismissItem(true);
                    searchResults.add(item);
                }
            }
            
            return new ApiTypeResultList<MraSearchItem>(searchResults);
        }
        catch (JSONException e)
        {
            Logger.e(TAG, "Error converting JSON to AutoComplete List", e);
            return null;
        }
    }

    private MraSearchItem parseSearchItem(JSONObject jobj)
    {
        if (jobj != null)
        {
            // Parse the search item
            MraSearchItem item = new MraSearchItem(jobj.optString("type"));
            // Absent keys fall back to defaults: 0 for the MLS id, an empty string for the text
            // fields, and NaN for the coordinates read below.
            item.setMlsId(jobj.optInt("mlsId"));
            item.setMlsNumber(jobj.optString("mls"));
            item.setDisplay(jobj.optString("display"));
            item.setStatus(jobj.optString("status"));
            item.setUrl(jobj.optString("url"));
            item.setQuery(jobj.optString("q"));
            item.setListingUrl(jobj.optString("listingUrl"));
            
            // location
            item.setLatitude(jobj.optDouble("lt"));
            item.setLongitude(jobj.optDouble("ln"));

            // mapmarker
            item.setNeighborhood("HOOD".equals(jobj.optString("icon")));
            item.setSchoolDistrict("SCHOOL".equals(jobj.optString("icon")));
            
            return item;
        }
        return null;
    }
}
