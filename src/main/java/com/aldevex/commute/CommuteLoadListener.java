package com.aldevex.commute;

import com.aldevex.commute.models.CommuteTime;
import com.aldevex.search.CoordinateRegionPolygon;

import java.util.List;

/**
 * Told on the UI thread how a commute-area load ended.
 */
public interface CommuteLoadListener {

    /** A new INRIX token was issued while loading. */
    void onAuthToken(String authToken);

    void onPolygonsLoaded(CommuteTime commuteTime, List<CoordinateRegionPolygon> commuteAreaPolygons);

    void onLoadFailed(CommuteTime commuteTime);

}
