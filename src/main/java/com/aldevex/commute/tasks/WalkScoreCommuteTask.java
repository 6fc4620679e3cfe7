/*
 * Fetches Walk Score polygons on a background thread and reports them to a CommuteLoadListener on
 * the main thread. The static URL builders are shared: getPolygonUrl serves this task and
 * getTravelTimeUrl serves CommuteAreaTask. Both put the base URL resource in front of the path and
 * URL-encode the API key.
 */
package com.aldevex.commute.tasks;

import android.os.AsyncTask;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.commute.CommuteLoadListener;
import com.aldevex.commute.constants.CommuteType;
import com.aldevex.commute.models.CommuteTime;
import com.aldevex.commute.models.WalkScoreResult;
import com.aldevex.commute.parsers.WalkScoreParser;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Loads a commute time's travel-time polygons from Walk Score, whose requests go under the base
 * in R.string.walkscore_base_url.
 */
public class WalkScoreCommuteTask extends AsyncTask<CommuteTime, Void, List<CoordinateRegionPolygon>> {
    private static final String LOG_TAG = "WalkScoreCommuteTask";

    private final String apiKey;
    private final CommuteLoadListener listener;
    private CommuteTime commuteTime;

    public WalkScoreCommuteTask(String apiKey, CommuteLoadListener listener) {
        this.apiKey = apiKey;
        this.listener = listener;
    }

    @Override
    protected List<CoordinateRegionPolygon> doInBackground(CommuteTime... params) {
        commuteTime = params[0];
        // try-with-resources closes the stream whether parsing succeeds, returns null or throws.
        try (InputStream is = BaseHttpService.getInstance().openStream(getPolygonUrl(apiKey, commuteTime))) {
            WalkScoreResult result = (WalkScoreResult) new WalkScoreParser().parse(is);
            // A null result or an empty polygon list is a failure, which onPostExecute reports
            // through onLoadFailed.
            if (result != null && result.getCoordinates() != null && !result.getCoordinates().isEmpty()) {
                return result.getCoordinates();
            }
        } catch (IOException | AldeVexException e) {
            Logger.e(LOG_TAG, "Error loading the Walk Score travel-time polygon", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(List<CoordinateRegionPolygon> polygons) {
        if (polygons != null) {
            listener.onPolygonsLoaded(commuteTime, polygons);
        } else {
            listener.onLoadFailed(commuteTime);
        }
    }

    /** The area reachable from the commute time's location; time is in seconds. */
    static String getPolygonUrl(String apiKey, CommuteTime commuteTime) {
        // The path is appended straight to the base, so the resource value must end where a path
        // can start. Only the key is encoded, and the coordinates and mode are appended as they
        // are. For 30 minutes the time parameter is 30 * 60 = 1800.
        return getBaseUrl() + "traveltime_polygon/json?wsapikey=" + encode(apiKey)
                + "&origin=" + commuteTime.getLatitude() + "," + commuteTime.getLongitude()
                + "&mode=" + commuteTime.getType().getMode()
                + "&time=" + commuteTime.getMinutes() * 60;
    }

    /**
     * The origin is the place and the destination is the commute time's location; unlike
     * getPolygonUrl, no time is sent.
     */
    static String getTravelTimeUrl(String apiKey, CommuteType type, double originLatitude, double originLongitude,
            double destinationLatitude, double destinationLongitude) {
        return getBaseUrl() + "traveltime/json?wsapikey=" + encode(apiKey)
                + "&origin=" + originLatitude + "," + originLongitude
                + "&destination=" + destinationLatitude + "," + destinationLongitude
                + "&mode=" + type.getMode();
    }

    private static String getBaseUrl() {
        return BaseApplication.getAppResources().getString(R.string.walkscore_base_url);
    }

    private static String encode(String value) {
        try {
            // UTF-8 is a charset every Java platform must support, so the wrapped exception is not
            // expected in practice; a null key would throw from URLEncoder itself.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

}
