package com.aldevex.search;

/**
 * Limits of a property search.
 */
public class SearchLimits
{
    // Number of listings asked for per search page.
    private static final int DEFAULT_LIMIT = 50;
    // Number of listings a local database search reports before it stops.
    private static final int DEFAULT_MAX_RESULTS = 200;

    public static int getDefaultLimit()
    {
        return DEFAULT_LIMIT;
    }

    public static int getDefaultMaxResults()
    {
        return DEFAULT_MAX_RESULTS;
    }
}
