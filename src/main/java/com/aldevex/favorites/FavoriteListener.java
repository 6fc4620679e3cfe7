package com.aldevex.favorites;

/**
 * Interface for getting notification of add/remove to/from favorites.
 */
public interface FavoriteListener
{
    /**
     * Called when the favorite state of a listing changes.
     */
    public void onFavoriteChanged(FavoriteChangeEvent event);

    public void onFavoriteFailed(Exception e, String id);
}
