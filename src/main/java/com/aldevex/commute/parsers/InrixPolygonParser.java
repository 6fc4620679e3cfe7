/*
 * Reads an Inrix drive-time XML response with a pull parser into an InrixPolygon that holds the
 * duration attribute and one polygon built from whitespace-separated coordinate pairs. Any
 * exception during parsing, including a bad number, marks the result expired instead of dropping
 * it, so callers always get an object back.
 */
package com.aldevex.commute.parsers;

import com.aldevex.commute.models.InrixPolygon;
import com.aldevex.models.ApiModel;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.util.Logger;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class InrixPolygonParser {
    public static final String LOG_TAG = "c";

    public ApiModel parse(InputStream is) {
        InrixPolygon cr = new InrixPolygon();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(is, null);
            // True from a DriveTime or posList start tag until the next end tag of any name; text
            // read in that span is parsed as coordinates.
            boolean parsePoly = false;
            atDoc: while (true) {
                int eventType = parser.next();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String node = parser.getName();
                        if ("DriveTime".equalsIgnoreCase(node)) {
                            parsePoly = true;
                            cr.setDuration(Integer.parseInt(parser.getAttributeValue(null, "duration")));
                        }
                        if ("posList".equalsIgnoreCase(node)) {
                            parsePoly = true;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        parsePoly = false;
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        break atDoc;
                    case XmlPullParser.TEXT:
                        if (parsePoly) {
                            // Each text node replaces the polygon set before it, so the last one
                            // read inside such an element is kept; whitespace yields an empty
                            // polygon that later text overwrites.
                            cr.setDriveTimePolygon(parsePolygon(parser.getText()));
                        }
                        break;
                    default:
                        Logger.d(LOG_TAG, "Parsing XML type: " + eventType);
                }
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Error parsing Inrix response", e);
            cr.setExpired(true);
        }
        return cr;

    }

    private CoordinateRegionPolygon parsePolygon(String lonlatArray) {
        String[] lonlat = lonlatArray.trim().split("\\s+");
        // Values are taken in pairs and an odd last value is ignored: 5 values give 2 points.
        int count = lonlat.length/2;
        CoordinateRegionPolygon crm = new CoordinateRegionPolygon();
        for (int i = 0; i < count; i++) {
            int pos = 2*i;
            crm.addPoint(Double.parseDouble(lonlat[pos]), Double.parseDouble(lonlat[pos+1]));
        }
        return crm;
    }

}
