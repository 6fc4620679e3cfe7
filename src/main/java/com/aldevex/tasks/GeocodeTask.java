/*
 * Turns a location string into a list of addresses on a worker thread and passes the list to a
 * listener on the UI thread. geocode chooses one of three sources: the listing search API, a web
 * geocoder bounded by the market's default region and valid states, or the platform Geocoder
 * inside that region. The Context is needed only by the platform Geocoder and is dropped after
 * delivery or cancellation.
 */
package com.aldevex.tasks;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.aldevex.FilterCriteria;
import com.aldevex.config.AppConfig;
import com.aldevex.http.GoogleGeocodeHttpApi;
import com.aldevex.http.PropertySearchWebService;
import com.aldevex.search.CoordinateRegion;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class GeocodeTask extends AsyncTask<String, Void, List<Address>> {

    public interface GeocodeListener {
        /** Called on the UI thread */
        void onGeocoded(List<Address> result);
    }

    private static final String TAG = "c";

    private GeocodeListener listener;
    private Context context;
    /**
     * When true, the listing search path is used regardless of the geocoder config flag.
     */
    private boolean useListingSearch;

    public GeocodeTask(Context context, boolean useListingSearch) {
        this.context = context;
        this.useListingSearch = useListingSearch;
    }

    public void setListener(GeocodeListener listener) {
        this.listener = listener;
    }

    @Override
    protected List<Address> doInBackground(String... params) {
        return geocode(params);
    }

    @Override
    protected void onPostExecute(List<Address> result) {
        deliverResult(result);
    }

    protected List<Address> geocode(String... params) {
        // With no location, null is returned rather than an empty list.
        if (params == null || params.length < 1) {
            return null;
        }

        final AppConfig config = AppConfig.getInstance();
        List<Address> results = new ArrayList<Address>();
        CoordinateRegion mraBounds = config.getRegion("mraMarketDefaultRegion");
        String location = params[0];

        try {
            if (useListingSearch) {
                // emulate Geocoder using the listing search API
                FilterCriteria criteria = FilterCriteria.create();
                criteria.setRegion(location);
                criteria.setPageNumber(1);
                PropertySearchWebService.Results searchResults = new PropertySearchWebService().search(criteria);
                // The result is a single address holding only the first listing's coordinates,
                // built with an English locale.
                if (searchResults.mTotalAvailable > 0) { // use the first property returned
                    HomeAnnotation annotation = searchResults.mHomeAnnotations.get(0);
                    Address address = new Address(new Locale("en"));
                    address.setLatitude(annotation.getCoordinate().getLatitude());
                    address.setLongitude(annotation.getCoordinate().getLongitude());
                    results.add(address);
                }
            } else if (config.getBoolean("mraUseGoogleWebGeocoder")) {
                // Use the Google web geocoder.
                List<String> mraValidStates = config.getList("mraMarketValidStateList");
                // Reordering only matters when there are two or more states.
                if (mraValidStates != null && mraValidStates.size() > 1) {
                    // if a valid state follows a comma in the location, move that state to the front of the list
                    String prefixState = null;
                    String lowerCaseLocation = location.toLowerCase();
                    for (String validState : mraValidStates) {
                        // A state matches when it follows a comma, after optional spaces, and ends
                        // at a word boundary, all compared in lower case. For example, states WA,
                        // OR, ID and the location "Portland, OR" match OR, so the list becomes OR,
                        // WA, ID.
                        if (Pattern.matches(".*,\\s*" + validState.toLowerCase() + "\\b.*", lowerCaseLocation)) {
                            prefixState = validState;
                            break;
                        }
                    }
                    if (prefixState != null) {
                        // Works on a copy, so the list returned by the config is left as it was.
                        mraValidStates = new ArrayList<String>(mraValidStates);
                        mraValidStates.remove(prefixState);
                        mraValidStates.add(0, prefixState);
                    }
                }
                results = new GoogleGeocodeHttpApi().geocode(location, mraBounds, mraValidStates);
            } else {
                // Use the platform Geocoder within the market's default region.
                Geocoder geocoder = new Geocoder(context);
                // Asks for at most one result inside the region's latitude and longitude bounds.
                results = geocoder.getFromLocationName(location, 1, mraBounds.getMinLatitude(),
                        mraBounds.getMinLongitude(), mraBounds.getMaxLatitude(), mraBounds.getMaxLongitude());
            }
        } catch (Exception ex) {
            // On any exception, the empty list created above is returned, since no source replaced
            // it.
            Logger.error(TAG, "Error geo-coding location: " + location, ex);
        }

        return results;
    }

    protected void deliverResult(List<Address> results) {
        if (listener != null) {
            listener.onGeocoded(results);
        }
        // Cleared so the finished task holds no reference to the Context.
        context = null; // release the context
    }

    @Override
    public void onCancelled() {
        context = null; // release the context
    }

}
