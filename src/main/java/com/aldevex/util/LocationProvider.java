package com.aldevex.util;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.aldevex.events.EventBusManager;
import com.aldevex.exceptions.PermissionDeniedException;

import java.util.List;

/**
 * The device's location from the platform LocationManager. Each fix is posted as a sticky
 * LocationEvent; every call needs the location permission and throws PermissionDeniedException,
 * naming the permissions to ask for, without it.
 */
public class LocationProvider implements LocationListener {
    private static final String TAG = "LocationProvider";

    // Updates come at most every 5 s, and only after a move of 10 m.
    private static final long UPDATE_INTERVAL = 5000;
    private static final float UPDATE_DISTANCE = 10;

    /**
     * A location fix, posted sticky so a screen that registers later still gets the last one.
     */
    public static class LocationEvent {
        private final Location location;

        public LocationEvent(Location location) {
            this.location = location;
        }

        public Location getLocation() {
            return location;
        }
    }

    private final LocationManager locationManager;

    public LocationProvider(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The newest fix any enabled provider has, or null when there is none.
     */
    public Location getLastLocation() throws PermissionDeniedException {
        requireLocationPermission();

        Location best = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    /**
     * Asks every enabled provider for one fix. The last known fix, if any, is posted at once.
     */
    public void requestLocation() throws PermissionDeniedException {
        Location lastLocation = getLastLocation();
        if (lastLocation != null) {
            onLocationChanged(lastLocation);
        }

        List<String> providers = locationManager.getProviders(true);
        if (providers.isEmpty()) {
            Logger.warn(TAG, "No location provider is enabled");
        }
        for (String provider : providers) {
            locationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
        }
    }

    public void startUpdates() throws PermissionDeniedException {
        requireLocationPermission();

        for (String provider : locationManager.getProviders(true)) {
            locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL, UPDATE_DISTANCE, this, Looper.getMainLooper());
        }
    }

    /**
     * Ends the updates and any single request still waiting.
     */
    public void stopUpdates() {
        locationManager.removeUpdates(this);
    }

    private void requireLocationPermission() throws PermissionDeniedException {
        PermissionHelper.requirePermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Override
    public void onLocationChanged(Location location) {
        EventBusManager.postSticky(new LocationEvent(location));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Logger.debug(TAG, "Location provider " + provider + " status " + status);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Logger.debug(TAG, "Location provider enabled: " + provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Logger.debug(TAG, "Location provider disabled: " + provider);
    }
}
