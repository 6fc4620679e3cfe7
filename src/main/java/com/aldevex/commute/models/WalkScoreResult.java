/*
 * Holds either kind of Walk Score answer in one class: WalkScoreCommuteTask reads getCoordinates
 * after parsing with WalkScoreParser, and CommuteAreaTask reads getTravelTime after parsing with
 * WalkScoreTravelTimeParser.
 */
package com.aldevex.commute.models;

import com.aldevex.models.ApiModel;
import com.aldevex.search.CoordinateRegionPolygon;

import java.util.List;

/**
 * A Walk Score answer: a travel-time polygon set (origin, mode, precision, time in seconds,
 * geometry type and polygons) or a travel time in minutes.
 */
public class WalkScoreResult extends ApiModel {

    private String status;
    private String origin;
    private String mode;
    private int precision;
    private int time;
    private String type;
    /**
     * The reachable area's polygons; WalkScoreCommuteTask treats null or an empty list as a failed
     * load.
     */
    private List<CoordinateRegionPolygon> coordinates;
    /**
     * A primitive, so an answer that never sets it reads 0 rather than null, and CommuteAreaTask
     * passes that 0 on as the minutes.
     */
    private int travelTime;

    public void setStatus(String status) {
        this.status = status;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<CoordinateRegionPolygon> getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(List<CoordinateRegionPolygon> coordinates) {
        this.coordinates = coordinates;
    }

    public int getTravelTime() {
        return travelTime;
    }

    public void setTravelTime(int travelTime) {
        this.travelTime = travelTime;
    }

}
