/*
 * Parses a body that must be a bare JSON array into a list of strings, one per element and in the
 * same order. Errors are logged, and whatever elements were copied before the failure are
 * returned.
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

public class StringListParser implements ResponseHandler
{
    private static final String TAG = "f";

    public StringListParser()
    {
    }

    @Override
    public Object parse(InputStream inputStream) throws IOException, AldeVexException
    {
        return parseStringList(inputStream);
    }

    public ApiTypeResultList<String> parseStringList(InputStream inputStream)
    {
        List<String> stringList = new ArrayList<String>();
        try
        {
            String json = StreamUtils.readToString(inputStream);
            // A body wrapped in an object is rejected here, the catch logs it, and an empty list
            // is returned.
            JSONArray arr = new JSONArray(json);
            int len = arr.length();
            for (int i = 0; i < len; i++)
            {
                // optString returns the text form of non-string elements, so an array [1, "a"]
                // gives "1" and "a" rather than failing.
                String item = arr.optString(i);
                stringList.add(item);
            }
            
        }
        catch (Exception e)
        {
            Logger.e(TAG, "Error converting JSON to CartInfo", e);
        }
        return new ApiTypeResultList<String>(stringList);
    }

}
