package com.aldevex.search;

import android.os.AsyncTask;
import android.text.format.DateUtils;

import com.aldevex.FilterCriteria;
import com.aldevex.config.AppConfig;
import com.aldevex.favorites.FavoritesManager;
import com.aldevex.favorites.SessionManager;
import com.aldevex.http.AnnotationFetcher;
import com.aldevex.util.Logger;
import com.aldevex.util.TaskCallback;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Performs a property search in a background thread using a geocode search database and
 * reports the results to a listener. This is the base class which other property tasks can derive.
 * Note that this class should not be instantiated directly. Use the create method to obtain an
 * instance.
 */
public class PropertyDatabaseSearchTask extends AsyncTask<FilterCriteria, Object, List<HomeAnnotation>> implements TaskCallback {
    private static final String TAG = "j";
    private SearchListener      listener;               // Listener for reporting search results.
    protected GeocodeCache      database;               // Geocode search database being queried.
    protected FilterCriteria    criteria;               // Search criteria for this task.
    /**
     * One instance per task, used only from the background search thread when matching open house
     * dates.
     */
    private SimpleDateFormat    dateFormat              // Formatting for dates.
            = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    /**
     * Scanning stops with limitReached once more than this many candidates are accepted.
     */
    private int                 maxScanned = 400;       // Max number of candidates to scan before
                                                        // stopping early.
    private int                 maxResults              // Max number of results to report before
            = SearchLimits.getDefaultMaxResults(); //   stopping early.
    /**
     * When set, the search reports onTooManyResults instead of results, whether the cap was
     * hit during scanning or during filtering.
     */
    private boolean             limitReached;           // True if the search stopped at a limit.
    private Exception           error;                  // An exception that occurred during the
                                                        //   search.
    protected CoordinateRegion
                                searchRegion;           // Region to search.
    protected double
                                minLatitude,
                                minLongitude,
                                maxLatitude,
                                maxLongitude;           // Geographic boundaries of searched region.
    /**
     * Null means no filtering on that field.
     */
    protected ArrayList<Integer>
                                statusIds,              // Unique IDs for status filtering.
                                typeIds;                // Unique IDs for type filtering.
    /**
     * Null means no MLS filter. Unparsable entries are stored as -1.
     */
    protected int[]             mlsIds;                 // MLS IDs to filter by.
    /**
     * -1 means no bin test on that side. Otherwise the value is an index into the matching
     * GeocodeCache range table.
     */
    protected int               minPriceIndex   = -1,   // Indices to search for price and size.
                                maxPriceIndex   = -1,
                                minSqftIndex    = -1,
                                maxSqftIndex    = -1,
                                minYearIndex    = -1,
                                maxYearIndex    = -1,
                                minBedroomIndex = -1,
                                minBathroomIndex = -1;
    /**
     * MIN_VALUE and MAX_VALUE mark an unset bound and turn off that side of the exact check.
     */
    protected int               minPrice        = Integer.MIN_VALUE,    // Range values for filtering.
                                maxPrice        = Integer.MAX_VALUE,
                                minSqft         = Integer.MIN_VALUE,
                                maxSqft         = Integer.MAX_VALUE,
                                minYearBuilt    = Integer.MIN_VALUE,
                                maxYearBuilt    = Integer.MAX_VALUE,
                                minBedrooms     = Integer.MIN_VALUE,
                                minBathrooms    = Integer.MIN_VALUE;
    /**
     * These are stored as doubles but compared with the same Integer sentinels.
     */
    protected double            minAcres        = Integer.MIN_VALUE,
                                maxAcres        = Integer.MAX_VALUE;
    protected boolean           includeContingency = false;      // Contingent listings filter.
    /**
     * -1 turns the flag filter off, and 1 keeps only candidates whose flag bit is set.
     */
    protected int               foreclosureFilter = -1,         // Flags for filtering special listings.
                                flagFilter      = -1,
                                openHouseFilter = -1;
    /**
     * -1 turns the timestamp filter off. listedAfter is only applied when it is 0 or more.
     */
    protected long              listedAfter     = -1,           // Timestamps for filtering values.
                                openHouseStart  = -1,
                                openHouseEnd    = -1;
    protected HomeOptions.OpenHouseType
                                openHouseType   = HomeOptions.OpenHouseType.BOTH;
    protected Set<String>       exactFields,                // Set of all exact field matching.
                                dateFields,                 // Set of all date field matching.
                                rangeFields;                // Set of all range field matching.
    /**
     * Keyed by field, then by "&group" or "|group" predicate keys. Null when the criteria has no
     * option keys.
     */
    protected Map<String, Map<String, List<String>>>
                                optionFilters;              // Map of all option field matching.

    /**
     * Protected constructor. Use PropertyDatabaseSearchTask.create() instead.
     */
    protected PropertyDatabaseSearchTask() {

    }

    /**
     * Creates a new PropertyDatabaseSearchTask to fetch the properties listed in a geocode search
     * database. The search is done in a background thread, started by calling the execute()
     * method.
     * @param db The geocode search database to query.
     * @return A new instance of PropertyDatabaseSearchTask.
     */
    public static PropertyDatabaseSearchTask create(GeocodeCache db) {
        AppConfig config = AppConfig.getInstance();
        PropertyDatabaseSearchTask task;

        // Check if the app has a custom search task.
        try {
            // The class name becomes "<appPackage>.search.PropertyDatabaseSearchTask" and needs a
            // public no-argument constructor. Any failure, including a class of the wrong type,
            // falls back to this class.
            task = (PropertyDatabaseSearchTask) Class.forName(String.format("%s.search.%s",
                    config.getAppPackage(), "PropertyDatabaseSearchTask")).getConstructor().newInstance();
        }
        catch(Exception e) {
            // Use the default search task.
            task = new PropertyDatabaseSearchTask();
        }

        // Attach the geocode search database to the task.
        task.database = db;

        // See if we have to adjust the default max results to account for zoom level.
        if(config.getBoolean("mraEnableZoomLevelEnhancements")) {
            // With zoom-level enhancements, results are capped at the same count as scanned
            // candidates, 400 by default.
            task.maxResults = task.maxScanned;
        }

        return task;
    }

    /**
     * Sets the listener for search completion reporting.
     * @param listener Listener instance to be notified.
     */
    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    /*
     * Performs search in background thread.
     */
    @Override
    protected List<HomeAnnotation> doInBackground(FilterCriteria... criteriaList) {
        List<HomeAnnotation> annotations = null;
        // Only the first criteria passed to execute() is used. The original criteria, not the
        // resolved one, is kept for listener callbacks.
        criteria = criteriaList[0];
        
        try {
            // Tasks sharing one GeocodeCache run one at a time. Initialization, the cell and
            // annotation buffers, and the annotation cache are all used under this lock.
            synchronized (database) {
                // Ensure database is initialized.
                if(!database.isOpen()) {
                    database.open();
                }

                // Get the effective filter criteria.
                FilterCriteria resolvedCriteria = resolveCriteria(criteria);
                applyCriteria(resolvedCriteria);

                // Find all potential database IDs matching filter criteria.
                List<Integer> ids = findCandidateIds(resolvedCriteria);

                // Abort if the search was cancelled or hit the candidate limit.
                if(isCancelled() || limitReached) {
                    // A null result with limitReached makes onPostExecute report
                    // onTooManyResults. When cancelled, AsyncTask calls onCancelled instead of
                    // onPostExecute.
                    return null;
                }

                // Fetch all annotations found in the filter criteria.
                if(ids != null && ids.size() > 0) {
                    // Cached annotations come first in the result, followed by fetched ones. The
                    // ID order from the set is not otherwise preserved.
                    annotations = new ArrayList<>(ids.size());
                    List<Integer> remaining = new ArrayList<>(ids.size());

                    // Add valid annotations from the cache and store the remaining IDs.
                    for(int i = 0; i < ids.size() && !isCancelled(); i++) {
                        int id = ids.get(i);
                        HomeAnnotation annotation = database.getAnnotation(id);
                        if(annotation != null) {
                            annotations.add(annotation);
                        }
                        else {
                            // This annotation is not cached yet.
                            remaining.add(id);
                        }
                    }

                    // If cache is missing annotations, fetch the rest from the server.
                    if(remaining.size() > 0 && !isCancelled()) {
                        List<HomeAnnotation> fetched = fetchAnnotations(remaining);
                        if(fetched != null) {
                            annotations.addAll(fetched);
                        }
                    }

                    // Filter the results based on remaining search criteria.
                    if(!isCancelled()) {
                        // Cell flags only hold range indices, so exact values are checked here
                        // once full annotations are available.
                        annotations = filterAnnotations(resolvedCriteria, annotations);
                    }

                    // Let the listener process the results.
                    if(!isCancelled() && !limitReached && listener != null) {
                        // Skipped when filterAnnotations hit maxResults, because deliverResults
                        // then reports the limit rather than the list.
                        annotations = listener.processSearchResults(criteria, annotations, annotations.size());
                    }
                }
                else {
                    // No candidates gives an empty list, not null, so onSearchCompleted receives a
                    // size of 0.
                    annotations = new ArrayList<>(0);
                }
            }
        }
        catch(Exception e) {
            Logger.error(TAG, "Error in searching for properties", e);
            // Any failure, including one from the fetcher, is stored and reported through
            // onSearchFailed. The returned list may then be partial or null.
            error = e;
        }

        return annotations;
    }

    /*
     * Reports task as cancelled in main thread.
     */
    @Override
    protected void onCancelled() {
        if(listener != null) {
            listener.onSearchCancelled(criteria);
        }
    }

    /*
     * Reports results in main thread.
     */
    @Override
    protected void onPostExecute(List<HomeAnnotation> annotations) {
        deliverResults(annotations);
    }

    /**
     * Reports success or errors in main thread.
     * @param annotations Resulting list of homes found in the search.
     */
    protected void deliverResults(List<HomeAnnotation> annotations) {
        if(listener != null) {
            // An error takes precedence over the limit. Only the completed branch reads
            // annotations.
            if (error != null) {
                listener.onSearchFailed(criteria, error);
            } else if (limitReached) {
                listener.onTooManyResults(criteria);
            } else {
                listener.onSearchCompleted(criteria, annotations, annotations.size());
            }
        }
    }

    /**
     * Initializes data values based on the filter criteria in preparation for filtering.
     * @param criteria Filter criteria to apply to data fields.
     */
    protected void applyCriteria(FilterCriteria criteria) {
        // Get the visible region bounds.
        searchRegion = criteria.getMapRegion();
        minLatitude = searchRegion.getMinLatitude();
        minLongitude = searchRegion.getMinLongitude();
        maxLatitude = searchRegion.getMaxLatitude();
        maxLongitude = searchRegion.getMaxLongitude();

        // Check for region search polygons. These narrow the search area.
        List<CoordinateRegionPolygon> polygons = criteria.getRegionPolygons();
        if(polygons != null && !polygons.isEmpty()) {
            boolean fitted = false;
            // fitted makes the first polygon seed the bounding box, so the initial zeros never
            // take part in the min/max.
            double polyMinLat = 0, polyMinLng = 0, polyMaxLat = 0, polyMaxLng = 0;

            // Compute the bounding box for all polygon regions.
            for(CoordinateRegionPolygon poly : polygons) {
                if(!fitted || poly.getMinLatitude() < polyMinLat) {
                    polyMinLat = poly.getMinLatitude();
                }
                if(!fitted || poly.getMaxLatitude() > polyMaxLat) {
                    polyMaxLat = poly.getMaxLatitude();
                }
                if(!fitted || poly.getMinLongitude() < polyMinLng) {
                    polyMinLng = poly.getMinLongitude();
                }
                if(!fitted || poly.getMaxLongitude() > polyMaxLng) {
                    polyMaxLng = poly.getMaxLongitude();
                }
                fitted = true;
            }

            // Intersect the polygon region with the map view region. This will restrict the search
            // to the minimum region of the two.
            minLatitude = Math.max(minLatitude, polyMinLat);
            // Each bound takes the tighter of the view and polygon values. For a view of latitude
            // 40 to 42 and polygons spanning 41 to 43, the search covers 41 to 42.
            maxLatitude = Math.min(maxLatitude, polyMaxLat);
            minLongitude = Math.max(minLongitude, polyMinLng);
            maxLongitude = Math.min(maxLongitude, polyMaxLng);

            // Update the search region to the intersected bounds.
            searchRegion = new CoordinateRegionMinMax(minLatitude, minLongitude, maxLatitude,
                    maxLongitude);
        }

        // Determine the status and property type filters.
        statusIds = findStatusIds(criteria);
        typeIds = findTypeIds(criteria);
        foreclosureFilter = findForeclosureFilter(criteria);

        // Determine if search is for featured listings only.
        if(criteria.isFeatured()) {
            // flagFilter otherwise stays -1. An AsyncTask runs only once, so the field defaults
            // still hold here.
            flagFilter = 1;
        }

        // Determine if contingent listings should be included.
        includeContingency = criteria.getCheckbox(PropertyField.CONTINGENCY);

        // Determine the price range.
        RangeValue priceRange = criteria.getRange(PropertyField.PRICE);
        if(priceRange == null) {
            // Rent replaces price when no price range is set, and both use the price bins.
            priceRange = criteria.getRange(PropertyField.RENT);
        }
        if(priceRange != null) {
            minPrice = priceRange.getMin();
            if(minPrice != Integer.MIN_VALUE) {
                // indexOf returns -1 when the value is not a table entry. That turns the bin test
                // off but keeps the exact price test.
                minPriceIndex = GeocodeCache.priceRanges.indexOf(minPrice);
            }

            maxPrice = priceRange.getMax();
            if(maxPrice != Integer.MAX_VALUE) {
                maxPriceIndex = GeocodeCache.priceRanges.indexOf(maxPrice);
            }
        }

        // Determine the size range.
        RangeValue sqftRange = criteria.getRange(PropertyField.SQR_FOOTAGE);
        if(sqftRange != null) {
            minSqft = sqftRange.getMin();
            if(minSqft != Integer.MIN_VALUE) {
                minSqftIndex = GeocodeCache.sizeRanges.indexOf(minSqft);
            }

            maxSqft = sqftRange.getMax();
            if(maxSqft != Integer.MAX_VALUE) {
                maxSqftIndex = GeocodeCache.sizeRanges.indexOf(maxSqft);
            }
        }

        // Determine the year built range.
        RangeValue yearRange = criteria.getRange(PropertyField.YEAR_BUILT);
        if(yearRange != null) {
            minYearBuilt = yearRange.getMin();
            if(minYearBuilt != Integer.MIN_VALUE) {
                minYearIndex = GeocodeCache.yearBuiltRanges.indexOf(minYearBuilt);
            }

            maxYearBuilt = yearRange.getMax();
            if(maxYearBuilt != Integer.MAX_VALUE) {
                maxYearIndex = GeocodeCache.yearBuiltRanges.indexOf(maxYearBuilt);
            }
        }

        // Determine the bedroom range.
        RangeValue bedroomRange = criteria.getRange(PropertyField.BEDROOMS);
        if(bedroomRange != null) {
            minBedrooms = bedroomRange.getMin();
            if(minBedrooms != Integer.MIN_VALUE) {
                // The bedroom and bathroom bins are 2 bits wide, so a table index above 3 excludes
                // every candidate at the cell stage.
                minBedroomIndex = GeocodeCache.featuredRanges.indexOf(minBedrooms);
            }
        }

        // Determine the bathroom range.
        RangeValue bathroomRange = criteria.getRange(PropertyField.BATHROOMS);
        if(bathroomRange != null) {
            minBathrooms = bathroomRange.getMin();
            if(minBathrooms != Integer.MIN_VALUE) {
                minBathroomIndex = GeocodeCache.activeOrSoldRanges.indexOf(minBathrooms);
            }
        }

        // Determine the lot size (in acres).
        RangeValue acreRange = criteria.getRange(PropertyField.ACRES);
        if(acreRange == null) {
            acreRange = criteria.getRange(PropertyField.LOT_SIZE);
        }
        if(acreRange != null) {
            minAcres = acreRange.getMinDouble();
            maxAcres = acreRange.getMaxDouble();
        }

        // Determine the open house filter.
        if(database.isOpenHouseOption() && criteria.isOpenHouse()) {
            openHouseFilter = 1;
            openHouseStart = criteria.getDateMillis(PropertyField.OPEN_HOUSE_BEGIN_DATE);
            // Adding one day makes the end date inclusive. With the end at midnight of the chosen
            // day, open houses up to the following midnight match, because matchesOpenHouse tests
            // time < end.
            openHouseEnd = criteria.getDateMillis(PropertyField.OPEN_HOUSE_END_DATE) + DateUtils.DAY_IN_MILLIS;
            openHouseType = criteria.getOpenHouseType();
        }

        // Determine the date listed filter.
        OptionItem dateListingOption = criteria.getFirstOption(PropertyField.LISTING_DATE);
        if (dateListingOption != null) {
            // A day-count option wins over a date. For 7 days the cutoff is 604,800,000 ms before
            // now. The long constant keeps the product in 64 bits.
            listedAfter = System.currentTimeMillis() - dateListingOption.getIntValue() * DateUtils.DAY_IN_MILLIS;
        }
        else {
            // filterAnnotations applies this cutoff only when it is 0 or more.
            listedAfter = criteria.getDateMillis(PropertyField.LISTING_DATE);
        }

        // Determine the MLS ID filter.
        List<OptionItem> mls = criteria.getOptions(PropertyField.MLS_ID);
        if (mls != null && !mls.isEmpty()) {
            mlsIds = new int[mls.size()];
            for(int i = 0; i < mls.size(); i++) {
                try {
                    mlsIds[i] = Integer.parseInt(mls.get(i).getValue());
                }
                catch(NumberFormatException e) {
                    // An unparsable ID keeps its slot as -1, which matches only an annotation
                    // whose MLS ID is -1.
                    mlsIds[i] = -1;
                }
            }
        }
        
        // Initialize extra field filters.
        exactFields = criteria.getExtraCheckboxKeys();
        dateFields = criteria.getExtraDateKeys();
        rangeFields = criteria.getExtraRangeKeys();
        // This is null when the criteria has no option keys, and matchesOptionFilters treats null
        // as no restriction.
        optionFilters = buildOptionFilters(criteria);
    }

    /**
     * Finds all candidates from the geocode search database that match the filter criteria.
     * @param criteria Filter criteria to use for selecting candidates.
     * @return Collection of all raw candidates matched by the filter criteria, or null if the
     *         candidate limit was reached.
     * @throws IOException thrown if search cannot read the data correctly.
     */
    private List<Integer> findCandidateIds(FilterCriteria criteria) throws IOException {
        // Will store all IDs from all read blocks, so use a set to avoid duplicates.
        Set<Integer> ids = new HashSet<>();

        // Compute the bounds in degrees for the geocode cells containing the min/max
        // latitude/longitude values.
        int minLatBin = (int) Math.floor(minLatitude);
        int minLngBin = (int) Math.floor(minLongitude);
        int maxLatBin = (int) Math.floor(maxLatitude);
        int maxLngBin = (int) Math.floor(maxLongitude);

        // Check for region search polygons. These narrow the search area.
        List<CoordinateRegionPolygon> polygons = criteria.getRegionPolygons();

        // Fetch all cells that lie on or inside the bounds.
        int candidateCount = 0; // Number of candidates matched so far.
        // Cells come from the intersected searchRegion. The polygons themselves are only applied
        // per candidate.
        List<Integer> cellIds = database.cellsFor(searchRegion);
        for(int i = 0; i < cellIds.size() && !isCancelled(); i++) {
            // Get the cell's byte array.
            int cellId = cellIds.get(i);
            byte[] cell = database.getBucket(cellId);

            // Cells with no data have no listings. Skip them.
            if(cell.length >= 1) {
                // Convert cell ID to coordinates and determine if latitude/longitude is exactly on
                // one of the bounds lines.
                int cellIndex = cellId & 0xffff;
                // Only the low 16 bits index the cell, laid out row by row with 360 one-degree
                // longitude columns per latitude row. Index 47000 gives row 130 and column 200,
                // which is latitude bin 40 and longitude bin 20.
                int latBin = (cellIndex / 360) - 90;
                int lngBin = (cellIndex % 360) - 180;
                // The cell holds a 16-bit candidate count at byte 4, followed from byte 6 by one
                // 3-byte record index per candidate.
                int count = ByteCodec.readInt16(cell, 4);
                // Fractions are only computed for cells on an edge of the bounds. A value of -1
                // turns that side's test off, so interior cells accept every candidate position.
                int minLatFrac = latBin == minLatBin ?
                        GeocodeCache.encodeFraction(minLatitude) : -1;
                int maxLatFrac = latBin == maxLatBin ?
                        GeocodeCache.encodeFraction(maxLatitude) : -1;
                int minLngFrac = lngBin == minLngBin ?
                        GeocodeCache.encodeFraction(minLongitude) : -1;
                int maxLngFrac = lngBin == maxLngBin ?
                        GeocodeCache.encodeFraction(maxLongitude) : -1;

                // Iterate through all candidates in the cell.
                for(int j = 0; j < count && !isCancelled(); j++) {
                    // Read the index of the candidate annotation and convert to an array offset.
                    // Each candidate record has a fixed size.
                    int candidateOffset = ByteCodec.readInt24(cell, 6 + j * 3) * 14;
                    // Each candidate record is 14 bytes and each annotation buffer holds 14000
                    // bytes, which is 1000 records. For record index 2500 the offset is 35000,
                    // which is buffer 2 at position 7000.
                    int blockId = candidateOffset / 14000;
                    int candidatePos = candidateOffset % 14000;
                    byte[] candidateBuffer = database.getBlock(blockId);

                    // Read the property's annotation details.
                    int id = ByteCodec.readInt24(candidateBuffer, candidatePos);
                    int lat = ByteCodec.readInt16(candidateBuffer, candidatePos + 7);
                    int lng = ByteCodec.readInt16(candidateBuffer, candidatePos + 9);
                    int flags = ByteCodec.readInt24(candidateBuffer, candidatePos + 11);

                    // Skip candidates outside of the searched bounds.
                    if((minLatFrac == -1 || lat >= minLatFrac)
                            && (maxLatFrac == -1 ||
                            maxLatFrac >= lat)
                            && (minLngFrac == -1 ||
                            lng >= minLngFrac)
                            && (maxLngFrac == -1 ||
                            maxLngFrac >= lng)) {
                        // Check if the candidate matches the filter criteria, unless a subclass
                        // lets it through directly.
                        if(!bypassesCellFilters(criteria, id, flags)) {
                            // Check the open house filter.
                            if(database.isOpenHouseOption()) {
                                // Extract the open house flag.
                                int openHouseFlag = flags & 1;
                                // Flags are read from the low bit upward, and each passing check
                                // shifts its bits away. These checks must stay in the stored bit
                                // order: open house (only if the database has that option),
                                // foreclosure, status, then featured (only if present), then the
                                // packed index fields.
                                if(openHouseFilter == -1 || openHouseFilter == openHouseFlag) {
                                    flags = flags >> 1;
                                }
                                else {
                                    continue;
                                }
                            }

                            // Check the foreclosure filter.
                            int foreclosureFlag = flags & 1;
                            // foreclosureFilter is only ever -1 or 1, so this either ignores the
                            // bit or keeps only flagged listings.
                            if(foreclosureFilter == -1 || foreclosureFilter == foreclosureFlag) {
                                flags = flags >> 1;
                            }
                            else {
                                continue;
                            }

                            // Check status ID match.
                            int statusId = (flags & ((1 << database.getActiveOrSoldBits()) - 1));
                            if (statusIds != null && !statusIds.contains(statusId)) {
                                continue;
                            }
                            flags = flags >> database.getActiveOrSoldBits();

                            // Check the featured/general listing filter.
                            if(database.hasFeatured()) {
                                int flag = flags & 1;
                                if(flagFilter == -1 || flagFilter == flag) {
                                    flags = flags >> 1;
                                }
                                else {
                                    continue;
                                }
                            }

                            // Check type ID match.
                            int typeId = (flags >> 6 & 7);
                            if (typeIds != null && !typeIds.contains(typeId)) {
                                continue;
                            }

                            // Check price/bedroom/bathroom index match.
                            int priceIndex = (flags >> 13 & 7);
                            if (minPriceIndex != -1 && priceIndex < minPriceIndex
                                    || maxPriceIndex != -1 && maxPriceIndex < priceIndex) {
                                continue;
                            } else if (minBedroomIndex != -1
                                    && (flags >> 11 & 3) < minBedroomIndex
                                    || minBathroomIndex != -1
                                    && (flags >> 9 & 3) < minBathroomIndex) {
                                continue;
                            } else {
                                // Check size index match.
                                int sqftIndex = (flags >> 3 & 7);
                                if (minSqftIndex != -1 && sqftIndex < minSqftIndex
                                        || maxSqftIndex != -1 && maxSqftIndex < sqftIndex) {
                                    continue;
                                } else {
                                    // Check year built index match.
                                    int yearIndex = (flags & 7);
                                    if (minYearIndex != -1 && yearIndex < minYearIndex
                                            || maxYearIndex != -1 && maxYearIndex < yearIndex) {
                                        continue;
                                    }
                                        // Skip over annotations that fall outside the region polygon.
                                    else if (polygons == null || polygons.isEmpty()
                                            || CoordinateRegionPolygon.isLocationInPolygonList(polygons,
                                            GeocodeCache.toDouble(latBin, lat),
                                            GeocodeCache.toDouble(lngBin, lng))) {
                                        // acceptsCell is only consulted for candidates that passed
                                        // every standard check and the polygon test.
                                        if (!acceptsCell(criteria, statusId, typeId)) {
                                            continue;
                                        }
                                    }
                                    else {
                                        // This annotation is outside of the polygon region.
                                        continue;
                                    }
                                }
                            }
                        }

                        // At this point the property looks like it matches, add to the list.
                        ids.add(id);
                        // Every accepted candidate counts, including IDs already in the set from
                        // another cell. Bypassed candidates skip the polygon test but still count.
                        // With maxScanned at 400, the 401st acceptance stops the scan.
                        candidateCount++;

                        if(candidateCount > maxScanned) {
                            limitReached = true;
                            // Returning null drops everything found so far. doInBackground then
                            // returns null, and deliverResults reports the limit instead of
                            // partial results.
                            return null;
                        }
                    }
                }
            }
        }

        // Return a regular list of all unique IDs.
        return new ArrayList<>(ids);
    }

    /**
     * Fetches data from server for annotations with missing details.
     * @param ids IDs of annotations needing to be completed.
     * @return All the annotations that could be fetched.
     * @throws Exception thrown if the fetcher fails and raises an exception.
     */
    private List<HomeAnnotation> fetchAnnotations(List<Integer> ids) throws Exception {
        AnnotationFetcher fetcher = new AnnotationFetcher(database.getSearchSource());
        fetcher.setCallback(this);
        // A null result is passed through, and doInBackground skips it.
        List<HomeAnnotation> annotations = fetcher.fetch(ids);
        if(annotations != null) {
            // Add all fetched annotations to the database.
            for(HomeAnnotation annotation : annotations) {
                // Caching fetched annotations lets later searches over the same cells skip the
                // server.
                database.addAnnotation(annotation);
            }
        }
        return annotations;
    }

    /**
     * Filters all annotations in all grids to only get the ones that match some extra filtering.
     * @param criteria Filter criteria to match.
     * @param annotations Properties to filter.
     * @return The properties matching the filter criteria.
     */
    private List<HomeAnnotation> filterAnnotations(FilterCriteria criteria,
                                                   List<HomeAnnotation> annotations) {
        List<HomeAnnotation> results = new ArrayList<>(annotations.size());
        int resultCount = 0;
        AppConfig.getInstance();
        // The favorite state is written onto every annotation, including ones later rejected or
        // bypassed. Cached annotations keep the last value set.
        FavoritesManager favoritesManager = FavoritesManager.getInstance();

        // Check for region search polygons. These narrow the search area.
        List<CoordinateRegionPolygon> polygons = criteria.getRegionPolygons();

        // Cycle through all fetched annotations and skip over those that don't match filter
        // parameters.
        for(HomeAnnotation annotation : annotations) {
            if(isCancelled()) {
                break;
            }
            
            // Determine if this is a favorite
            annotation.setFavorite(SessionManager.isLoggedIn()
                    && favoritesManager.isFavorite(annotation.getPropertyId()));
            
            // Annotations let through by a subclass skip the standard criteria.
            if(!bypassesAnnotationFilters(criteria, annotation)) {
                // Check if only favorites should be displayed.
                if(criteria.isFavorite() && !annotation.isFavorite()) {
                    continue;
                }

                // Skip over annotations that fall outside the searched region. This may not match
                // exactly if the coordinates of an annotation differ slightly from when it was last
                // cached.
                double lat = annotation.getLocation().getLatitude();
                if(minLatitude > lat || maxLatitude < lat) {
                    continue;
                }

                // Skip over annotations that fall outside the searched region. This may not match
                // exactly if the coordinates of an annotation differ slightly from when it was last
                // cached.
                double lng = annotation.getLocation().getLongitude();
                if(minLongitude > lng || maxLongitude < lng) {
                    continue;
                }

                // Skip over annotations that fall outside the region polygon.
                if(polygons != null && !polygons.isEmpty()
                        && !CoordinateRegionPolygon.isLocationInPolygonList(polygons, lat, lng)) {
                    continue;
                }

                // Skip over annotations that fall outside the price bounds. These checks are done
                // on the exact value because the geocode bins only store range indices.
                if(minPrice != Integer.MIN_VALUE && minPrice > annotation.getPrice()) {
                    continue;
                }
                else if(maxPrice != Integer.MAX_VALUE && maxPrice < annotation.getPrice()) {
                    continue;
                }

                // Skip over annotations that fall outside the square footage bounds.
                if(minSqft != Integer.MIN_VALUE && minSqft > annotation.getSquareFootage()) {
                    continue;
                }
                else if(maxSqft != Integer.MAX_VALUE && maxSqft < annotation.getSquareFootage()) {
                    continue;
                }

                // Skip over annotations that fall outside the year built bounds.
                if(minYearBuilt != Integer.MIN_VALUE && minYearBuilt > annotation.getYearBuilt()) {
                    continue;
                }
                else if(maxYearBuilt != Integer.MAX_VALUE && maxYearBuilt < annotation.getYearBuilt()) {
                    continue;
                }

                // Skip over annotations that fall under the min bedrooms value.
                if(minBedrooms != Integer.MIN_VALUE && minBedrooms > annotation.getBedrooms()) {
                    continue;
                }

                // Skip over annotations that fall under the min bathrooms value.
                if(minBathrooms != Integer.MIN_VALUE && minBathrooms > (int) annotation.getBathrooms()) {
                    // Bathrooms are truncated before comparing, so 2.5 bathrooms pass a minimum of
                    // 2 but not 3.
                    continue;
                }

                // Skip over annotations that fall under the min lot size.
                if(minAcres != Integer.MIN_VALUE && minAcres > annotation.getAcres()) {
                    continue;
                }

                // Skip over annotations that fall outside the lot size bounds.
                if(maxAcres != Integer.MAX_VALUE && maxAcres < annotation.getAcres()) {
                    continue;
                }

                // Skip over annotations that weren't listed after the requested date.
                if(listedAfter >= 0) {
                    Date dateListed = annotation.getListingDate();
                    // Listings without a date are excluded. A listing dated exactly at the cutoff
                    // does not count as after it.
                    if(dateListed == null || dateListed.getTime() <= listedAfter) {
                        continue;
                    }
                }

                // Check the open house filter.
                if(openHouseFilter == 1
                        && !matchesOpenHouse(openHouseType, openHouseStart, openHouseEnd, annotation)) {
                    continue;
                }

                // Skip over contingent listings if the option to show them hasn't been selected.
                if(!includeContingency && annotation.isContingent()) {
                    continue;
                }

                // Skip over annotations that don't match an MLS ID if the request was for specific
                // MLS IDs.
                if(mlsIds != null && !containsId(mlsIds, annotation.getMlsId())) {
                    continue;
                }

                // Skip over any annotations whose exact fields don't match the requested exact value.
                if(!matchesExactFields(exactFields, criteria, annotation)) {
                    continue;
                }

                // Skip over any annotations whose dates aren't after the requested dates.
                if(!matchesDateFields(dateFields, criteria, annotation)) {
                    continue;
                }

                // Skip over any annotations that don't fit the numeric ranges of requested ranges.
                if(!matchesRangeFields(rangeFields, criteria, annotation)) {
                    continue;
                }

                // Skip over any annotations that don't match the option requested options.
                if(!matchesOptionFilters(optionFilters, annotation)) {
                    continue;
                }

                // Skip over any listings that don't meet custom criteria.
                if(!acceptsAnnotation(criteria, annotation)) {
                    continue;
                }
            }

            // This annotation passed all the criteria. Add it to the results.
            results.add(annotation);
            // Bypassed annotations also count toward maxResults.
            resultCount++;

            // The limit is flagged on reaching maxResults even if this was the last annotation. A
            // result set of exactly maxResults is therefore reported as limit reached.
            if(resultCount >= maxResults) {
                limitReached = true;
                break;
            }
        }

        return results;
    }

    /**
     * Determines if an int array contains a specified value.
     * @param array Array to search through.
     * @param value Value to find.
     * @return True if int array contains a specified value.
     */
    protected boolean containsId(int[] array, int value) {
        for(int i : array) {
            if(i == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks extra exact fields to ensure the annotations match the requested criteria.
     * @param fields Field names to check.
     * @param criteria Filter criteria containing requested exact value.
     * @param annotation Annotation to be checked.
     * @return True if the annotation matches all exact fields.
     */
    protected boolean matchesExactFields(Set<String> fields, FilterCriteria criteria,
                                         HomeAnnotation annotation) {
        boolean matched = true;
        // An empty field set matches everything. An annotation lacking any requested field fails.
        for(String key : fields) {
            if(!annotation.hasCheckboxField(key)
                    || criteria.getCheckbox(key) != annotation.getCheckboxField(key)) {
                matched = false;
                break;
            }
        }
        return matched;
    }

    /**
     * Checks extra date fields to ensure the annotations match the requested criteria.
     * @param fields Field names to check.
     * @param criteria Filter criteria containing requested dates.
     * @param annotation Annotation to be checked.
     * @return True if the annotation's dates are after all requested dates.
     */
    protected boolean matchesDateFields(Set<String> fields, FilterCriteria criteria,
                                        HomeAnnotation annotation) {
        boolean matched = true;
        for(String key : fields) {
            if(annotation.hasDateField(key)) {
                Date after = criteria.getDate(key);
                Date date;
                // A missing or non-positive requested date fails the annotation rather than
                // turning the check off. The stored date must be strictly after the requested one.
                if(after != null && after.getTime() > 0
                        && (date = annotation.getDateField(key)) != null && date.after(after)) {
                    matched = true;
                }
                else {
                    // The date is missing or not within the requested timeframe.
                    matched = false;
                }
            }
            else {
                // This field is not on the annotation.
                matched = false;
            }

            if(!matched) {
                break;
            }
        }
        return matched;
    }

    /**
     * Checks extra range fields to ensure the annotations match the requested criteria.
     * @param fields Field names to check.
     * @param criteria Filter criteria containing requested min/max range.
     * @param annotation Annotation to be checked.
     * @return True if the annotation matches all range fields.
     */
    protected boolean matchesRangeFields(Set<String> fields, FilterCriteria criteria,
                                         HomeAnnotation annotation) {
        // Check all fields on the annotation.
        for(String key : fields) {
            // A missing field fails, but a present field with no requested range passes.
            if(!annotation.hasRangeField(key)) {
                return false;
            }

            RangeValue range = criteria.getRange(key);
            if(range != null) {
                // Check the Range for containing the value.
                if(!range.contains(annotation.getRangeField(key))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Gets all option fields and the key and value list per field. This information is cached for
     * optimization during search.
     * @param criteria Filter criteria containing requested options.
     * @return The option fields found in the criteria.
     */
    protected Map<String, Map<String, List<String>>> buildOptionFilters(FilterCriteria criteria) {
        Set<String> fields = criteria.getExtraOptionKeys();
        Map<String, Map<String, List<String>>> all = null;
        if(!fields.isEmpty()) {
            // Initialize the single field map.
            all = new HashMap<>();

            // Go through each key and gather up all the values by matching predicate.
            for(String key : fields) {
                // Get all options for this key. If none are present, then no point processing
                // further.
                ArrayList<OptionItem> values = criteria.getOptions(key);
                // Keys without options are left out of the map. If no key has options the map is
                // empty, and an empty map matches everything.
                if(values.isEmpty()) {
                    continue;
                }

                // Initialize the multi-value map.
                Map<String, List<String>> matched = new HashMap<>();
                all.put(key, matched);

                // Build all the map entries in the multi-value map.
                for(OptionItem o : values) {
                    String value = o.getGroup();
                    String predicateKey;
                    // Options are grouped by match type and group. ALL options in group A go under
                    // "&A" and the others under "|A". Every list created here gets at least one
                    // value.
                    if(o.getMatchType() == OptionItem.MatchType.ALL) {
                        predicateKey = "&" + value; // All the options must match.
                    }
                    else {
                        predicateKey = "|" + value; // One of the options must match.
                    }
                    List<String> valueList = matched.get(predicateKey);
                    if (valueList == null) {
                        valueList = new ArrayList<>();
                        matched.put(predicateKey, valueList);
                    }
                    valueList.add(o.getValue());
                }
            }
        }
        return all;
    }

    /**
     * Checks extra option fields to ensure the annotation matches the requested criteria.
     * @param fields Field key to check.
     * @param annotation Annotation to be checked.
     * @return True if all option fields matched.
     */
    protected boolean matchesOptionFilters(Map<String, Map<String, List<String>>> fields,
                                           HomeAnnotation annotation) {
        boolean matched = true;
        if(fields != null) {
            // Check all field lists.
            for(String key : fields.keySet()) {
                Map<String, List<String>> filters = fields.get(key);
                List<String> values = annotation.getOptionValues(key);

                // If the lookup values aren't set, there's no chance the search will match.
                if(values != null && !values.isEmpty()) {
                    // Go through each predicate key and filter based on it.
                    matched = true;
                    // Every predicate list of a field must pass, and every field must pass, so
                    // groups combine with AND.
                    for(String k : filters.keySet()) {
                        // Determine if this is an AND or OR operation.
                        boolean requiresAll = k.charAt(0) == '&';
                        List<String> mustMatch = filters.get(k);

                        // Check if the list of values should match.
                        if(!matchesOptionValues(mustMatch, values, requiresAll)) {
                            matched = false;
                            break;
                        }
                    }

                    // Quit if at least one field didn't match the overall set of fields.
                    if(!matched) {
                        break;
                    }
                }
                // If any of the field's lookup values weren't set, this annotation can't match the
                // criteria.
                else {
                    // An annotation with no values for a requested field can never match.
                    matched = false;
                    break;
                }
            }
        }
        return matched;
    }

    /**
     * Checks if the annotation values match the all/any option for the requested values.
     * @param requested Option values requested.
     * @param annotation Option values found on the annotation.
     * @param all True to require all of the requested values, false to just require any of them.
     * @return True if the values met the matching criteria, false otherwise.
     */
    protected boolean matchesOptionValues(List<String> requested, List<String> annotation,
                                          boolean all) {
        // Determine which values of the options the criteria will filter on.
        boolean matched = false;

        // Check all required values.
        for(String value : requested) {
            // An empty requested list returns false in both modes. Lists from buildOptionFilters
            // are never empty.
            if (all) {
                // Need to match all the values.
                matched = annotation.contains(value);

                // One match that wasn't found will cause a mismatch.
                if (!matched) {
                    break;
                }
            } else {
                // Need to match just one value.
                matched = annotation.contains(value);

                // One match is enough. Can immediately accept the value.
                if (matched) {
                    break;
                }
            }
        }
        return matched;
    }

    /**
     * Finds all property status IDs needed for filtering searches.
     * @param criteria Filter criteria containing requested values.
     * @return Array of all property status IDs found in the criteria.
     */
    protected ArrayList<Integer> findStatusIds(FilterCriteria criteria) {
        AppConfig config = AppConfig.getInstance();
        OptionList statusList = config.getOptionList("mraFilterPropertyStatusList");

        // No status filtering support was configured.
        if(statusList == null) {
            return null;
        }

        // Build all the status ID values.
        int size = 0;
        ArrayList<OptionItem> options = criteria.getOptions(PropertyField.PROPERTY_STATUS);
        if(options != null) {
            size = options.size();
        }
        if(size > 0) {
            ArrayList<Integer> ids = new ArrayList<>(size);
            if(options != null) {
                for(OptionItem o : options) {
                    // The option's index in the configured list is the status ID stored in the
                    // cell flags. Negative indices are skipped.
                    OptionItem item = statusList.getItem(o.getValue());
                    int id = item != null ? item.getIndex() : -1;
                    // Test if valid value.
                    if(id >= 0) {
                        ids.add(id);
                    }
                }
            }
            // If there were no matches then that's the same as matching everything.
            if(ids.size() != 0) {
                // Null, not an empty list, means no status filter. An empty list would reject
                // every candidate in findCandidateIds.
                return ids;
            }
        }

        // No filtering was requested.
        return null;
    }

    /**
     * Finds all property type IDs needed for filtering searches.
     * @param criteria Filter criteria containing requested values.
     * @return All property type IDs found in the criteria.
     */
    protected ArrayList<Integer> findTypeIds(FilterCriteria criteria) {
        AppConfig config = AppConfig.getInstance();
        OptionList typeList = config.getOptionList("mraPropertyTypeList");
        ArrayList<OptionItem> options = criteria.getOptions(PropertyField.PROPERTY_TYPE);

        if(typeList != null && options != null && options.size() > 0) {
            // Build all the type ID values.
            ArrayList<Integer> ids = new ArrayList<>(options.size());
            for(OptionItem o : options) {
                OptionItem item = typeList.getItem(o.getValue());
                if(item != null) {
                    int id = item.getIndex();
                    // Test if valid value.
                    if(id >= 0) {
                        // Type IDs are compared with the 3-bit type field, so only indices 0 to 7
                        // can ever match.
                        ids.add(id);
                    }
                }
            }
            // If there were no matches then that's the same as matching everything.
            if(ids.size() != 0) {
                return ids;
            }
        }
        return null;
    }

    /**
     * Determines the type of status filtering for foreclosure flagged listings.
     * @param criteria Filter criteria containing filter settings.
     * @return -1 if no filtering is needed, or 1 if only foreclosures should be included.
     */
    protected int findForeclosureFilter(FilterCriteria criteria) {
        // Check if there's a foreclosure checkbox.
        if(criteria.hasCheckbox(PropertyField.FORECLOSED)) {
            // Determine if foreclosures should be included.
            if(criteria.getCheckbox(PropertyField.FORECLOSED)) {
                // An unchecked foreclosure checkbox falls through to -1. The checkbox can only
                // narrow the search to foreclosures, never exclude them.
                return 1;
            }
        }
            // Determine if the status filtering includes foreclosed listings.
        else {
            AppConfig config = AppConfig.getInstance();
            OptionList statusList = config.getOptionList("mraFilterPropertyStatusList");
            ArrayList<OptionItem> options = criteria.getOptions(PropertyField.PROPERTY_STATUS);

            // If no status lists was configured or the status filtering request is empty,
            // then this doesn't need to be matched.
            if(statusList == null || options == null) {
                return -1;
            }

            // Check if a foreclosed listing is requested.
            for(OptionItem o : options) {
                OptionItem item = statusList.getItem(o.getValue());
                // Any requested status whose code is FORECLOSURE limits the cell search to
                // foreclosure-flagged candidates.
                if(item != null && HomeOptions.PropertyStatus.fromString(item.getCode())
                        == HomeOptions.PropertyStatus.FORECLOSURE) {
                    return 1;
                }
            }
        }

        return -1;
    }

    /**
     * Determines if the annotation has an open house matching the requested criteria.
     * @param type Open house type (public, broker, or both).
     * @param start Start of the open house timeframe, in ms.
     * @param end End of the open house timeframe, in ms.
     * @param annotation Annotation to check.
     * @return True if at least one of this annotation's open houses falls within the requested
     *         timeframe.
     */
    protected boolean matchesOpenHouse(HomeOptions.OpenHouseType type, long start, long end,
                                       HomeAnnotation annotation) {
        // Check public open houses.
        if(type == HomeOptions.OpenHouseType.PUBLIC || type == HomeOptions.OpenHouseType.BOTH) {
            ArrayList<String> dates = annotation.getOpenHouseDates();
            if(dates != null) {
                for(String dateString : dates) {
                    try {
                        // Dates are parsed as midnight in the default time zone, and match when
                        // that midnight falls in [start, end). Unparsable entries are ignored.
                        long time = dateFormat.parse(dateString).getTime();
                        if(start <= time && time < end) {
                            return true;
                        }
                    }
                    catch(ParseException e) {
                        // Date is invalid or incorrectly formatted.
                    }
                }
            }
        }

        // Check broker open houses.
        if(type == HomeOptions.OpenHouseType.BROKER || type == HomeOptions.OpenHouseType.BOTH) {
            ArrayList<String> dates = annotation.getBrokerOpenHouseDates();
            if(dates != null) {
                for(String dateString : dates) {
                    try {
                        long time = dateFormat.parse(dateString).getTime();
                        if(start <= time && time < end) {
                            return true;
                        }
                    }
                    catch(ParseException e) {
                        // Date is invalid or incorrectly formatted.
                    }
                }
            }
        }

        // No open houses matched.
        return false;
    }

    /**
     * For subclasses to override when checking a raw cell candidate that lies within the
     * searched bounds. Returning true includes the candidate without checking any of the
     * standard flag filters.
     * <br/><br/>
     * The default behavior is to apply the standard filters to all candidates.
     * @param criteria Search request criteria.
     * @param recordId Property ID in the candidate.
     * @param flags Property flags in the candidate.
     * @return True to include the candidate without further checks, false to apply the
     *         standard filters.
     */
    protected boolean bypassesCellFilters(FilterCriteria criteria, int recordId, int flags) {
        // Default behavior is to apply the standard filters.
        return false;
    }

    /**
     * For subclasses to override when checking an exact annotation. Returning true includes
     * the annotation in the results without checking any of the standard criteria.
     * <br/><br/>
     * The default behavior is to apply the standard criteria to all annotations.
     * @param criteria Search request criteria that should be applied.
     * @param annotation The annotation to filter.
     * @return True to include the annotation without further checks, false to apply the
     *         standard criteria.
     */
    protected boolean bypassesAnnotationFilters(FilterCriteria criteria, HomeAnnotation annotation) {
        return false;
    }

    /**
     * For subclasses to override when checking geocode bin candidates that passed the standard
     * flag filters.
     * <br/><br/>
     * The default behavior is to always accept the candidate.
     * @param criteria Search request criteria that should be applied.
     * @param statusId Status ID fetched from the geocode bin.
     * @param typeId Property type ID fetched from the geocode bin.
     * @return True if the candidate should be included, false to exclude it.
     */
    protected boolean acceptsCell(FilterCriteria criteria, int statusId, int typeId) {
        // Accept any filtering criteria by default.
        return true;
    }

    /**
     * For subclasses to override when checking exact annotations that passed the standard
     * criteria.
     * <br/><br/>
     * The default behavior is to always accept the annotation.
     * @param criteria Search request criteria that should be applied.
     * @param annotation The annotation to filter.
     * @return True if the annotation is acceptable, and can be included in the final
     *         listing. False if the annotation should be rejected.
     */
    protected boolean acceptsAnnotation(FilterCriteria criteria, HomeAnnotation annotation) {
        // Accept any filtering criteria by default.
        return true;
    }

    /**
     * For subclasses to override to adjust the filter criteria before the search is run.
     * Subclasses should not modify the passed criteria and instead create a new filter criteria
     * if changes are needed.
     * <br/><br/>
     * The default behavior is to simply return the real criteria with no modifications.
     * @param criteria Search request criteria that should be applied.
     * @return The filter criteria to use for the search.
     */
    protected FilterCriteria resolveCriteria(FilterCriteria criteria) {
        // Just apply the default criteria.
        return criteria;
    }
}
