/*
 * Turns a WalkScore JSON travel-time response into a WalkScoreResult: status, origin, mode,
 * precision and time are read with defaults, and the geometry's nested coordinate arrays become a
 * list of polygons. A missing response or geometry object, a missing geometry type or a malformed
 * coordinate array returns null.
 */
package com.aldevex.commute.parsers;

import com.aldevex.apis.StreamUtils;
import com.aldevex.commute.models.WalkScoreResult;
import com.aldevex.models.ApiModel;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.util.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalkScoreParser {
    public static final String LOG_TAG = "d";

    public ApiModel parse(InputStream is) {
        try {
            WalkScoreResult result = new WalkScoreResult();

            String response = StreamUtils.readString(is);
            JSONObject jSrc = new JSONObject(response);
            result.setStatus(jSrc.optString("status", ""));
            JSONObject jRes = jSrc.getJSONObject("response");
            result.setOrigin(jRes.optString("origin", ""));
            result.setMode(jRes.optString("mode", ""));
            result.setPrecision(jRes.optInt("precision", 0));
            result.setTime(jRes.optInt("time", 0));

            JSONObject jGeo = jRes.getJSONObject("geometry");
            result.setType(jGeo.getString("type"));

            List<CoordinateRegionPolygon> polygons = new ArrayList<>();
            // Coordinates nest three deep: a list of polygons, each a list of rings, each a list
            // of number pairs.
            JSONArray jOuts = jGeo.getJSONArray("coordinates");
            for (int i = 0; i < jOuts.length(); i++) {
                JSONArray jPaths = jOuts.getJSONArray(i);
                CoordinateRegionPolygon polygon = null;
                for (int j = 0; j < jPaths.length(); j++) {
                    JSONArray jPts = jPaths.getJSONArray(j);
                    // The first ring is the polygon outline and every later ring is added as a
                    // pocket inside it; a polygon with no rings stays null and is skipped below.
                    if (j == 0) {
                        polygon = parseRing(jPts);
                    } else {
                        polygon.addPocket(parseHole(jPts));
                    }
                }
                if (polygon != null) {
                    polygons.add(polygon);
                }
            }
            result.setCoordinates(polygons);

            return result;
        } catch (JSONException e) {
            Logger.e(LOG_TAG, "Error parsing WalkScore result", e);
            return null;
        }
    }

    protected CoordinateRegionPolygon parseRing(JSONArray jPts) throws JSONException {
        CoordinateRegionPolygon ring = new CoordinateRegionPolygon();
        for (int i = 0; i < jPts.length(); i++) {
            JSONArray jPair = jPts.getJSONArray(i);
            // The second number of each pair is passed first.
            ring.addPoint(jPair.getDouble(1), jPair.getDouble(0));
        }
        return ring;
    }

    protected List<Coordinate> parseHole(JSONArray jPts) throws JSONException {
        List<Coordinate> hole = new ArrayList<>();
        for (int i = 0; i < jPts.length(); i++) {
            JSONArray jPair = jPts.getJSONArray(i);
            // Pairs are swapped the same way as in parseRing, so holes and outlines use the same
            // coordinate order.
            hole.add(new Coordinate(jPair.getDouble(1), jPair.getDouble(0)));
        }
        return hole;
    }

}
