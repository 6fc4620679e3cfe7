package com.aldevex.search;

import android.location.Location;

import java.io.Serializable;

/**
 * Represents an altitude-agnostic latitude / longitude on a map.
 */
public class Coordinate implements Serializable {
	/**
	 * Miles per degree of arc; distanceFromLocation multiplies the central angle in degrees by
	 * this to get miles.
	 */
	private static final double	MILES_PER_LATITUDE = 69.09;
	private static final double METERS_CONVERSION_DISTANCE = 1609.344;
	
	private double	mLatitude;
	private double	mLongitude;
	
	/**
	 * Constructs coordinate from latitude and longitude.
	 */
	public Coordinate(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}
	
	/**
	 * Returns the latitude from this coordinate
	 * @return a double
	 */
	public double getLatitude() { return mLatitude; }
	
	/**
	 * Returns latitude of given point as integer E6 units.
	 */
	public int getLatitudeE6() { return (int)(mLatitude * 1E6); }
	
	/**
	 * Sets new latitude value.
	 */
	public void setLatitude(double latitude) {
		if (mLatitude != latitude) {
			mLatitude = latitude;			
		}
	}
	
	/**
	 * Returns the longitude from this coordinate
	 * @return a double
	 */
	public double getLongitude() { return mLongitude;}
	
	/**
	 * Returns longitude of given point as integer E6 units.
	 */	
	public int getLongitudeE6() { return (int)(mLongitude * 1E6); }

	/**
	 * Sets new longitude value.
	 */
	public void setLongitude(double longitude) {
		if (mLongitude != longitude) {
			mLongitude = longitude;			
		}
	}

	/**
	 * Gets altitude from this coordinate; always 0.0.
	 */
	public double getAltitude() {
		return 0.0;
	}
	
    /**
     * Return the distance between this coordinate and the other one.
     */
    public double distanceFromLocation(Coordinate theCoord) {
        double theta = getLongitude() - theCoord.getLongitude();
        // Spherical law of cosines: this sum is the cosine of the central angle between the two
        // points.
        double dist = Math.sin(java.lang.Math.toRadians(getLatitude())) * Math.sin(java.lang.Math.toRadians(theCoord.getLatitude())) 
        	+ (Math.cos(java.lang.Math.toRadians(getLatitude())) * Math.cos(java.lang.Math.toRadians(theCoord.getLatitude())) * Math.cos(java.lang.Math.toRadians(theta)));
        // The arc cosine gives the central angle in radians, in the range 0 to pi.
        dist = Math.acos(Math.min(1.0, dist));
        dist = java.lang.Math.toDegrees(dist);
        // Converts degrees of arc to miles, then to meters. For example, 1 degree is 69.09 ×
        // 1609.344 ≈ 111,190 m.
        dist = dist * MILES_PER_LATITUDE * METERS_CONVERSION_DISTANCE;

        return dist;
    }

    /**
     * Return the distance between this coordinate and the other one.
     */
    public double distanceFromLocation(Location location) {
        // This uses the same formula and units as the Coordinate overload, with an android
        // Location as the other point.
        double theta = getLongitude() - location.getLongitude();
        double dist = Math.sin(java.lang.Math.toRadians(getLatitude())) * Math.sin(java.lang.Math.toRadians(location.getLatitude())) 
        	+ (Math.cos(java.lang.Math.toRadians(getLatitude())) * Math.cos(java.lang.Math.toRadians(location.getLatitude())) * Math.cos(java.lang.Math.toRadians(theta)));
        dist = Math.acos(Math.min(1.0, dist));
        dist = java.lang.Math.toDegrees(dist);
        dist = dist * MILES_PER_LATITUDE * METERS_CONVERSION_DISTANCE;

        return dist;
    }
	
	@Override
	public boolean equals(Object thatObj) {
		if (this == thatObj) {
			return true;
		}
		// Requires an exact class match, so a subclass instance never equals a Coordinate.
		if (thatObj == null || Coordinate.class != thatObj.getClass()) {
			return false;
		}
		Coordinate that = (Coordinate)thatObj;
		if (this.mLatitude != that.mLatitude) {
			return false;
		}
		if (this.mLongitude != that.mLongitude) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int prime = 31;
		// The E6 values are truncated toward zero, so coordinates that are equal by value always
		// hash alike.
		int result = this.getLatitudeE6();
		result = prime * result + this.getLongitudeE6();
		return result;
	}
	
	@Override
	public String toString() {
		return "(" + mLatitude + "," + mLongitude + ")";
	}
}
