package com.aldevex.homespotter;

import android.location.Location;

import com.aldevex.search.Coordinate;
import com.aldevex.search.HomeAnnotation;

/**
 * One listing seen from where the user stands: the listing, its compass bearing from that spot in
 * radians (clockwise from north, -PI to PI) and its distance in meters.
 */
public class HomeSpotterMarker
{
	private final HomeAnnotation annotation;
	private final float bearing;
	private final float distance;

	public HomeSpotterMarker(HomeAnnotation annotation, Location origin)
	{
		this.annotation = annotation;

		Coordinate coordinate = annotation.getCoordinate();
		Location target = new Location(origin.getProvider());
		target.setLatitude(coordinate.getLatitude());
		target.setLongitude(coordinate.getLongitude());

		bearing = (float)Math.toRadians(origin.bearingTo(target));
		distance = origin.distanceTo(target);
	}

	public HomeAnnotation getAnnotation()
	{
		return annotation;
	}

	public Coordinate getCoordinate()
	{
		return annotation.getCoordinate();
	}

	public float getBearing()
	{
		return bearing;
	}

	public float getDistance()
	{
		return distance;
	}
}
