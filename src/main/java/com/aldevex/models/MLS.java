package com.aldevex.models;

import com.aldevex.search.HomeAnnotation;

/**
 * One MLS, with a count of the listings added to it since the last reset.
 */
public class MLS extends ApiModel
{
    private int id;
    private int listingCount;

    public MLS(int id)
    {
        this.id = id;
    }

    public MLS(MLS other)
    {
        this(other.id);
    }

    public int getId()
    {
        return id;
    }

    public void reset()
    {
        listingCount = 0;
    }

    public void addAnnotation(HomeAnnotation annotation)
    {
        listingCount++;
    }

    public int getListingCount()
    {
        return listingCount;
    }
}
