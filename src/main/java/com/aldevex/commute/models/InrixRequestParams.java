package com.aldevex.commute.models;

/**
 * What an INRIX drive-time or route request is about: the start point, the drive-time minutes,
 * the departure time of day ("HH:mm:ss") and, for a route, the end point.
 */
public class InrixRequestParams {

    private final double latitude;
    private final double longitude;
    private final int minutes;
    private final String departureTime;
    private double destinationLatitude;
    private double destinationLongitude;

    public InrixRequestParams(double latitude, double longitude, int minutes, String departureTime) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.minutes = minutes;
        this.departureTime = departureTime;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getMinutes() {
        return minutes;
    }

    public String getDepartureTime() {
        return departureTime;
    }

    public double getDestinationLatitude() {
        return destinationLatitude;
    }

    public double getDestinationLongitude() {
        return destinationLongitude;
    }

    public void setDestination(double latitude, double longitude) {
        this.destinationLatitude = latitude;
        this.destinationLongitude = longitude;
    }

}
