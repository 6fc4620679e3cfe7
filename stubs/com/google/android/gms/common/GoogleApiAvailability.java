/*
 * Stand-in for Google Play services' GoogleApiAvailability (Google Play services is a host program
 * that this machine lacks). It answers SUCCESS, so that the app's map and push code run on the
 * other stand-ins, unless a test sets another status (SERVICE_MISSING is a device without Play
 * services); it records each context it is asked about.
 */
package com.google.android.gms.common;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private static int status = ConnectionResult.SUCCESS;
    private final List<Context> checkedContexts = new ArrayList<Context>();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * For tests: the status every availability check answers from now on.
     */
    public static void setStatus(int newStatus) {
        status = newStatus;
    }

    public synchronized int isGooglePlayServicesAvailable(Context context) {
        checkedContexts.add(context);
        return status;
    }

    public synchronized List<Context> getCheckedContexts() {
        return new ArrayList<Context>(checkedContexts);
    }
}
