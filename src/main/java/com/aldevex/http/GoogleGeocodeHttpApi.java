/*
 * Builds geocoder requests for a place name and turns each JSON answer into Android Address
 * objects. geocode fills a fresh parameter map on each pass over the states and hands it, with a
 * GeocodeParser, to the inherited fetchWithParams. The loop ends at the first pass that yields any
 * address. GeocodeParser maps ZERO_RESULTS to an empty list and any other non-OK status to
 * AldeVexException; JSON errors become IOException.
 */
package com.aldevex.http;

import android.location.Address;

import com.aldevex.BaseApplication;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.search.CoordinateRegion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Geocodes a typed place with a web geocoder that speaks the Google Geocoding API's JSON:
 * GET ?address=&bounds=south,west|north,east&components=administrative_area:STATE, answered with
 * {"status":"OK"|"ZERO_RESULTS"|..., "error_message", "results":[{"formatted_address",
 * "geometry":{"location":{"lat","lng"}}, "address_components":[{"long_name","short_name","types"}]}]}.
 * The app reaches it under its server address.
 */
public class GoogleGeocodeHttpApi extends BaseHttpService
{
    /**
     * The states are tried in their order until one gives a place; without states the place is
     * looked up once, unrestricted. The bounds only bias the answer.
     */
    public List<Address> geocode(String location, CoordinateRegion bounds, List<String> states) throws IOException, AldeVexException
    {
        String url = BaseApplication.getBaseMraUrl() + "/maps/api/geocode/json";
        // A single null entry makes the loop run once with no components filter, so states that
        // are null or empty give one unrestricted request.
        List<String> areas = states == null || states.isEmpty() ? Collections.singletonList((String) null) : states;
        List<Address> addresses = new ArrayList<Address>();

        // With states [A, B], B is asked only when A yields no address; if every state yields
        // none, the last empty list is returned.
        for (int i = 0; i < areas.size() && addresses.isEmpty(); i++)
        {
            Map<String, String> params = new LinkedHashMap<String, String>();
            params.put("address", location);
            if (bounds != null)
            {
                // Southwest corner first, then northeast, built from the minimum and maximum
                // coordinates, e.g. 40.0,-75.0|41.0,-74.0.
                params.put("bounds", bounds.getMinLatitude() + "," + bounds.getMinLongitude() + "|"
                        + bounds.getMaxLatitude() + "," + bounds.getMaxLongitude());
            }
            if (areas.get(i) != null)
            {
                params.put("components", "administrative_area:" + areas.get(i));
            }
            addresses = fetchWithParams(url, params, new GeocodeParser());
        }
        return addresses;
    }

    private static class GeocodeParser implements ResponseHandler<List<Address>>
    {
        @Override
        public List<Address> parse(InputStream inputStream) throws IOException, AldeVexException
        {
            try
            {
                JSONObject response = new JSONObject(HttpUtils.readStreamToString(inputStream));
                String status = response.optString("status");
                List<Address> addresses = new ArrayList<Address>();

                // No match is not an error here: the empty list lets geocode move on to the next
                // state.
                if (status.equals("ZERO_RESULTS"))
                {
                    return addresses;
                }
                if (!status.equals("OK"))
                {
                    // The status is passed as the first argument, and the message falls back to
                    // the status when error_message is absent.
                    throw new AldeVexException(status, response.optString("error_message", status));
                }

                JSONArray results = response.getJSONArray("results");
                for (int i = 0; i < results.length(); i++)
                {
                    JSONObject result = results.getJSONObject(i);
                    JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
                    Address address = new Address(Locale.getDefault());
                    address.setLatitude(location.getDouble("lat"));
                    address.setLongitude(location.getDouble("lng"));
                    address.setAddressLine(0, result.optString("formatted_address"));

                    JSONArray components = result.optJSONArray("address_components");
                    for (int j = 0; components != null && j < components.length(); j++)
                    {
                        JSONObject component = components.getJSONObject(j);
                        // The types array is matched as JSON text with its quotes, so "locality"
                        // does not match sublocality; a component without types matches nothing.
                        String types = component.optJSONArray("types") != null ? component.getJSONArray("types").toString() : "";
                        // Only the first matching branch in this order applies, so a component
                        // typed both locality and postal_code sets just the locality.
                        if (types.contains("\"locality\""))
                        {
                            address.setLocality(component.optString("long_name"));
                        }
                        else if (types.contains("\"postal_code\""))
                        {
                            address.setPostalCode(component.optString("long_name"));
                        }
                        else if (types.contains("\"administrative_area_level_1\""))
                        {
                            address.setAdminArea(component.optString("short_name"));
                        }
                        else if (types.contains("\"country\""))
                        {
                            address.setCountryCode(component.optString("short_name"));
                            address.setCountryName(component.optString("long_name"));
                        }
                    }
                    addresses.add(address);
                }
                return addresses;
            }
            catch (JSONException e)
            {
                // Missing keys and bad JSON both surface as IOException, keeping AldeVexException
                // for statuses the geocoder reported.
                throw new IOException("Unreadable geocoder answer", e);
            }
        }
    }
}
