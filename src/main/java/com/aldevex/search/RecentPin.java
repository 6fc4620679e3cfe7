package com.aldevex.search;

import com.google.gson.Gson;

/**
 * A listing whose marker the user opened: MapActivity keeps these (prefs "recentlyViewedPins",
 * one JSON text each) to draw the markers of seen listings differently, until the listing's
 * address or status changes.
 */
public class RecentPin
{
    private String listingId;
    private String address;
    private int statusId;

    public RecentPin(HomeAnnotation annotation)
    {
        listingId = annotation.getListingId();
        address = annotation.getAddress();
        statusId = annotation.getStatusId();
    }

    public String getListingId()
    {
        return listingId;
    }

    public String getAddress()
    {
        return address;
    }

    public int getStatusId()
    {
        return statusId;
    }

    /**
     * The pin as JSON, read back with Gson's fromJson(text, RecentPin.class).
     */
    @Override
    public String toString()
    {
        return new Gson().toJson(this);
    }
}
