package com.aldevex.maps;

import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegionPolygon;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for parsing server returned geo-json.
 */
public class GeoJsonParser {
    /**
     * Expects {"geojson":{"geometry":{...}}}. Returns null on malformed JSON, on a missing wrapper
     * key, or on an unsupported geometry type.
     */
    public static List<CoordinateRegionPolygon> parseGeoJson(final String json) {
        try {
            // Strip wrapper around geo-json
            JSONObject obj = new JSONObject(json);
            obj = obj.optJSONObject("geojson");
            if (obj != null) {
                obj = obj.optJSONObject("geometry");
            }
            if (obj != null) {
                return parseGeometry(obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Parses a polygon geometry block into one or more polygon instances.
     *
     * @param obj The JSONObject containing "type" and "coordinates" keys.
     * @return One or more polygon regions parsed from the given JSON object, or null if the
     * geometry type is not supported.
     */
    public static List<CoordinateRegionPolygon> parseGeometry(final JSONObject obj) throws JSONException {
        List<CoordinateRegionPolygon> polys = new ArrayList<CoordinateRegionPolygon>();
        JSONArray coords = obj.optJSONArray("coordinates");
        String type = obj.optString("type");

        // Each MultiPolygon element becomes one polygon: its first ring is the border and any
        // later rings are pockets.
        if ("MultiPolygon".equals(type)) {
            // Multiple polygons with optional pockets should have 3 dimensions
            for (int i = 0; i < coords.length(); i++) {
                // Inner/outer rings for this polygon (1st level is outer ring)
                polys.add(parsePolygon(coords.getJSONArray(i)));
            }
        } else if ("Polygon".equals(type)) {
            // A single polygon: the first ring is the border and any later rings are pockets
            if (coords.length() > 0) {
                polys.add(parsePolygon(coords));
            }
        } else {
            // We don't support the geometry type
            return null;
        }

        return polys;
    }

    /**
     * A polygon with an optional 0 or more pockets (holes): the first ring is its border.
     */
    private static CoordinateRegionPolygon parsePolygon(final JSONArray rings) throws JSONException {
        CoordinateRegionPolygon poly = new CoordinateRegionPolygon();

        for (int polyIndex = 0; polyIndex < rings.length(); polyIndex++) {
            List<Coordinate> ring = parseRing(rings.getJSONArray(polyIndex));

            if (polyIndex > 0) {
                // Polygon already has an outer ring so all subsequent rings are pockets (holes)
                poly.addPocket(ring);
            } else {
                // First ring is always the outer border ring
                poly.addRegion(ring);
            }
        }

        return poly;
    }

    /**
     * Parses a JSONArray representing outer or inner rings into a list of Coordinates.
     */
    private static List<Coordinate> parseRing(final JSONArray arr) throws JSONException {
        List<Coordinate> list = new ArrayList<Coordinate>();

        for (int i = 0; i < arr.length(); i++) {
            JSONArray position = arr.getJSONArray(i);
            // GeoJSON positions are [longitude, latitude], so index 1 is passed first and index 0
            // second. A missing or non-numeric value becomes 0.0.
            list.add(new Coordinate(position.optDouble(1, 0.0d), position.optDouble(0, 0.0d)));
        }

        return list;
    }

    /**
     * Strips the wrapper {} around the outer geo-json object. This method is fragile and could break easily
     * if used for another purpose.
     */
    public static String stripWrapper(final String json) {
        // Drops the first 11 characters, the length of {"geojson":, and the final closing brace.
        // For example, {"geojson":{"a":1}} yields {"a":1}. Input of 12 characters or fewer returns
        // null.
        if ((json != null) && (json.length() > 12)) {
            return json.substring(11, json.length() - 1);
        }

        return null;
    }
}
