/*
 * Reads an Inrix auth-token XML response into an InrixTokenResult: the AuthToken element's expiry
 * attribute becomes epoch milliseconds and its text becomes the token. A read or XML error returns
 * null.
 */
package com.aldevex.commute.parsers;

import com.aldevex.commute.models.InrixTokenResult;
import com.aldevex.models.ApiModel;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class InrixTokenParser {
    public static final String LOG_TAG = "a";

    public ApiModel parse(InputStream is) {
        // True between the AuthToken start and end tags, so only text inside that element is taken
        // as the token.
        boolean atToken = false;
        InrixTokenResult result = new InrixTokenResult();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(is, null);
            atDoc: while (true) {
                int eventType = parser.next();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("AuthToken".equalsIgnoreCase(parser.getName())) {
                            atToken = true;
                            result.setExpiry(parseExpiry(parser.getAttributeValue(null, "expiry")));
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ("AuthToken".equalsIgnoreCase(parser.getName())) {
                            atToken = false;
                        }
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        break atDoc;
                    case XmlPullParser.TEXT:
                        if (atToken) {
                            String token = parser.getText();
                            // "|" becomes its percent-encoded form "%7C", so the token can go
                            // straight into request URLs.
                            result.setAuthToken(token.replace("|","%7C"));
                        }
                        break;
                    default:
                        Logger.d(LOG_TAG, "PARSING XML TYPE: " + eventType);
                }
            }
        } catch (IOException | XmlPullParserException e) {
            Logger.e(LOG_TAG, "Error parsing Inrix AuthToken response", e);
            return null;
        }
        return result;

    }

    private long parseExpiry(String datestring) {
        // A trailing "Z" means the time is in UTC; without it the device's default time zone is
        // used.
        Calendar cal = datestring.endsWith("Z") ? Calendar.getInstance(TimeZone.getTimeZone("UTC")) : Calendar.getInstance();
        // Calendar.set with six fields keeps the current milliseconds, so they are cleared to give
        // a whole-second result.
        cal.set(Calendar.MILLISECOND, 0);
        // A "year-month-dayThour:minute:secondZ" string becomes six comma-separated numbers; the
        // month is lowered by one below because Calendar months start at zero.
        String sanitized = datestring.replaceAll("-", ",").replaceAll("T",",").replaceAll(":",",").replaceAll("Z","");
        String[] parts = sanitized.split(",");
        cal.set(Integer.parseInt(parts[0]),Integer.parseInt(parts[1])-1,Integer.parseInt(parts[2]),Integer.parseInt(parts[3]),Integer.parseInt(parts[4]),Integer.parseInt(parts[5]));
        return cal.getTimeInMillis();
    }

}
