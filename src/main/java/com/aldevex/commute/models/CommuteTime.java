package com.aldevex.commute.models;

import com.aldevex.commute.constants.CommuteType;
import com.aldevex.search.CoordinateRegionMinMax;
import com.aldevex.search.CoordinateRegionPolygon;

import java.util.List;

/**
 * One saved commute: the area reachable from a location within a number of minutes by one
 * commute type, leaving at a time of day. Stored as Gson JSON by CommuteTimeStore; two entries
 * are the same entry when their ids match.
 */
public class CommuteTime {

    private String id;
    private int index;
    private CommuteType type;
    private String address;
    private double latitude;
    private double longitude;
    private int minutes;
    /** Quarter hours after 06:00, as CommuteFormatter and TimeSliderView count them. */
    private int departureTime;
    private boolean enabled;
    private List<CoordinateRegionPolygon> polygons;
    /** Set when the entry was edited after its polygons were loaded. */
    private boolean changed;
    /** Whether its polygons were loaded since it was created or last changed; not stored. */
    private transient boolean loaded;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public CommuteType getType() {
        return type;
    }

    public void setType(CommuteType type) {
        this.type = type;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public int getDepartureTime() {
        return departureTime;
    }

    public void setDepartureTime(int departureTime) {
        this.departureTime = departureTime;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<CoordinateRegionPolygon> getPolygons() {
        return polygons;
    }

    /**
     * New polygons are current again.
     */
    public void setPolygons(List<CoordinateRegionPolygon> polygons) {
        this.polygons = polygons;
        this.changed = false;
    }

    /**
     * The stored polygons no longer match the entry, so the next refresh loads new ones and
     * counts as a first load.
     */
    public void markChanged() {
        this.changed = true;
        this.loaded = false;
    }

    public boolean hasData() {
        return !changed && polygons != null && !polygons.isEmpty();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * The box around all polygons, or null without polygons.
     */
    public CoordinateRegionMinMax getRegionMinMax() {
        if (polygons == null || polygons.isEmpty()) {
            return null;
        }
        double minLat = Double.MAX_VALUE;
        double minLon = Double.MAX_VALUE;
        double maxLat = -Double.MAX_VALUE;
        double maxLon = -Double.MAX_VALUE;
        for (CoordinateRegionPolygon polygon : polygons) {
            minLat = Math.min(minLat, polygon.getMinLatitude());
            minLon = Math.min(minLon, polygon.getMinLongitude());
            maxLat = Math.max(maxLat, polygon.getMaxLatitude());
            maxLon = Math.max(maxLon, polygon.getMaxLongitude());
        }
        return new CoordinateRegionMinMax(minLat, minLon, maxLat, maxLon);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CommuteTime that = (CommuteTime) o;
        return id != null ? id.equals(that.id) : that.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

}
