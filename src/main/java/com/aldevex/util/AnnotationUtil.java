package com.aldevex.util;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevex.config.AppConfig;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.EventBusManager;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.HttpUtils;
import com.aldevex.http.ResponseHandler;
import com.aldevex.models.DeepLink;
import com.aldevex.search.HomeAnnotation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Helpers around listings: whether one can be a favorite, and opening deep links, which the map
 * screen receives on the event bus.
 */
public final class AnnotationUtil
{
    static final String TAG = "AnnotationUtil";

    private AnnotationUtil()
    {
    }

    /**
     * A single listing (not a cluster) with a listing id, the key favorites are kept by.
     */
    public static boolean canBeFavorited(HomeAnnotation annotation)
    {
        return annotation != null && !annotation.isCluster() && !TextUtils.isEmpty(annotation.getListingId());
    }

    /**
     * Posts the link, sticky, for the map screen to open its screen when it is in front.
     */
    public static void openDeepLink(DeepLink deepLink)
    {
        EventBusManager.postSticky(deepLink);
    }

    /**
     * A link to a listing names its MLS number in the "mls" query parameter: the listing is
     * looked up with the listing search (mraListingUrl) and posted as an AnnotationEvent of type
     * DeepLink, with a null annotation when it can't be found. Other links, and none, do nothing.
     */
    public static void openUri(Uri uri)
    {
        if (uri == null || uri.isOpaque() || TextUtils.isEmpty(uri.getQueryParameter("mls")))
        {
            return;
        }
        new ListingLookupTask().execute(uri.getQueryParameter("mls"));
    }

    static class ListingLookupTask extends AsyncTask<String, Void, HomeAnnotation>
    {
        @Override
        protected HomeAnnotation doInBackground(String... mlsNumbers)
        {
            Map<String, String> params = new HashMap<String, String>();
            params.put("app", "android");
            params.put("mls", mlsNumbers[0]);
            try
            {
                return BaseHttpService.getInstance().request(AppConfig.getInstance().getString("mraListingUrl"), params,
                        BaseHttpService.HttpMethod.POST, new ResponseHandler<HomeAnnotation>()
                        {
                            @Override
                            public HomeAnnotation parse(InputStream inputStream) throws IOException
                            {
                                try
                                {
                                    JSONArray results = new JSONObject(HttpUtils.readStreamToString(inputStream)).getJSONArray("results");
                                    return results.length() > 0
                                            ? new HomeAnnotation(results.getJSONObject(0), AppConfig.getInstance().getAppName()) : null;
                                }
                                catch (JSONException e)
                                {
                                    throw new IOException("Unreadable listing", e);
                                }
                            }
                        });
            }
            catch (Exception e)
            {
                Logger.warn(TAG, "Looking up MLS# " + mlsNumbers[0] + " failed", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(HomeAnnotation annotation)
        {
            EventBusManager.post(new AnnotationEvent(AnnotationEvent.Type.DeepLink, annotation));
        }
    }
}
