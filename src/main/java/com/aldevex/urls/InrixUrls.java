/*
 * Builds the INRIX token, drive-time and route request URLs by appending an endpoint and query to
 * the base URL from resources. The vendor id, consumer id and departure time go through encode.
 * The token, coordinates and minutes are appended as they are.
 */
package com.aldevex.urls;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.commute.models.InrixRequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * INRIX request URLs under the base in R.string.inrix_base_url. A token goes in as it is: the
 * token parser has already percent-encoded its "|".
 */
public class InrixUrls {

    public static String getAuthTokenUrl(String vendorId, String consumerId) {
        return getBaseUrl() + "token?vendorId=" + encode(vendorId) + "&consumerId=" + encode(consumerId);
    }

    public static String getPolygonUrl(String token, InrixRequestParams params) {
        return getBaseUrl() + "drivetime?token=" + token
                + "&center=" + params.getLatitude() + "," + params.getLongitude()
                + "&duration=" + params.getMinutes()
                + "&departure=" + encode(params.getDepartureTime());
    }

    public static String getRouteUrl(String token, InrixRequestParams params) {
        return getBaseUrl() + "route?token=" + token
                + "&origin=" + params.getLatitude() + "," + params.getLongitude()
                + "&destination=" + params.getDestinationLatitude() + "," + params.getDestinationLongitude()
                + "&departure=" + encode(params.getDepartureTime());
    }

    private static String getBaseUrl() {
        // The base is read on each call and must end with a path separator, because endpoints are
        // appended to it directly.
        return BaseApplication.getAppResources().getString(R.string.inrix_base_url);
    }

    private static String encode(String value) {
        try {
            // Form encoding turns a space into "+" and "|" into "%7C", and a null value throws
            // NullPointerException.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

}
