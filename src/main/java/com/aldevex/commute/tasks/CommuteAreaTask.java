/*
 * Runs one travel-time lookup off the main thread and reports it on the main thread through
 * CommuteAreaCallback. doInBackground keeps the CommuteTime in a field so that onPostExecute can
 * hand it back with the minutes. The type picks the source: fetchRouteMinutes asks INRIX and
 * fetchTravelTimeMinutes asks Walk Score, each from the given coordinate to the commute time's
 * location. Every null result reaches onCommuteAreaFailed, whether it comes from a type that
 * neither source handles, a missing route or a logged error.
 */
package com.aldevex.commute.tasks;

import android.os.AsyncTask;

import com.aldevex.commute.CommuteAreaCallback;
import com.aldevex.commute.CommuteFormatter;
import com.aldevex.commute.constants.CommuteType;
import com.aldevex.commute.inrix.InrixService;
import com.aldevex.commute.models.CommuteTime;
import com.aldevex.commute.models.InrixRequestParams;
import com.aldevex.commute.models.InrixRoute;
import com.aldevex.commute.models.WalkScoreResult;
import com.aldevex.commute.parsers.WalkScoreTravelTimeParser;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.exceptions.UnauthorizedException;
import com.aldevex.search.Coordinate;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Finds how many minutes the trip from a place (such as a listing) to a commute time's location
 * takes by the commute time's type: an INRIX route when driving, a Walk Score travel time
 * otherwise.
 */
public class CommuteAreaTask extends AsyncTask<CommuteTime, Void, Integer> {
    private static final String LOG_TAG = "CommuteAreaTask";

    private final String inrixVendorId;
    private final String inrixConsumerId;
    /**
     * Not final because it is replaced by a token from InrixCommuteTask.requestAuthToken when it
     * is null, or when INRIX refuses it before the route is requested again.
     */
    private String authToken;
    private final String walkScoreApiKey;
    private final Coordinate coordinate;
    private final CommuteAreaCallback callback;
    private CommuteTime commuteTime;

    public CommuteAreaTask(String inrixVendorId, String inrixConsumerId, String authToken, String walkScoreApiKey,
            Coordinate coordinate, CommuteAreaCallback callback) {
        this.inrixVendorId = inrixVendorId;
        this.inrixConsumerId = inrixConsumerId;
        this.authToken = authToken;
        this.walkScoreApiKey = walkScoreApiKey;
        this.coordinate = coordinate;
        this.callback = callback;
    }

    @Override
    protected Integer doInBackground(CommuteTime... params) {
        // Only the first CommuteTime is used, and it is stored because onPostExecute passes it to
        // the callback.
        commuteTime = params[0];
        try {
            if (CommuteType.isInrixType(commuteTime.getType())) {
                return fetchRouteMinutes();
            }
            if (CommuteType.isWalkScoreType(commuteTime.getType())) {
                return fetchTravelTimeMinutes();
            }
        } catch (IOException | AldeVexException e) {
            Logger.e(LOG_TAG, "Error loading the commute travel time", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Integer minutes) {
        if (minutes != null) {
            callback.onCommuteAreaLoaded(commuteTime, minutes);
        } else {
            callback.onCommuteAreaFailed(commuteTime);
        }
    }

    private Integer fetchRouteMinutes() throws IOException, AldeVexException {
        InrixService service = new InrixService(inrixVendorId, inrixConsumerId);
        // The request starts at the place's coordinate with the commute time's minutes and
        // departure time, and setDestination then adds the commute time's location.
        InrixRequestParams request = new InrixRequestParams(coordinate.getLatitude(), coordinate.getLongitude(),
                commuteTime.getMinutes(), CommuteFormatter.formatTime24Hour(commuteTime.getDepartureTime()));
        request.setDestination(commuteTime.getLatitude(), commuteTime.getLongitude());
        if (authToken == null) {
            authToken = InrixCommuteTask.requestAuthToken(service);
        }
        InrixRoute route;
        // There is one retry: a refusal fetches a fresh token and asks again, and a refusal of
        // that second request propagates.
        try {
            route = service.fetchRoute(authToken, request);
        } catch (UnauthorizedException e) {
            authToken = InrixCommuteTask.requestAuthToken(service);
            route = service.fetchRoute(authToken, request);
        }
        // getTravelTimeMinutes can itself be null, and that case is also reported as a failure.
        return route != null ? route.getTravelTimeMinutes() : null;
    }

    private Integer fetchTravelTimeMinutes() throws IOException, AldeVexException {
        String url = WalkScoreCommuteTask.getTravelTimeUrl(walkScoreApiKey, commuteTime.getType(),
                coordinate.getLatitude(), coordinate.getLongitude(), commuteTime.getLatitude(), commuteTime.getLongitude());
        try (InputStream is = BaseHttpService.getInstance().openStream(url)) {
            WalkScoreResult result = (WalkScoreResult) new WalkScoreTravelTimeParser().parse(is);
            // getTravelTime returns an int, so any parsed answer yields a number (0 when it held
            // none), and only a null result reports a failure.
            return result != null ? result.getTravelTime() : null;
        }
    }

}
