/*
 * Reports a listing search's size: how many listings matched in total and how many of them are
 * shown.
 */
package com.aldevex.events;

public class ListingSearchEvent
{
    private int totalCount;
    private int shownCount;

    public ListingSearchEvent(int totalCount, int shownCount)
    {
        this.totalCount = totalCount;
        this.shownCount = shownCount;
    }

    public int getTotalCount()
    {
        return totalCount;
    }

    public int getShownCount()
    {
        return shownCount;
    }
}
