/*
 * Pulls the travelTimeMinutes attribute of a Route element out of an Inrix route XML response into
 * an InrixRoute. If several Route elements appear the last one wins; a read or XML error returns
 * null instead of a partial result.
 */
package com.aldevex.commute.parsers;

import com.aldevex.commute.models.InrixRoute;
import com.aldevex.models.ApiModel;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class InrixRouteParser {
    public static final String LOG_TAG = "b";

    public ApiModel parse(InputStream is) {
        InrixRoute route = new InrixRoute();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(is, null);
            atDoc: while (true) {
                int eventType = parser.next();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("Route".equalsIgnoreCase(parser.getName())) {
                            Logger.d(LOG_TAG, parser.getAttributeValue(null,"travelTimeMinutes"));
                            // Attribute lookup uses no namespace, so only an unprefixed attribute
                            // is found.
                            route.setTravelTimeMinutes(Integer.parseInt(parser.getAttributeValue(null,"travelTimeMinutes")));
                        }
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        break atDoc;
                }
            }
        } catch (IOException | XmlPullParserException e) {
            Logger.e(LOG_TAG, "Error parsing Inrix Route data", e);
            return null;
        }
        return route;

    }

}
