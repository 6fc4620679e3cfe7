package com.aldevex.core;

import com.aldevex.search.HomeAnnotation;

import java.util.List;

/**
 * Keeps the map screen's search results in memory while the activity is recreated, since they are
 * too large for its saved state.
 */
public class ListingCache
{
    private static ListingCache instance;

    private List<HomeAnnotation> annotations;

    public static synchronized ListingCache getInstance()
    {
        if (instance == null)
        {
            instance = new ListingCache();
        }
        return instance;
    }

    public synchronized void setAnnotations(List<HomeAnnotation> annotations)
    {
        this.annotations = annotations;
    }

    public synchronized List<HomeAnnotation> getAnnotations()
    {
        return annotations;
    }
}
