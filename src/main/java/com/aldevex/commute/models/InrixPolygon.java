package com.aldevex.commute.models;

import com.aldevex.models.ApiModel;
import com.aldevex.search.CoordinateRegionPolygon;

/**
 * An INRIX drive-time polygon: the area reachable within duration minutes. Expired means the
 * answer could not be read.
 */
public class InrixPolygon extends ApiModel {

    private int duration;
    private CoordinateRegionPolygon driveTimePolygon;
    private boolean expired;

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public CoordinateRegionPolygon getDriveTimePolygon() {
        return driveTimePolygon;
    }

    public void setDriveTimePolygon(CoordinateRegionPolygon driveTimePolygon) {
        this.driveTimePolygon = driveTimePolygon;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

}
