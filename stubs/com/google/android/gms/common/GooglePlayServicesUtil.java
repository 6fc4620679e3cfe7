/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (Google Play services is a host
 * program that this machine lacks). Availability comes from the GoogleApiAvailability stand-in;
 * the error dialog tells the user what the host's dialog tells them, and each dialog request is
 * recorded.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class GooglePlayServicesUtil {
    private static final List<int[]> errorDialogRequests = new ArrayList<int[]>();

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }

    public static boolean isUserRecoverableError(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED:
            case ConnectionResult.SERVICE_INVALID:
                return true;
            default:
                return false;
        }
    }

    /**
     * Null for SUCCESS and for errors the user cannot fix.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        synchronized (errorDialogRequests) {
            errorDialogRequests.add(new int[] {errorCode, requestCode});
        }
        String message;
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
                message = "This app won't run without Google Play services, which are missing from your device.";
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                message = "This app won't run unless you update Google Play services.";
                break;
            case ConnectionResult.SERVICE_DISABLED:
                message = "This app won't work unless you enable Google Play services.";
                break;
            case ConnectionResult.SERVICE_INVALID:
                message = "The version of Google Play services installed on your device is not authentic.";
                break;
            default:
                return null;
        }
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /**
     * For tests: each dialog request as {errorCode, requestCode}, oldest first.
     */
    public static List<int[]> getErrorDialogRequests() {
        synchronized (errorDialogRequests) {
            return new ArrayList<int[]>(errorDialogRequests);
        }
    }
}
