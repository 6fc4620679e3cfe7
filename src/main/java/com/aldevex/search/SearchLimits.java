package com.aldevex.search;

import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.config.AppConfig;
import com.aldevex.http.PropertySearchWebService;

import java.util.List;

/**
 * Limits of a property search, and the search service that runs the searches. A search runs
 * against the local property database (PropertyDatabaseSearchTask) unless it needs the server
 * (PropertySearchWebService), see usesServer. Only the latest search reports to the listener; a
 * local search it replaces is cancelled.
 */
public class SearchLimits
{
    // Number of listings asked for per search page.
    private static final int DEFAULT_LIMIT = 50;
    // Number of listings a local database search reports before it stops.
    private static final int DEFAULT_MAX_RESULTS = 200;
    // Number of candidates a local database search scans before it stops; with zoom level
    // enhancements also the number of listings it reports (PropertyDatabaseSearchTask.create).
    private static final int MAX_SCANNED = 400;

    private static SearchLimits instance;

    private final GeocodeCache database;
    private volatile SearchListener listener;
    private volatile Relay relay;
    private boolean enabled = true;
    private int searchCount;
    private FilterCriteria lastCriteria;
    private PropertyDatabaseSearchTask databaseSearch;

    protected SearchLimits(GeocodeCache database)
    {
        this.database = database;
    }

    public static int getDefaultLimit()
    {
        return DEFAULT_LIMIT;
    }

    public static int getDefaultMaxResults()
    {
        return DEFAULT_MAX_RESULTS;
    }

    /**
     * The most listings a search reports.
     */
    public static int getMaxResults()
    {
        return AppConfig.getInstance().getBoolean("mraEnableZoomLevelEnhancements") ? MAX_SCANNED : DEFAULT_MAX_RESULTS;
    }

    public static SearchLimits create(GeocodeCache database)
    {
        return new SearchLimits(database);
    }

    /**
     * The search service shared by the screens that don't keep their own.
     */
    public static synchronized SearchLimits getInstance(GeocodeCache database)
    {
        if (instance == null) {
            instance = create(database);
        }
        return instance;
    }

    public void setListener(SearchListener listener)
    {
        this.listener = listener;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public int search(FilterCriteria criteria)
    {
        return search(criteria, false);
    }

    /**
     * Starts a search, unless the service is disabled or, without force, the criteria have not
     * changed since the last search that did not fail.
     * @return The number of the search started, or 0 when none was.
     */
    public int search(FilterCriteria criteria, boolean force)
    {
        if (!enabled) {
            return 0;
        }
        if (!force && lastCriteria != null && criteria.getMapRegion() != null
                && lastCriteria.getMapRegion() != null && criteria.diff(lastCriteria) == 0) {
            return 0;
        }
        lastCriteria = FilterCriteria.copyOf(criteria);

        if (databaseSearch != null) {
            databaseSearch.cancel(false);
            databaseSearch = null;
        }
        relay = new Relay();

        if (listener != null) {
            listener.onSearchStarted(criteria);
        }

        if (usesServer(criteria)) {
            PropertySearchWebService serverSearch = new PropertySearchWebService();
            serverSearch.setSearchListener(relay);
            serverSearch.setSponsoringAgentId(BaseApplication.getAppPrefs().getString("agentId", null));
            serverSearch.execute(criteria);
        }
        else {
            databaseSearch = PropertyDatabaseSearchTask.create(database);
            databaseSearch.setListener(relay);
            databaseSearch.execute(criteria);
        }
        return ++searchCount;
    }

    /**
     * A search goes to the server when the local property database can't answer it: the app is
     * set to bypass the database, or the opened database holds no listings; the search has no map
     * region; it is a list search (LIST by address, REGION_LIST by city or zip code); it names
     * listings, MLSs, an agent, a keyword or a region the database doesn't record; it is the
     * zoom-level search for the newest listings of the map; or it asks for VOW-restricted
     * listings, which only the server gives out.
     */
    protected boolean usesServer(FilterCriteria criteria)
    {
        String[] idFilters = criteria.getIdFilters();
        String[] typeFilters = criteria.getTypeFilters();

        return AppConfig.getInstance().getBoolean("mraEnableMobileDbBypass")
                || database.isOpen() && database.getOccupancy()[0] == 0
                || criteria.getMapRegion() == null
                || criteria.getSearchType() == HomeOptions.SearchType.LIST
                || criteria.getSearchType() == HomeOptions.SearchType.REGION_LIST
                || idFilters != null && idFilters.length > 0
                || typeFilters != null && typeFilters.length > 0
                || criteria.getMaxItems() != 0
                || !TextUtils.isEmpty(criteria.getAgentId())
                || !TextUtils.isEmpty(criteria.getKeyword())
                || !TextUtils.isEmpty(criteria.getRegion())
                || criteria.getCheckbox("mraEnableZoomLevelEnhancements")
                || criteria.isVowRestricted();
    }

    /**
     * Passes one search's callbacks on to the listener while that search is the latest one. A
     * cancellation is always passed on.
     */
    private class Relay implements SearchListener
    {
        private boolean isLatest()
        {
            return relay == this && listener != null;
        }

        @Override
        public List<HomeAnnotation> processSearchResults(FilterCriteria criteria, List<HomeAnnotation> annotations, int totalCount)
        {
            SearchListener target = listener;
            return relay == this && target != null ? target.processSearchResults(criteria, annotations, totalCount) : annotations;
        }

        @Override
        public void onSearchCompleted(FilterCriteria criteria, List<HomeAnnotation> annotations, int totalCount)
        {
            if (isLatest()) {
                listener.onSearchCompleted(criteria, annotations, totalCount);
            }
        }

        @Override
        public void onSearchFailed(FilterCriteria criteria, Exception error)
        {
            if (relay == this) {
                // The same criteria may be searched again.
                lastCriteria = null;
            }
            if (isLatest()) {
                listener.onSearchFailed(criteria, error);
            }
        }

        @Override
        public void onSearchEnded(FilterCriteria criteria)
        {
            if (isLatest()) {
                listener.onSearchEnded(criteria);
            }
        }

        @Override
        public void onSearchCancelled(FilterCriteria criteria)
        {
            if (listener != null) {
                listener.onSearchCancelled(criteria);
            }
        }

        @Override
        public void onTooManyResults(FilterCriteria criteria)
        {
            if (isLatest()) {
                listener.onTooManyResults(criteria);
            }
        }
    }
}
