package com.aldevex.search;

/**
 * A geographic area on the map. Every region answers with its bounding box, its center and its
 * spans, and tests whether a point lies inside it.
 */
public abstract class CoordinateRegion
{
    public abstract double getMinLatitude();

    public abstract double getMinLongitude();

    public abstract double getMaxLatitude();

    public abstract double getMaxLongitude();

    public abstract double getCenterLatitude();

    public abstract double getCenterLongitude();

    public abstract double getLatitudeDelta();

    public abstract double getLongitudeDelta();

    public abstract boolean containsPoint(double latitude, double longitude);
}
