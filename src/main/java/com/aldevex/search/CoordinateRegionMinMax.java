/*
 * Models a rectangular map region directly by its corner bounds, deriving center and spans from
 * them on each call so they stay consistent after any setter runs. Containment is an inclusive
 * range test on both axes, and writeToParcel and CREATOR move the four bounds through an Android
 * Parcel in one shared order.
 */
package com.aldevex.search;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * The CoordinateRegionMinMax class is a CoordinateRegion modeled by a
 * min lat / lon and a max lat / lon.
 */
public final class CoordinateRegionMinMax extends CoordinateRegion
	implements Parcelable{
	/**
	 * Mutable through the setters below; nothing checks that each minimum stays at or below its
	 * maximum.
	 */
	private double minLatitude;
	private double minLongitude;
	private double maxLatitude;
	private double maxLongitude;

	/**
	 * Constructs CoordinateRegion from min / max coordinates
	 */
	public CoordinateRegionMinMax(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
		this.minLatitude = minLatitude;
		this.minLongitude = minLongitude;
		this.maxLatitude = maxLatitude;
		this.maxLongitude = maxLongitude;
	}

	@Override
    public double getMinLatitude() {
		return minLatitude;
	}

	public void setMinLatitude(double minLat) {
		if (minLatitude != minLat) {
			minLatitude = minLat;
		}
	}

	@Override
    public double getMinLongitude() {
		return minLongitude;
	}

	public void setMinLongitude(double minLon) {
		if (minLongitude != minLon) {
			minLongitude = minLon;
		}
	}

	@Override
    public double getMaxLatitude() {
		return maxLatitude;
	}

	public void setMaxLatitude(double maxLat) {
		if (maxLatitude != maxLat) {
			maxLatitude = maxLat;
		}
	}

	@Override
    public double getMaxLongitude() {
		return maxLongitude;
	}

	public void setMaxLongitude(double maxLon) {
		if (maxLongitude != maxLon) {
			maxLongitude = maxLon;
		}
	}

	@Override
    public double getCenterLatitude() {
		// Midpoint of the bounds; for example a minimum of 8 and a maximum of 12 give a center of
		// 10, and getLatitudeDelta gives 4.
		return (minLatitude + maxLatitude) / 2;
	}

	@Override
    public double getCenterLongitude() {
		return (minLongitude + maxLongitude) / 2;
	}

	@Override
    public double getLatitudeDelta() {
		return maxLatitude - minLatitude;
	}

	@Override
    public double getLongitudeDelta() {
		return maxLongitude - minLongitude;
	}

	@Override
    public boolean containsPoint(double latitude, double longitude) {
		// Compares against the stored bounds with inclusive edges, so points on the border are
		// contained.
		return latitude >= minLatitude && latitude <= maxLatitude
				&& longitude >= minLongitude && longitude <= maxLongitude;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		CoordinateRegionMinMax that = (CoordinateRegionMinMax) o;

		// Primitive comparison: 0.0 and -0.0 count as equal here, and a NaN bound never equals
		// anything.
		if (maxLatitude != that.maxLatitude) return false;
		if (maxLongitude != that.maxLongitude) return false;
		if (minLatitude != that.minLatitude) return false;
		if (minLongitude != that.minLongitude) return false;

		return true;
	}

	@Override
	public String toString() {
		// Formats with the default locale, so the decimal separator follows device settings; the
		// output spans two lines.
		return String.format(Locale.getDefault(), "[minLat, minLng, maxLat, maxLng] = %f, %f, %f, %f\n[latSpan, lngSpan] = %f, %f",
				minLatitude, minLongitude, maxLatitude, maxLongitude, getLatitudeDelta(), getLongitudeDelta());
	}

	public static final Parcelable.Creator<CoordinateRegionMinMax> CREATOR =
			new Parcelable.Creator<CoordinateRegionMinMax>() {
				public CoordinateRegionMinMax createFromParcel(Parcel p) {
					// Read order must match writeToParcel: min latitude, min longitude, max
					// latitude, max longitude.
					final double minLat = p.readDouble();
					final double minLon = p.readDouble();
					final double maxLat = p.readDouble();
					final double maxLon = p.readDouble();
					return new CoordinateRegionMinMax(minLat, minLon, maxLat, maxLon);
				}

				public CoordinateRegionMinMax[] newArray(int size) {
					return new CoordinateRegionMinMax[size];
				}
			};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeDouble(minLatitude);
		out.writeDouble(minLongitude);
		out.writeDouble(maxLatitude);
		out.writeDouble(maxLongitude);
	}
}
