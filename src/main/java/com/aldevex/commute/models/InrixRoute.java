package com.aldevex.commute.models;

import com.aldevex.models.ApiModel;

/**
 * An INRIX route's travel time; null when the answer named no route.
 */
public class InrixRoute extends ApiModel {

    private Integer travelTimeMinutes;

    public Integer getTravelTimeMinutes() {
        return travelTimeMinutes;
    }

    public void setTravelTimeMinutes(int travelTimeMinutes) {
        this.travelTimeMinutes = travelTimeMinutes;
    }

}
