package com.aldevex.search;

import com.aldevex.FilterCriteria;

import java.util.ArrayList;
import java.util.List;

/**
 * Hears how a property search started by SearchLimits goes, whether it runs against the local
 * property database (PropertyDatabaseSearchTask) or the server (PropertySearchWebService).
 * processSearchResults runs on the search's background thread; the other callbacks run on the
 * main thread.
 */
public interface SearchListener
{
    /**
     * Gets the listings found before they are reported and returns the ones to report.
     */
    List<HomeAnnotation> processSearchResults(FilterCriteria criteria, List<HomeAnnotation> annotations, int totalCount);

    void onSearchCompleted(FilterCriteria criteria, List<HomeAnnotation> annotations, int totalCount);

    void onSearchFailed(FilterCriteria criteria, Exception error);

    default void onSearchStarted(FilterCriteria criteria)
    {
    }

    /**
     * Called when the server has answered, before the results or the error are reported.
     */
    default void onSearchEnded(FilterCriteria criteria)
    {
    }

    default void onSearchCancelled(FilterCriteria criteria)
    {
    }

    /**
     * More listings matched than a search reports. A listener that does not handle this gets a
     * completed search without listings.
     */
    default void onTooManyResults(FilterCriteria criteria)
    {
        onSearchCompleted(criteria, new ArrayList<HomeAnnotation>(0), 0);
    }
}
