/*
 * Downloads boundary GeoJSON text from a URL given to execute and parses it into polygons on the
 * worker thread. It then hands both the polygons and the unwrapped JSON to a listener on the UI
 * thread. The raw text is kept in boundaryJson between loadBoundary and deliverBoundary, which
 * clears it after each delivery.
 */
package com.aldevex.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevex.apis.mra.MraApiService;
import com.aldevex.maps.GeoJsonParser;
import com.aldevex.search.CoordinateRegionPolygon;

import java.util.List;

/**
 * Loads boundary polygons from the MRA web service.
 */
public class BoundaryLoadTask extends AsyncTask<String, Void, List<CoordinateRegionPolygon>> {

    public interface BoundaryListener {
        public void onBoundaryLoaded(String boundaryGeoJson, List<CoordinateRegionPolygon> boundaryPolygons);
        public void onBoundaryError(CharSequence message);
        public void onBoundaryCancelled();
    }

    private BoundaryListener listener;
    /**
     * Written on the worker thread, then read and cleared in deliverBoundary.
     */
    private String boundaryJson;

    public BoundaryLoadTask(BoundaryListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        // do nothing
    }

    @Override
    protected List<CoordinateRegionPolygon> doInBackground(String... params) {
        return loadBoundary(params);
    }

    @Override
    protected void onPostExecute(List<CoordinateRegionPolygon> result) {
        deliverBoundary(result);
    }

    /**
     * AsyncTask calls this instead of onPostExecute once the task has been cancelled.
     */
    @Override
    public void onCancelled() {
        if (listener != null) {
            listener.onBoundaryCancelled();
        }
    }

    protected List<CoordinateRegionPolygon> loadBoundary(String... params) {
        if (params.length > 0) {
            boundaryJson = MraApiService.getInstance().fetchText(params[0]);
            if (!TextUtils.isEmpty(boundaryJson)) {
                return GeoJsonParser.parseGeoJson(boundaryJson);
            }
        }
        // No URL, or empty text from the service, gives null, which deliverBoundary reports as an
        // error.
        return null;
    }

    protected void deliverBoundary(List<CoordinateRegionPolygon> boundaryPolygons) {
        if (listener != null) {
            // A null parse result and a cancelled task both produce the same error message.
            if (boundaryPolygons == null || isCancelled()) {
                listener.onBoundaryError("Error loading boundary data. Please try again.");
            } else {
                String boundaryGeoJson = GeoJsonParser.stripWrapper(boundaryJson);
                listener.onBoundaryLoaded(boundaryGeoJson, boundaryPolygons);
            }
            boundaryJson = null;
        }
    }

    /**
     * PENDING and FINISHED both count as not running.
     */
    public boolean isRunning() {
        return getStatus() == Status.RUNNING;
    }

}
