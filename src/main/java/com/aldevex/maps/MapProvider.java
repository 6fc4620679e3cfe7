package com.aldevex.maps;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;

import com.aldevex.fragments.MraMapFragment;
import com.aldevex.maps.amazon.AmazonMapFragment;
import com.aldevex.maps.google.GoogleMapFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Who draws the map screen's map: Google's map where Google Play services is available; the
 * Amazon map on Amazon devices, which come without Play services; on any other device still
 * Google's map, after Play services' own dialog has asked the user to install, update or enable it
 * (cancelling that dialog calls the given listener).
 */
public enum MapProvider
{
    GOOGLE,
    AMAZON;

    private static final int PLAY_SERVICES_REQUEST = 1001;

    public static MapProvider create(Activity activity, DialogInterface.OnCancelListener cancelListener)
    {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);

        if (status == ConnectionResult.SUCCESS) {
            return GOOGLE;
        }

        if ("Amazon".equalsIgnoreCase(Build.MANUFACTURER)) {
            return AMAZON;
        }

        if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, activity, PLAY_SERVICES_REQUEST);

            if (dialog != null) {
                dialog.setOnCancelListener(cancelListener);
                dialog.show();
            }
        }

        return GOOGLE;
    }

    public static MraMapFragment createMapFragment(MapProvider mapProvider)
    {
        if (mapProvider == AMAZON) {
            return new AmazonMapFragment();
        }

        return new GoogleMapFragment();
    }
}
