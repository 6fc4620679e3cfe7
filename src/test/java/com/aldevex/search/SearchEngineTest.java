/*
 * Runs the app's search service against the local property database and the stub server, and
 * checks each outcome against the listing ids the stub server's own search endpoint returns for
 * the same conditions written as form parameters. Each test builds FilterCriteria and hands them
 * to search(), which makes a Recorder the service's listener and idles the main looper until a
 * listener callback sets an event. Expected sets come from standIn() and standInListings(), which
 * post the query and put each cluster's child listings in its place. keys() flattens the service's
 * clustered annotations the same way, so both sides compare as sorted sets of listing ids.
 */
package com.aldevex.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.StubServerRule;
import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.NoNetworkException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * The search engine: searches through the search service BaseApplication.getSearchService() gives, on
 * the local property database (with listing details fetched from the stand-in and cached) and on
 * the stand-in's listing search, compared with what the stand-in's search answers for the same
 * conditions written out as its parameters.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchEngineTest
{
    /** Holds every listing of the stand-in. */
    private static final CoordinateRegion MARKET = new CoordinateRegionMinMax(43.9, -121.5, 44.2, -121.1);
    /** Holds part of them. */
    private static final CoordinateRegion PART = new CoordinateRegionMinMax(44.0, -121.4, 44.08, -121.3);

    /**
     * JUnit applies this rule around every test; its server answers the requests standInListings
     * posts.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    private GeocodeCache db;
    private SearchLimits service;
    /**
     * Connected network info captured on the first setNetwork call, so that setNetwork(true) can
     * restore it after it was replaced with null.
     */
    private NetworkInfo network;

    @Before
    public void openDatabase() throws Exception
    {
        db = BaseApplication.getPropertyDb();
        // Opened before any search, so local searches and the db.getAnnotation checks can read it.
        db.open();
        service = BaseApplication.getSearchService();
    }

    @Test
    public void searchFindsTheStandInsMatchingListingsLocallyAndOnTheServer() throws Exception
    {
        // Default criteria correspond to status=A in the expected query, so the defaults are taken
        // to limit results to that status.
        FilterCriteria criteria = defaults(PART);
        // Integer.MAX_VALUE as the upper bound means no maximum, which is why the query carries
        // min_price alone.
        criteria.setRange(PropertyField.PRICE.getName(), new RangeValue(450000, Integer.MAX_VALUE));
        Set<String> expected = standIn(box(PART) + "&status=A&min_price=450000");
        // Without this guard two empty sets would compare equal and the test would pass even if
        // the search found nothing.
        assertFalse(expected.isEmpty());

        // The local database answers a map search; the details come from the stand-in and stay cached.
        Recorder local = search(criteria);
        assertEquals("completed", local.event);
        assertEquals(expected, keys(local.results));
        assertEquals(expected.size(), local.total);
        for (HomeAnnotation home : local.results) {
            // A non-null annotation by record id shows the details fetched for this search were
            // stored in the database.
            assertNotNull(db.getAnnotation(home.getRecordId()));
        }

        // The map's zoom-level search goes to the server.
        Recorder server = search(FilterCriteria.createMapCriteria(criteria, PART));
        assertEquals("completed", server.event);
        assertEquals(expected, keys(server.results));
        // The total must equal the flattened count of listings, not the number of clusters
        // returned.
        assertEquals(expected.size(), server.total);
    }

    @Test
    public void cellFlagFiltersKeepExactlyTheMatchingListings() throws Exception
    {
        // Formatted with Locale.US so the digits match what the stub server parses whatever the
        // JVM's default locale is.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        String inAWeek = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() + 604800000L));
        Set<String> all = standIn(box(MARKET));

        // Each case pairs criteria with the equivalent query suffix, appended after the region box
        // below.
        List<Object[]> cases = new ArrayList<Object[]>();
        FilterCriteria pending = defaults(MARKET);
        pending.setOptions(PropertyField.PROPERTY_STATUS, options("mraFilterPropertyStatusList", "P"));
        cases.add(new Object[] {pending, "status=P"});
        FilterCriteria pendingAndUnlisted = defaults(MARKET);
        ArrayList<OptionItem> statuses = options("mraFilterPropertyStatusList", "P");
        statuses.add(new OptionItem("Z", "Withdrawn")); // a status this market's list doesn't hold is skipped
        pendingAndUnlisted.setOptions(PropertyField.PROPERTY_STATUS, statuses);
        // The same expected query as pending alone shows the unknown status adds no listings.
        cases.add(new Object[] {pendingAndUnlisted, "status=P"});
        FilterCriteria foreclosures = defaults(MARKET);
        foreclosures.setOptions(PropertyField.PROPERTY_STATUS, options("mraFilterPropertyStatusList", "F"));
        cases.add(new Object[] {foreclosures, "status=F"});
        FilterCriteria condosAndTownhouses = defaults(MARKET);
        condosAndTownhouses.setOptions(PropertyField.PROPERTY_TYPE, options("mraPropertyTypeList", "CO", "TH"));
        // Repeated type parameters: listings of either type are expected.
        cases.add(new Object[] {condosAndTownhouses, "status=A&type=CO&type=TH"});
        FilterCriteria featured = defaults(MARKET);
        featured.setCheckbox(PropertyField.FEATURED, true);
        cases.add(new Object[] {featured, "status=A&featured=1"});
        FilterCriteria rooms = defaults(MARKET);
        rooms.setRange(PropertyField.BEDROOMS.getName(), new RangeValue(4, Integer.MAX_VALUE));
        rooms.setRange(PropertyField.BATHROOMS.getName(), new RangeValue(3, Integer.MAX_VALUE));
        cases.add(new Object[] {rooms, "status=A&min_beds=4&min_baths=3"});
        FilterCriteria ageAndSize = defaults(MARKET);
        ageAndSize.setRange(PropertyField.YEAR_BUILT.getName(), new RangeValue(1960, 1999));
        ageAndSize.setRange(PropertyField.SQR_FOOTAGE.getName(), new RangeValue(2000, Integer.MAX_VALUE));
        cases.add(new Object[] {ageAndSize, "status=A&min_year_built=1960&max_year_built=1999&min_sqft=2000"});
        FilterCriteria openHouses = defaults(MARKET);
        openHouses.setCheckbox(PropertyField.OPEN_HOUSE, true);
        // The open-house window runs from today to a week later, as formatted above.
        cases.add(new Object[] {openHouses, "status=A&open_house=1&open_house_begin=" + today + "&open_house_end=" + inAWeek});

        for (Object[] c : cases) {
            // Recomputed per case, so each case has its own expected set.
            Set<String> expected = standIn(box(MARKET) + "&" + c[1]);
            assertFalse(c[1] + " matches nothing", expected.isEmpty());
            // all has no status filter, so a strictly smaller set shows the case's filter excludes
            // something.
            assertTrue(c[1] + " matches everything", expected.size() < all.size());
            Recorder local = search((FilterCriteria) c[0]);
            // Concatenating with "" turns c[1] into the String message assertEquals needs.
            assertEquals(c[1] + "", "completed", local.event);
            assertEquals(c[1] + "", expected, keys(local.results));
        }
    }

    @Test
    public void regionEdgeOnAListingKeepsItAndJustPastItDropsIt() throws Exception
    {
        // The stub server's search for this mls parameter is expected to return, first, the
        // listing whose id is LK3001.
        JSONObject listing = standInListings("mls=224001").getJSONObject(0);
        double lat = listing.getDouble("lat");
        double lng = listing.getDouble("lng");

        // The region's minimum corner sits exactly on the listing, so it is kept only if lower
        // bounds are inclusive.
        CoordinateRegion fromListing = new CoordinateRegionMinMax(lat, lng, lat + 0.05, lng + 0.05);
        Recorder on = search(defaults(fromListing));
        assertTrue(keys(on.results).contains("LK3001"));
        // Beyond containing the listing, the whole result must equal the stub server's answer for
        // the same box.
        assertEquals(standIn(box(fromListing) + "&status=A"), keys(on.results));

        CoordinateRegion toListing = new CoordinateRegionMinMax(lat - 0.05, lng - 0.05, lat, lng);
        // Here the maximum corner sits on the listing, checking that upper bounds are inclusive
        // too.
        assertTrue(keys(search(defaults(toListing)).results).contains("LK3001"));

        // A millionth of a degree is less than the database's 1/65536 cells: the exact check drops it.
        CoordinateRegion pastListing = new CoordinateRegionMinMax(lat + 1e-6, lng, lat + 0.05, lng + 0.05);
        assertFalse(keys(search(defaults(pastListing)).results).contains("LK3001"));
    }

    @Test
    public void tooManyCandidatesReportTheLimitInsteadOfResults() throws Exception
    {
        // 401 more active records than a local search scans, all in the searched region.
        for (int i = 0; i <= 400; i++) {
            // Latitudes step by 1e-5 from 44.05, so the last one is 44.054, inside PART's 44.0 to
            // 44.08 band; longitude -121.35 lies between -121.4 and -121.3.
            GeocodeUpdater.addRecord(db, 20000 + i, 44.05 + i * 1e-5, -121.35, 0);
        }
        Recorder recorder = search(defaults(PART));
        assertEquals("tooMany", recorder.event);
        // onTooManyResults sets only the event, so results keeps its initial null.
        assertEquals(null, recorder.results);
    }

    @Test
    public void failedSearchesReportTheErrorAndMayBeRepeated() throws Exception
    {
        // Replaces the active network info with null.
        setNetwork(false);
        // Local: the listing details can't be fetched.
        Recorder local = search(defaults(PART));
        assertEquals("failed", local.event);
        assertTrue(local.error instanceof NoNetworkException);
        // The server path must fail the same way.
        FilterCriteria criteria = FilterCriteria.createMapCriteria(defaults(PART), PART);
        Recorder server = search(criteria);
        assertEquals("failed", server.event);
        assertTrue(server.error instanceof NoNetworkException);

        // The same criteria are searched again once the network is back.
        setNetwork(true);
        // The same criteria object is searched again, so a failed search must leave it usable.
        Recorder again = search(criteria);
        assertEquals("completed", again.event);
        assertEquals(standIn(box(PART) + "&status=A"), keys(again.results));
    }

    @Test
    public void serverResultsArePagedAndCarryTheTotal() throws Exception
    {
        FilterCriteria criteria = FilterCriteria.createMapCriteria(defaults(MARKET), MARKET);
        criteria.setPageNumber(5);
        // Clearing first leaves price descending as the only sort, matching sort_by=price_desc in
        // the expected query.
        criteria.clearSortFields();
        criteria.addSortField(PropertyField.PRICE.getName(), SortField.SortOrder.DESCENDING);
        JSONArray expected = standInListings(box(MARKET) + "&status=A&sort_by=price_desc");

        Recorder recorder = search(criteria);
        assertEquals("completed", recorder.event);
        assertEquals(expected.length(), recorder.total);
        // Five results are asserted on this page, while the total covers every match.
        assertEquals(5, recorder.results.size());
        for (int i = 0; i < 5; i++) {
            JSONObject json = expected.getJSONObject(i);
            HomeAnnotation home = recorder.results.get(i);
            assertEquals(json.getString("listingId"), home.getListingId());
            assertEquals(json.getInt("price"), home.getPrice());
            // A delta of 0 demands exact equality, since both values should come from the same
            // JSON number.
            assertEquals(json.getDouble("lat"), home.getLocation().getLatitude(), 0);
            assertEquals(json.getString("markerTitle"), home.getMarkerTitle());
            // Marker titles must be a dollar sign, digits or dots, then K or M.
            assertTrue(home.getMarkerTitle().matches("\\$[0-9.]+[KM]"));
            assertEquals(json.getJSONObject("images").getJSONArray("m").length(), home.getImages("m").size());
            assertEquals(json.getString("listingUrl"), home.getListingUrl());
        }
    }

    // ---- helpers

    private static final class Recorder implements SearchListener
    {
        /**
         * Volatile because the listener callbacks may run on a thread other than the test thread
         * that polls these fields.
         */
        volatile String event;
        volatile List<HomeAnnotation> results;
        /**
         * -1 until onSearchCompleted reports a total.
         */
        volatile int total = -1;
        volatile Exception error;

        @Override
        public List<HomeAnnotation> processSearchResults(FilterCriteria criteria, List<HomeAnnotation> annotations, int totalCount)
        {
            // Returns the list unchanged, so the recorded results are exactly what the service
            // delivered.
            return annotations;
        }

        @Override
        public void onSearchCompleted(FilterCriteria criteria, List<HomeAnnotation> annotations, int totalCount)
        {
            results = annotations;
            total = totalCount;
            // The event is written last: once search() sees it non-null, the volatile writes to
            // results and total are already visible.
            event = "completed";
        }

        @Override
        public void onSearchFailed(FilterCriteria criteria, Exception error)
        {
            this.error = error;
            event = "failed";
        }

        @Override
        public void onTooManyResults(FilterCriteria criteria)
        {
            event = "tooMany";
        }
    }

    /** Runs a search as the map screen does, and waits for its outcome. */
    private Recorder search(FilterCriteria criteria) throws Exception
    {
        Recorder recorder = new Recorder();
        service.setListener(recorder);
        // Requires a positive return from search before waiting for an outcome.
        assertTrue(service.search(criteria) > 0);
        // Up to 200 rounds of idling the main looper and sleeping 50 ms, about ten seconds, ending
        // as soon as a callback sets the event.
        for (int i = 0; i < 200 && recorder.event == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull("no search outcome", recorder.event);
        return recorder;
    }

    /** The brand's default criteria on the region. */
    private static FilterCriteria defaults(CoordinateRegion region)
    {
        FilterCriteria criteria = FilterCriteria.create();
        criteria.resetToDefaults();
        criteria.setMapRegion(region);
        return criteria;
    }

    private static ArrayList<OptionItem> options(String list, String... values)
    {
        ArrayList<OptionItem> options = new ArrayList<OptionItem>();
        for (String value : values) {
            // Each value is looked up in the app config's named option list.
            options.add(AppConfig.getInstance().getOptionList(list).getItem(value));
        }
        return options;
    }

    private static Set<String> keys(List<HomeAnnotation> homes)
    {
        Set<String> keys = new TreeSet<String>();
        for (HomeAnnotation home : homes) {
            // Recursion also flattens clusters nested inside clusters.
            if (home.isCluster()) {
                keys.addAll(keys(home.getChildren()));
            } else {
                keys.add(home.getListingId());
            }
        }
        return keys;
    }

    private static String box(CoordinateRegion region)
    {
        // Coordinates are appended as the doubles print; for example MARKET gives
        // ltmn=43.9&lnmn=-121.5&ltmx=44.2&lnmx=-121.1.
        return "ltmn=" + region.getMinLatitude() + "&lnmn=" + region.getMinLongitude()
                + "&ltmx=" + region.getMaxLatitude() + "&lnmx=" + region.getMaxLongitude();
    }

    /** The listing keys the stand-in's search answers for the parameters. */
    private static Set<String> standIn(String query) throws Exception
    {
        JSONArray listings = standInListings(query);
        // A TreeSet sorts the ids, and duplicate ids collapse into one.
        Set<String> keys = new TreeSet<String>();
        for (int i = 0; i < listings.length(); i++) {
            keys.add(listings.getJSONObject(i).getString("listingId"));
        }
        return keys;
    }

    private static JSONArray standInListings(String query) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8089/listings/search").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(query.getBytes(StandardCharsets.UTF_8));
        }
        // A status other than 200 fails the test before the body is parsed.
        assertEquals(200, connection.getResponseCode());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        // A cluster's listings in its place.
        JSONArray results = new JSONObject(body.toString("UTF-8")).getJSONArray("results");
        JSONArray listings = new JSONArray();
        for (int i = 0; i < results.length(); i++) {
            // optJSONArray yields null when the entry has no children array, meaning a plain
            // listing.
            JSONArray units = results.getJSONObject(i).optJSONArray("children");
            for (int j = 0; units != null && j < units.length(); j++) {
                listings.put(units.get(j));
            }
            if (units == null) {
                // Only entries without children are added themselves; a cluster contributes just
                // its children.
                listings.put(results.get(i));
            }
        }
        return listings;
    }

    private void setNetwork(boolean connected)
    {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network info captured on the first call is kept, so later calls with true restore
        // it.
        if (network == null) {
            network = manager.getActiveNetworkInfo();
        }
        // A null active network info is what the app sees as having no connection.
        shadowOf(manager).setActiveNetworkInfo(connected ? network : null);
    }
}
