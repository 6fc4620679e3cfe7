package com.aldevex.util;

import android.os.AsyncTask;
import android.os.Looper;

import com.aldevex.BaseApplication;
import com.aldevex.apis.StreamUtils;
import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.ResponseHandler;
import com.aldevex.search.CoordinateRegion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The names of the MLSs the app searches, by MLS id, from the server's MLS check list for the
 * market's center. The server lists the MLSs covering that point first, so the first one is the
 * market's default MLS.
 */
public class SyncManager
{
    private static final String TAG = "SyncManager";

    private static SyncManager instance;

    private Map<Integer, String> mlsNames = new LinkedHashMap<Integer, String>();

    public static synchronized SyncManager getInstance()
    {
        if (instance == null)
        {
            instance = new SyncManager();
        }
        return instance;
    }

    /**
     * Downloads the MLS list. On the main thread the download is handed to a background thread
     * and its failure is logged; elsewhere it runs at once and a failure is thrown.
     */
    public void sync() throws AldeVexException, IOException
    {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        fetchMlsNames();
                    }
                    catch (AldeVexException | IOException e)
                    {
                        Logger.warn(TAG, "MLS list sync failed", e);
                    }
                }
            });
        }
        else
        {
            fetchMlsNames();
        }
    }

    public synchronized String getDefaultMlsName()
    {
        Iterator<String> names = mlsNames.values().iterator();
        return names.hasNext() ? names.next() : null;
    }

    public synchronized String getMlsName(int mlsId)
    {
        return mlsNames.get(mlsId);
    }

    private void fetchMlsNames() throws AldeVexException, IOException
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("detail", "1");
        CoordinateRegion market = AppConfig.getInstance().getCenterSpan("mraMarketZoomRegion");
        if (market != null)
        {
            params.put("lat", String.valueOf(market.getCenterLatitude()));
            params.put("lon", String.valueOf(market.getCenterLongitude()));
        }

        Map<Integer, String> names = BaseHttpService.getInstance().fetchWithParams(
                BaseApplication.getBaseMraUrl() + "/realtyhub/mlsCheckList", params, new MlsNameParser());
        synchronized (this)
        {
            mlsNames = names;
        }
        Logger.info(TAG, "Synced " + names.size() + " MLS names");
    }

    /**
     * Reads {"<group>":[{"id":int,"name":string}, ...], ...} into MLS names by id, in the order
     * the server lists them.
     */
    static class MlsNameParser implements ResponseHandler<Map<Integer, String>>
    {
        @Override
        public Map<Integer, String> parse(InputStream inputStream) throws IOException, AldeVexException
        {
            Map<Integer, String> names = new LinkedHashMap<Integer, String>();
            try
            {
                JSONObject groups = new JSONObject(StreamUtils.readToString(inputStream));
                Iterator<String> keys = groups.keys();
                while (keys.hasNext())
                {
                    JSONArray list = groups.getJSONArray(keys.next());
                    for (int i = 0; i < list.length(); i++)
                    {
                        JSONObject mls = list.getJSONObject(i);
                        int id = mls.getInt("id");
                        if (!names.containsKey(id))
                        {
                            names.put(id, mls.optString("name", null));
                        }
                    }
                }
            }
            catch (JSONException e)
            {
                throw new AldeVexException("Unreadable MLS list: " + e.getMessage());
            }
            return names;
        }
    }
}
