/*
 * Stand-in for Google Play services' maps OnMapReadyCallback (Google Play services is a host
 * program that this machine lacks).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
