/*
 * Carries a map search key and a flag saying whether it has changed.
 */
package com.aldevex.events;

public class MapEvent
{
    private String searchKey;
    private boolean changed;

    public MapEvent(String searchKey, boolean changed)
    {
        this.searchKey = searchKey;
        this.changed = changed;
    }

    public String getSearchKey()
    {
        return searchKey;
    }

    public boolean hasChanged()
    {
        return changed;
    }
}
