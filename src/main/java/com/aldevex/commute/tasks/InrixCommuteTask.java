/*
 * Fetches the drive-time polygon around a commute time's location in the background and reports
 * it, or a failure, to a CommuteLoadListener on the main thread. getAuthToken obtains a token only
 * when none is held and sets tokenIssued. onPostExecute reads that flag to pass the new token to
 * the listener before the result callback. The static requestAuthToken is shared with
 * CommuteAreaTask.
 */
package com.aldevex.commute.tasks;

import android.os.AsyncTask;

import com.aldevex.commute.CommuteFormatter;
import com.aldevex.commute.CommuteLoadListener;
import com.aldevex.commute.inrix.InrixService;
import com.aldevex.commute.models.CommuteTime;
import com.aldevex.commute.models.InrixPolygon;
import com.aldevex.commute.models.InrixRequestParams;
import com.aldevex.commute.models.InrixTokenResult;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.exceptions.UnauthorizedException;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Loads a commute time's drive-time polygon from INRIX. Without a token, or when INRIX refuses
 * the one given, a new token is requested first and handed to the listener.
 */
public class InrixCommuteTask extends AsyncTask<CommuteTime, Void, List<CoordinateRegionPolygon>> {
    private static final String LOG_TAG = "InrixCommuteTask";

    private final InrixService service;
    private final CommuteLoadListener listener;
    private String authToken;
    /**
     * Set only when this task obtained a token itself, even if the polygon request then failed, so
     * the listener still receives the new token.
     */
    private boolean tokenIssued;
    private CommuteTime commuteTime;

    public InrixCommuteTask(String vendorId, String consumerId, String authToken, CommuteLoadListener listener) {
        this.service = new InrixService(vendorId, consumerId);
        this.authToken = authToken;
        this.listener = listener;
    }

    @Override
    protected List<CoordinateRegionPolygon> doInBackground(CommuteTime... params) {
        commuteTime = params[0];
        InrixRequestParams request = new InrixRequestParams(commuteTime.getLatitude(), commuteTime.getLongitude(),
                commuteTime.getMinutes(), CommuteFormatter.formatTime24Hour(commuteTime.getDepartureTime()));
        try {
            InrixPolygon polygon;
            try {
                polygon = service.fetchDriveTimePolygon(getAuthToken(), request);
            } catch (UnauthorizedException e) {
                // Clearing the token makes getAuthToken request a new one for the single retry,
                // and a refusal of that token is not retried.
                authToken = null;
                polygon = service.fetchDriveTimePolygon(getAuthToken(), request);
            }
            CoordinateRegionPolygon area = polygon.getDriveTimePolygon();
            // An expired polygon, or one with no points, counts as a failure, so onPostExecute
            // calls onLoadFailed.
            if (!polygon.isExpired() && area != null && area.size() > 0) {
                return Collections.singletonList(area);
            }
        } catch (IOException | AldeVexException e) {
            Logger.e(LOG_TAG, "Error loading the INRIX drive-time polygon", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(List<CoordinateRegionPolygon> polygons) {
        if (tokenIssued) {
            listener.onAuthToken(authToken);
        }
        if (polygons != null) {
            listener.onPolygonsLoaded(commuteTime, polygons);
        } else {
            listener.onLoadFailed(commuteTime);
        }
    }

    /**
     * The token request happens here on the background thread, and only the first time a token is
     * needed.
     */
    private String getAuthToken() throws IOException, AldeVexException {
        if (authToken == null) {
            authToken = requestAuthToken(service);
            tokenIssued = true;
        }
        return authToken;
    }

    /**
     * A missing result or token becomes an AldeVexException, so callers handle it like any other
     * load error.
     */
    static String requestAuthToken(InrixService service) throws IOException, AldeVexException {
        InrixTokenResult result = service.requestAuthToken();
        if (result == null || result.getAuthToken() == null) {
            throw new AldeVexException("No INRIX token was issued");
        }
        return result.getAuthToken();
    }

}
