/*
 * Models a rectangular map region by its center point and full latitude and longitude spans,
 * deriving the corner bounds on demand by stepping half a span either side of the center.
 * Instances can be compared, hashed, printed and passed through an Android Parcel, with
 * writeToParcel and CREATOR sharing one fixed field order.
 */
package com.aldevex.search;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The CoordinateRegionCenterSpan class is a CoordinateRegion modeled by a
 * center point and an area around that center point w/ given extents (lat & lng deltas).
 */
public final class CoordinateRegionCenterSpan extends CoordinateRegion 
	implements Parcelable {
	/**
	 * Stored boxed; the constructor autoboxes its primitive arguments, so these are non-null and
	 * the getters can unbox them directly.
	 */
	private Double centerLatitude;
	private Double centerLongitude;
	/**
	 * Deltas are full widths, not half-widths: each bound is the center plus or minus half the
	 * delta.
	 */
	private Double latitudeDelta;
	private Double longitudeDelta;
	
	/**
	 * Constructs CoordinateRegion from center point and extents from center point
	 */
	public CoordinateRegionCenterSpan(double centerLatitude, double centerLongitude, double latitudeDelta, double longitudeDelta) {
		this.centerLatitude = centerLatitude;
		this.centerLongitude = centerLongitude;
		this.latitudeDelta = latitudeDelta;
		this.longitudeDelta = longitudeDelta;
	}
	
	@Override
	public double getCenterLatitude() {
		return centerLatitude;
	}

	@Override
	public double getCenterLongitude() {
		return centerLongitude;
	}

	@Override
	public double getLatitudeDelta() {
		return latitudeDelta;
	}

	@Override
	public double getLongitudeDelta() {
		return longitudeDelta;
	}

	@Override
	public double getMinLatitude() {
		// For example, a center latitude of 10 with a delta of 4 gives a minimum of 8 here and a
		// maximum of 12 in getMaxLatitude.
		return centerLatitude - (latitudeDelta / 2.0);
	}

	@Override
	public double getMinLongitude() {
		return centerLongitude - (longitudeDelta / 2.0);
	}

	@Override
	public double getMaxLatitude() {
		return centerLatitude + (latitudeDelta / 2.0);
	}

	@Override
	public double getMaxLongitude() {
		return centerLongitude + (longitudeDelta / 2.0);
	}

	@Override
    public boolean containsPoint(double latitude, double longitude) {
		// Both edges are inclusive, so a point lying exactly on a derived bound counts as inside.
		return latitude >= getMinLatitude() && latitude <= getMaxLatitude()
				&& longitude >= getMinLongitude() && longitude <= getMaxLongitude();
	}

	@Override
	public String toString() {
		return "Center = " + centerLatitude + ", " + centerLongitude + " span=" + latitudeDelta + ", " + longitudeDelta;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;

		CoordinateRegionCenterSpan that = (CoordinateRegionCenterSpan) obj;
		// Double.equals compares bit patterns, so NaN equals NaN while 0.0 and -0.0 differ;
		// hashCode uses the same Double values, so equal regions hash alike.
		if( !centerLatitude.equals(that.centerLatitude) ) return false;
		if( !centerLongitude.equals(that.centerLongitude) ) return false;
		if( !latitudeDelta.equals(that.latitudeDelta) ) return false;
		if( !longitudeDelta.equals(that.longitudeDelta) ) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = centerLatitude.hashCode();
		result = 31 * result + centerLongitude.hashCode();
		result = 31 * result + latitudeDelta.hashCode();
		result = 31 * result + longitudeDelta.hashCode();
		return result;
	}

	public static final Parcelable.Creator<CoordinateRegionCenterSpan> CREATOR =
			new Parcelable.Creator<CoordinateRegionCenterSpan>() {
				public CoordinateRegionCenterSpan createFromParcel(Parcel p) {
					// Reads must follow the write order in writeToParcel: center latitude, center
					// longitude, latitude delta, longitude delta.
					final double centerLat = p.readDouble();
					final double centerLon = p.readDouble();
					final double lats = p.readDouble();
					final double lons = p.readDouble();
					return new CoordinateRegionCenterSpan(centerLat, centerLon, lats, lons);
				}

				public CoordinateRegionCenterSpan[] newArray(int size) {
					return new CoordinateRegionCenterSpan[size];
				}
			};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeDouble(centerLatitude);
		out.writeDouble(centerLongitude);
		out.writeDouble(latitudeDelta);
		out.writeDouble(longitudeDelta);
	}
}
