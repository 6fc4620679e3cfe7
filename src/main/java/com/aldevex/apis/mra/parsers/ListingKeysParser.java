/*
 * Pulls listing key strings out of a response that may hold them in one of three layouts: an array
 * of "Listings" objects, a single "Listings" object, or a top-level "ListingKeys" array. Keys from
 * several listings are merged in order into one JSON array, then copied out as strings. On any
 * failure the error is logged and the result wraps a null list.
 */
package com.aldevex.apis.mra.parsers;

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

public class ListingKeysParser implements ResponseHandler
{
    private static final String TAG = "e";

    public ListingKeysParser()
    {
    }

    @Override
    public Object parse(InputStream inputStream) throws IOException, AldeVexException
    {
        return parseListingKeys(inputStream);
    }

    public ApiTypeResultList<String> parseListingKeys(InputStream inputStream)
    {
        
        // Stays null unless parsing reaches the final copy, so the returned ApiTypeResultList can
        // wrap null rather than an empty list.
        List<String> listingKeys = null;
        try
        {
            String json = StreamUtils.readToString(inputStream);
            Logger.d(TAG, "Json: " + json);

            JSONObject jobj = new JSONObject(json);
            JSONArray listings;
            JSONArray keys;
            JSONObject singleListing;
            // getJSONArray throws when "Listings" holds an object, and the catch then reads it as
            // a single listing; when the key is absent, both paths end with both variables null.
            try
            {
                if (jobj.has("Listings"))
                {
                    listings = jobj.getJSONArray("Listings");
                }
                else
                {
                    listings = null;
                }
                singleListing = null;
            }
            catch (JSONException jex)
            {
                // "Listings" may be a single object instead of an array
                if (jobj.has("Listings"))
                {
                    singleListing = jobj.getJSONObject("Listings");
                }
                else
                {
                    singleListing = null;
                }
                listings = null;
            }
            if (listings != null)
            {
                keys = new JSONArray();
                // Flattens every listing's keys into one array in order; for listings with keys
                // ["a","b"] and ["c"] the result is ["a","b","c"].
                for (int i = 0; i < listings.length(); i++)
                {
                    JSONObject obj = listings.getJSONObject(i);
                    JSONArray ids = obj.getJSONArray("ListingKeys");
                    for (int j = 0; j < ids.length(); j++)
                    {
                        keys.put(ids.get(j));
                    }
                }
            }
            else if (singleListing != null)
            {
                keys = singleListing.getJSONArray("ListingKeys");
            }
            else
            {
                keys = null;
            }
            // Used only when no "Listings" key was present; a response with none of the three
            // layouts throws here and is handled by the catch.
            if (keys == null)
            {
                keys = jobj.getJSONArray("ListingKeys");
            }
            // Collect the listing keys
            int len = keys.length();
            listingKeys = new ArrayList<String>(len);
            for (int i = 0; i < len; i++)
            {
                // getString accepts numbers as well and returns their text, while a null entry
                // throws and abandons the whole list.
                String key = keys.getString(i);
                listingKeys.add(key);
            }
        }
        catch (Exception e)
        {
            Logger.e(TAG, "Error converting JSON to SavedSearch", e);
        }

        return new ApiTypeResultList<String>(listingKeys);
    }
}
