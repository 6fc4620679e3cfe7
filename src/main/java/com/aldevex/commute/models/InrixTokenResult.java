package com.aldevex.commute.models;

import com.aldevex.models.ApiModel;

/**
 * An INRIX security token and when it expires (milliseconds since 1970).
 */
public class InrixTokenResult extends ApiModel {

    private String authToken;
    private long expiry;

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void setExpiry(long expiry) {
        this.expiry = expiry;
    }

}
