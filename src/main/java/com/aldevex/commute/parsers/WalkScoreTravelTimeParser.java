/*
 * Reads one travel time from a WalkScore JSON response: the first entry in travel_times of the
 * first result, converted from seconds to whole minutes. A missing object or array, or an empty
 * one, returns null.
 */
package com.aldevex.commute.parsers;

import com.aldevex.apis.StreamUtils;
import com.aldevex.commute.models.WalkScoreResult;
import com.aldevex.models.ApiModel;
import com.aldevex.util.Logger;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalkScoreTravelTimeParser {
    public static final String LOG_TAG = "e";

    public ApiModel parse(InputStream is) {
        WalkScoreResult result = new WalkScoreResult();

        String response = StreamUtils.readString(is);
        try {
            JSONObject jSrc = new JSONObject(response);
            JSONObject jResp = jSrc.getJSONObject("response");
            JSONArray jRes = jResp.getJSONArray("results");
            JSONObject firstResult = jRes.getJSONObject(0);
            JSONArray travelTimes = firstResult.getJSONArray("travel_times");
            JSONObject firstTravelTime = travelTimes.getJSONObject(0);
            // Seconds come as a string and the division truncates: "150" gives 2 minutes; without
            // a seconds field the result is 60.
            final int minutes = firstTravelTime.has("seconds") ? Integer.parseInt(firstTravelTime.getString("seconds")) / 60 : 60;
            result.setTravelTime(minutes);
            return result;
        } catch (JSONException e) {
            Logger.w(LOG_TAG, "Error parsing JSON response", e);
            return null;
        }
    }

}
