/*
 * Records a listing's type id, its id and its favorite state after a change; only the listing id
 * has a getter.
 */
package com.aldevex.favorites;

public class FavoriteChangeEvent
{
    private int typeId;
    private String listingId;
    private boolean favorite;

    public FavoriteChangeEvent(int typeId, String listingId, boolean favorite)
    {
        this.typeId = typeId;
        this.listingId = listingId;
        this.favorite = favorite;
    }

    public String getListingId()
    {
        return listingId;
    }
}
