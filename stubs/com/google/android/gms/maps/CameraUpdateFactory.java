/*
 * Stand-in for Google Play services' maps CameraUpdateFactory (Google Play services is a host
 * program that this machine lacks). Only the updates the app makes; bounds are fitted with the
 * stand-in's linear projection (see Projection).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate(map -> new CameraPosition(latLng, map.getCameraPosition().zoom, 0f, 0f));
    }

    /**
     * Like the host, this needs the map's size and throws while the map view has none.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(map -> {
            if (map.viewWidth() == 0 || map.viewHeight() == 0) {
                throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                        + "Most likely, layout has not yet occured for the map view.");
            }
            return map.fit(bounds, map.viewWidth() - map.paddingLeft - map.paddingRight,
                    map.viewHeight() - map.paddingTop - map.paddingBottom, padding);
        });
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height,
                                               final int padding) {
        return new CameraUpdate(map -> map.fit(bounds, width, height, padding));
    }
}
