package com.aldevex.http;

import android.text.TextUtils;

import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.TaskCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches the listing details of property database records from the listing search service: a
 * POST of the record ids as "rid" (comma-separated) answered like a listing search,
 * {"results":[listing, ...],"tot":n}. The callback's task is asked before the request and between
 * listings whether it was cancelled.
 */
public class AnnotationFetcher extends BaseHttpService
{
    private final String searchUrl;
    private TaskCallback callback;

    public AnnotationFetcher(String searchUrl)
    {
        this.searchUrl = searchUrl;
    }

    public void setCallback(TaskCallback callback)
    {
        this.callback = callback;
    }

    /**
     * Returns the listings of the given record ids that the server knows, or null when the task
     * was cancelled before the request.
     */
    public List<HomeAnnotation> fetch(List<Integer> recordIds) throws IOException, AldeVexException
    {
        if (callback.isCancelled())
        {
            return null;
        }

        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("app", "android");
        params.put("rid", TextUtils.join(",", recordIds));

        return sendRequest(searchUrl, params, HttpMethod.POST, new ResponseHandler<List<HomeAnnotation>>()
        {
            @Override
            public List<HomeAnnotation> parse(InputStream inputStream) throws IOException
            {
                try
                {
                    JSONArray results = new JSONObject(HttpUtils.readStreamToString(inputStream)).getJSONArray("results");
                    String appName = AppConfig.getInstance().getAppName();
                    List<HomeAnnotation> annotations = new ArrayList<HomeAnnotation>(results.length());

                    for (int i = 0; i < results.length() && !callback.isCancelled(); i++)
                    {
                        annotations.add(new HomeAnnotation(results.getJSONObject(i), appName));
                    }
                    return annotations;
                }
                catch (JSONException e)
                {
                    throw new IOException("Unreadable listing details", e);
                }
            }
        });
    }
}
