/*
 * Converts a carts response into a list of MraCartInfo entries, one per cart, each with its table
 * id, a display name and an item count. The body may be either an object holding a "Carts" array
 * or that bare array. Known table codes are swapped for readable labels through a shared static
 * map. Errors are logged, and the list built so far is still returned.
 */
package com.aldevex.apis.mra.parsers;

import com.aldevex.apis.MraCartInfo;
import com.aldevex.apis.StreamUtils;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.ResponseHandler;
import com.aldevex.models.ApiTypeResultList;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartInfoParser implements ResponseHandler
{
    private static final String TAG = "c";

    /**
     * Maps table-name codes to display labels; it is public, static and mutable, so any change
     * made through it affects every parser instance.
     */
    public static final HashMap<String, String> TYPE_LABELS = new HashMap<String, String>();
    static
    {
        TYPE_LABELS.put("RES", "Single-Family");
        TYPE_LABELS.put("MUL", "Multi-Family");
        TYPE_LABELS.put("LND", "Lots & Land");
        TYPE_LABELS.put("COM", "Commercial");
        TYPE_LABELS.put("listing_rmls_crossproperty", "Cross Property");

    }

    public CartInfoParser()
    {
    }

    @Override
    public Object parse(InputStream inputStream) throws IOException, AldeVexException
    {
        return parseCarts(inputStream);
    }

    public ApiTypeResultList<MraCartInfo> parseCarts(InputStream inputStream)
    {
        List<MraCartInfo> cartInfo = new ArrayList<MraCartInfo>();
        try
        {
            String json = StreamUtils.readToString(inputStream);
            JSONArray arr;
            // Any JSONException here, whether the body is not an object or has no "Carts" array,
            // makes the code retry the same text as a top-level array.
            try
            {
                JSONObject jobj = new JSONObject(json);
                arr = jobj.getJSONArray("Carts");
            }
            catch (JSONException jEx)
            {
                // the array may also come on its own with nothing wrapping it
                arr = new JSONArray(json);
            }
            int len = arr.length();
            for (int i = 0; i < len; i++)
            {
                JSONObject jobj = arr.getJSONObject(i);
                String tableId = jobj.getString("TableID");
                String tableName = jobj.getString("TableName");
                // Names without an entry in the map are kept exactly as sent, so a new table code
                // shows up as its raw code rather than failing.
                if (TYPE_LABELS.containsKey(tableName))
                {
                    tableName = TYPE_LABELS.get(tableName);
                }
                // A missing or non-numeric count becomes 0, whereas missing "TableID" or
                // "TableName" throws and ends the loop.
                int totalInCart = jobj.optInt("TotalInCart", 0);
                MraCartInfo cartItem = new MraCartInfo(tableId, tableName, totalInCart);
                cartInfo.add(cartItem);
            }
        }
        catch (Exception e)
        {
            // Because the list is filled in place, entries parsed before a failing one are kept; a
            // failure on the third entry returns the first two.
            Logger.e(TAG, "Error converting JSON to CartInfo", e);
        }
        return new ApiTypeResultList<MraCartInfo>(cartInfo);
    }

}
