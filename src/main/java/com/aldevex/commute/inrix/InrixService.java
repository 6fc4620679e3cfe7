/*
 * Sends the three Inrix requests: an auth token for the vendor and consumer IDs, a drive-time
 * polygon, and a route. Each method builds its URL with InrixUrls, opens the stream through the
 * base HTTP service and hands it to a new parser of the matching kind. The polygon and route calls
 * take the token from requestAuthToken. The token and route parsers return null on a read or XML
 * error, so those two methods can return null, while a polygon that fails to parse comes back
 * marked expired.
 */
package com.aldevex.commute.inrix;

import com.aldevex.commute.models.InrixPolygon;
import com.aldevex.commute.models.InrixRequestParams;
import com.aldevex.commute.models.InrixRoute;
import com.aldevex.commute.models.InrixTokenResult;
import com.aldevex.commute.parsers.InrixPolygonParser;
import com.aldevex.commute.parsers.InrixRouteParser;
import com.aldevex.commute.parsers.InrixTokenParser;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.urls.InrixUrls;

import java.io.IOException;
import java.io.InputStream;

/**
 * Service class for making Inrix requests.
 */
public class InrixService extends BaseHttpService {
    private static final String LOG_TAG = "a";

    private final String vendorId;
    private final String consumerId;

    public InrixService(String vendorId, String consumerId) {
        this.vendorId = vendorId;
        this.consumerId = consumerId;
    }

    public InrixTokenResult requestAuthToken() throws IOException, AldeVexException {
        String url = InrixUrls.getAuthTokenUrl(this.vendorId, this.consumerId);
        InputStream is = openStream(url);
        InrixTokenParser parser = new InrixTokenParser();
        // The parser returns ApiModel, so the cast gives callers the concrete result type.
        return (InrixTokenResult)parser.parse(is);
    }

    public InrixPolygon fetchDriveTimePolygon(String authToken, InrixRequestParams params) throws IOException, AldeVexException {
        final String url = InrixUrls.getPolygonUrl(authToken, params);
        InputStream is = openStream(url);
        InrixPolygonParser parser = new InrixPolygonParser();
        return (InrixPolygon)parser.parse(is);
    }

    public InrixRoute fetchRoute(String authToken, InrixRequestParams params) throws IOException, AldeVexException {
        final String url = InrixUrls.getRouteUrl(authToken, params);
        InputStream is = openStream(url);
        InrixRouteParser parser = new InrixRouteParser();
        return (InrixRoute)parser.parse(is);
    }

}
