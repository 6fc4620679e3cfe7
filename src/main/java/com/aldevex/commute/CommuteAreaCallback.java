package com.aldevex.commute;

import com.aldevex.commute.models.CommuteTime;

/**
 * Told on the UI thread how long the trip between a place and a commute time's location takes.
 */
public interface CommuteAreaCallback {

    void onCommuteAreaLoaded(CommuteTime commuteTime, int travelMinutes);

    void onCommuteAreaFailed(CommuteTime commuteTime);

}
