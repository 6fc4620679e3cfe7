/*
 * Feeds each commute parser a hand-written answer through in() and checks the values it produces
 * and how it handles bad input. The XML cases cover the auth token, drive-time polygons and
 * routes, and the JSON cases cover area polygons and travel time. Truncated or empty answers give
 * null. A drive-time polygon with a coordinate that cannot be read comes back marked expired
 * instead.
 */
package com.aldevex.commute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.aldevex.commute.models.InrixPolygon;
import com.aldevex.commute.models.InrixRoute;
import com.aldevex.commute.models.InrixTokenResult;
import com.aldevex.commute.models.WalkScoreResult;
import com.aldevex.commute.parsers.InrixPolygonParser;
import com.aldevex.commute.parsers.InrixRouteParser;
import com.aldevex.commute.parsers.InrixTokenParser;
import com.aldevex.commute.parsers.WalkScoreParser;
import com.aldevex.commute.parsers.WalkScoreTravelTimeParser;
import com.aldevex.search.CoordinateRegionPolygon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The edges of the INRIX (XML) and Walk Score (JSON) answers the commute loads read.
 */
@RunWith(RobolectricTestRunner.class)
public class CommuteParsersTest
{
    @Test
    public void inrixAnswers()
    {
        // The token text contains a pipe, which the parser stores percent-encoded as %7C.
        InrixTokenResult token = (InrixTokenResult) new InrixTokenParser().parse(in(
                "<Inrix><AuthResponse><AuthToken expiry=\"2030-01-02T03:04:05Z\">abc|vendor</AuthToken></AuthResponse></Inrix>"));
        assertEquals("the | is sent encoded", "abc%7Cvendor", token.getAuthToken());
        // A document cut off mid-tag gives null, not a partial result.
        assertNull(new InrixTokenParser().parse(in("<Inrix><AuthToken expiry=")));

        // Seven numbers make three latitude, longitude pairs: (44.0, -121.4), (44.1, -121.4) and
        // (44.1, -121.2); the extra 44.2 is dropped.
        InrixPolygon polygon = (InrixPolygon) new InrixPolygonParser().parse(in("<Inrix><DriveTimes><DriveTime duration=\"15\">"
                + "<Polygon><exterior><LinearRing><posList>44.0 -121.4 44.1 -121.4 44.1 -121.2 44.2</posList>"
                + "</LinearRing></exterior></Polygon></DriveTime></DriveTimes></Inrix>"));
        assertFalse(polygon.isExpired());
        CoordinateRegionPolygon area = polygon.getDriveTimePolygon();
        assertEquals("an odd last value is dropped", 3, area.size());
        assertEquals(44.0, area.getPoint(0).getLatitude(), 1e-9);
        assertEquals(-121.2, area.getPoint(2).getLongitude(), 1e-9);
        // "west" is not a number, and the parser then returns a polygon marked expired instead of
        // null.
        assertTrue(((InrixPolygon) new InrixPolygonParser().parse(in(
                "<DriveTime duration=\"15\"><posList>44.0 west</posList></DriveTime>"))).isExpired());

        InrixRoute route = (InrixRoute) new InrixRouteParser().parse(in(
                "<Inrix><Trip><Routes><Route travelTimeMinutes=\"12\"/><Route travelTimeMinutes=\"9\"/></Routes></Trip></Inrix>"));
        assertEquals(Integer.valueOf(9), route.getTravelTimeMinutes());
        assertNull(new InrixRouteParser().parse(in("<Inrix><Route")));
    }

    @Test
    public void walkScoreAnswers()
    {
        // The middle polygon of the three has no rings. The first has an outer ring followed by a
        // second ring that becomes its hole.
        WalkScoreResult areas = (WalkScoreResult) new WalkScoreParser().parse(in("{\"status\":1,\"response\":{"
                + "\"geometry\":{\"type\":\"MultiPolygon\",\"coordinates\":["
                + "[[[-121.4,44.0],[-121.4,44.1],[-121.2,44.1]],[[-121.35,44.05],[-121.3,44.06],[-121.3,44.04]]],"
                + "[],"
                + "[[[-121.1,44.2],[-121.1,44.3],[-121.0,44.3]]]]}}}"));
        List<CoordinateRegionPolygon> polygons = areas.getCoordinates();
        assertEquals("a polygon without rings is skipped", 2, polygons.size());
        assertEquals("pairs are longitude, latitude", 44.0, polygons.get(0).getPoint(0).getLatitude(), 1e-9);
        assertEquals(-121.4, polygons.get(0).getPoint(0).getLongitude(), 1e-9);
        assertEquals("later rings are holes", 44.05, polygons.get(0).getPocketRegion(0).get(0).getLatitude(), 1e-9);
        assertFalse(polygons.get(1).hasPocketRegions());
        // A response with no geometry gives null.
        assertNull(new WalkScoreParser().parse(in("{\"status\":1,\"response\":{\"mode\":\"walk\"}}")));

        // 150 seconds is 2.5 minutes, kept as 2 whole minutes.
        assertEquals("whole minutes", 2, travelTime("{\"response\":{\"results\":[{\"travel_times\":[{\"seconds\":\"150\"}]}]}}"));
        // A travel time without seconds counts as 60 minutes.
        assertEquals("no seconds: an hour", 60, travelTime("{\"response\":{\"results\":[{\"travel_times\":[{}]}]}}"));
        // An empty results array gives null.
        assertNull(new WalkScoreTravelTimeParser().parse(in("{\"response\":{\"results\":[]}}")));
    }

    private static int travelTime(String json)
    {
        return ((WalkScoreResult) new WalkScoreTravelTimeParser().parse(in(json))).getTravelTime();
    }

    private static InputStream in(String text)
    {
        // The UTF-8 bytes of the text, read the way an HTTP response body would be.
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
