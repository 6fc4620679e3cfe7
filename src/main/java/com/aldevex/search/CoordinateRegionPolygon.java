package com.aldevex.search;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The CoordinateRegionPolygon is a type of CoordinateRegion that represents multiple Coordinates that build a polygon.
 * just like any CoordinateRegion it can test if a point is contained in the region, but additionally it can support
 * pocket regions, so that nested polygons with those creating negative space can be represented.
 */
public final class CoordinateRegionPolygon extends CoordinateRegion implements Parcelable, Serializable,
	Iterable<Coordinate> {
	private List<Coordinate> mPoints;
	private List<List<Coordinate>> mPocketPoints;
	/**
	 * The bounds start inverted, with min at 181 and max at -181, both beyond any valid degree, so
	 * the first added point sets both min and max. With no points, each delta is -362 and each
	 * center works out to 0.
	 */
	private double mMinLatitude = (double)CoordinateRegionPolygon.MIN_COORDINATE;
	private double mMinLongitude = (double)CoordinateRegionPolygon.MIN_COORDINATE;
	private double mMaxLatitude = (double)CoordinateRegionPolygon.MAX_COORDINATE;
	private double mMaxLongitude = (double)CoordinateRegionPolygon.MAX_COORDINATE;
	
	/**
	 * These values are used only as the starting bounds in the field initializers above.
	 */
	static final int MIN_COORDINATE = 181;
	static final int MAX_COORDINATE = -181;
	
	/** 
	 * Constructs empty polygon
	 */
	public CoordinateRegionPolygon() {
		mPoints = new ArrayList<Coordinate>();
		mPocketPoints = new ArrayList<List<Coordinate>>();
	}
	
	/**
	 * Constructs empty polygon with capacity n
	 */
	public CoordinateRegionPolygon(int n) {
		mPoints = new ArrayList<Coordinate>(n);
		mPocketPoints = new ArrayList<List<Coordinate>>();
	}
	
	/**
	 * Adds point (provided as latitude and longitude) to list of points defining this polygon.
	 */
	public void addPoint(double latitude, double longitude) {
		addPoint(new Coordinate(latitude, longitude));
	}
	
	/**
	 * Adds point as coordinate to list of points defining this polygon.
	 */
	public void addPoint(Coordinate point) {
		mPoints.add(point);
		checkMinMaxCoordinate(point);
	}
	
	/**
	 * Adds region points to list of points defining this polygon.
	 */
	public void addRegion(List<Coordinate> newpoints) {
		// Bounds are widened only for points added here or through addPoint.
		mPoints.addAll(newpoints);
		for (Coordinate coord : newpoints) {
			checkMinMaxCoordinate(coord);
		}
	}
	
	/**
	 * Adds 'pocket' region to this polygon.
	 */
	public void addPocket(List<Coordinate> pocketPoints) {
		// Pocket points never affect the bounds, equals, hashCode or the parcel form.
		mPocketPoints.add(pocketPoints);
	}
	
	/**
	 * Returns point at index i.
	 */
	public Coordinate getPoint(int i) {
		return mPoints.get(i);
	}

	/**
	 * Returns list of all points defining this polygon. 
	 */
	public List<Coordinate> getPoints() {
		// This returns the live list. Points added through it bypass checkMinMaxCoordinate, so the
		// bounds would not include them.
		return mPoints;
	}
	
	/**
	 * Returns points for pocket region identified by index i.
	 */
	public List<Coordinate> getPocketRegion(int i) {
		return mPocketPoints.get(i);
	}
	
	/**
	 * Returns true if this polygon has pocket regions
	 */
	public boolean hasPocketRegions() {
		return mPocketPoints.size() > 0 ? true : false;
	}
	
	public  List<List<Coordinate>> getAllPocketRegions() {
		return mPocketPoints;
	}
	/**
	 * Returns number of points defining this polygon.
	 */
	public int size() {
		return mPoints.size();
	}
	
	@Override
	public double getCenterLatitude() {
		return getMinLatitude() + getLatitudeDelta() / 2.0;
	}

	@Override
	public double getCenterLongitude() {
		return getMinLongitude() + getLongitudeDelta() / 2.0;
	}

	@Override
	public double getLatitudeDelta() {
		return getMaxLatitude() - getMinLatitude();
	}

	@Override
	public double getLongitudeDelta() {
		return getMaxLongitude() - getMinLongitude();
	}

	@Override
	public double getMinLatitude() {
		return mMinLatitude;
	}

	@Override
	public double getMinLongitude() {
		return mMinLongitude;
	}

	@Override
	public double getMaxLatitude() {
		return mMaxLatitude;
	}

	@Override
	public double getMaxLongitude() {
		return mMaxLongitude;
	}

	@Override
    public boolean containsPoint(double latitude, double longitude) {
		// Tests only the outer ring; pockets are checked separately by pocketContainsPoint.
		return containsPoint(mPoints, latitude, longitude);
	}
	
	public List<LatLng> getLatLngList() {
		List<LatLng> latLngList = new ArrayList<LatLng>();
		for(Coordinate coord : getPoints()) {
			latLngList.add(new LatLng(coord.getLatitude(), coord.getLongitude()));
		}
		return latLngList;
	}

	protected boolean containsPoint(List<Coordinate> points, double latitude, double longitude) {		   
		 boolean result = false;
		 
		 Coordinate coord;
		 Coordinate prevcoord;
		 double lat1,lon1,lat2,lon2;
		 //Determining if a point is contained in a Complex Polygon (point lat,lon)
		 //by toggling the result for every edge crossed
		 final int pointslength = points.size();
		 // Ray casting. j trails i and starts at the last vertex, so the closing edge from last to
		 // first is tested too. With fewer than three points the result is always false.
		 for(int i =0, j = pointslength -1; i< pointslength; j = i++){
		  coord = points.get(i);
		  lat1 = coord.getLatitude();
		  lon1 =coord.getLongitude();
		  prevcoord = points.get(j);
		  lat2 = prevcoord.getLatitude();
		  lon2 = prevcoord.getLongitude();
		  // The half-open latitude test counts a vertex lying on the ray once. It also skips edges
		  // where lat1 equals lat2, so the division never has a zero divisor. The interpolated
		  // edge longitude must lie below the point's longitude for the edge to count as crossed.
		  if( ((lat1<latitude && lat2>=latitude) || (lat2<latitude && lat1>=latitude)) && (lon1 + (latitude - lat1)/(lat2-lat1)*(lon2 - lon1) < longitude)  ){
		         result = !result;
		  }
		 }
		 return result; 	
	}


	public boolean pocketContainsPoint(double latitude, double longitude) {
		boolean result = false;
		for(List<Coordinate> pocketPoints: getAllPocketRegions()){
			// Short-circuits, so pockets after the first hit are not evaluated.
			result = result || containsPoint(pocketPoints, latitude, longitude);
		}
		return result;		
	}

	/**
	 * Bounds only ever grow; nothing shrinks them.
	 */
	void checkMinMaxCoordinate(Coordinate point) {
		if (point.getLatitude() < mMinLatitude) { mMinLatitude = point.getLatitude(); } // adjust mins
		if (point.getLongitude() < mMinLongitude) { mMinLongitude = point.getLongitude(); } 
		if (point.getLatitude() > mMaxLatitude) { mMaxLatitude = point.getLatitude(); } // adjust maxes
		if (point.getLongitude() > mMaxLongitude) { mMaxLongitude = point.getLongitude(); } 
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		if( !(o instanceof CoordinateRegionPolygon) ) {
			return false;
		}
		CoordinateRegionPolygon that = (CoordinateRegionPolygon) o;

		// Equality depends only on the ordered outer points. The same ring started at another
		// vertex is not equal, and pockets are ignored.
		return mPoints.equals(that.mPoints);
	}

	@Override
	public int hashCode() {
		return mPoints.hashCode();
	}

	/**
	 *  return a string representation of this polygon.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Points: [");
		for(Coordinate c: mPoints) {
			sb.append('(').append(c.getLatitude()).append(',').append(c.getLongitude()).append(')').append(' ');
		}
		sb.append(']');
		return sb.toString();
	}

	@Override
	public Iterator<Coordinate> iterator() {
		return mPoints.iterator();
	}

	public static final Parcelable.Creator<CoordinateRegionPolygon> CREATOR =
			new Parcelable.Creator<CoordinateRegionPolygon>() {
				public CoordinateRegionPolygon createFromParcel(Parcel p) {
					// Rebuilding through addPoint recomputes the bounds. Pockets are not parceled,
					// so the copy has none.
					CoordinateRegionPolygon newPolygon = new CoordinateRegionPolygon();

					final int numPoints = p.readInt();
					for (int i = 0; i < numPoints; i++) {
						// Java evaluates arguments left to right, so latitude is read before
						// longitude, matching writeToParcel.
						newPolygon.addPoint(p.readDouble(), p.readDouble());
					}

					return newPolygon;
				}

				public CoordinateRegionPolygon[] newArray(int size) {
					return new CoordinateRegionPolygon[size];
				}
			};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The point count is written first, followed by latitude and longitude pairs;
		// createFromParcel reads them in this order.
		out.writeInt(mPoints.size());
		for(Coordinate c: mPoints) {
			out.writeDouble(c.getLatitude());
			out.writeDouble(c.getLongitude());
		}
	}

	/**
	 * Tests for containment of a location in a list of polygons. Only the first polygon
	 * containing the location is considered; a hit inside one of its pockets counts as outside.
	 *
	 * @param polygons a list of polygons to test against
	 * @param latIn the latitude of the location to test
	 * @param lonIn the longitude of the location to test
	 * @return if the location is in one of the polygons
	 */
	public static boolean isLocationInPolygonList(List<CoordinateRegionPolygon> polygons, double latIn, double lonIn) {
		boolean isInCoord = false;

		// Only the first polygon containing the point decides the result. A point in that
		// polygon's pocket returns false even if a later polygon would contain it.
		for(CoordinateRegionPolygon polygon: polygons) {
			if (polygon.containsPoint(latIn, lonIn)) {
				isInCoord = true;
				if( polygon.hasPocketRegions() && polygon.pocketContainsPoint(latIn, lonIn) ) {
					isInCoord = false;
				}
				break;
			}
		}

		return isInCoord;
	}
}
