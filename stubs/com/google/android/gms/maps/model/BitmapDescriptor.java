/*
 * Stand-in for Google Play services' maps BitmapDescriptor (Google Play services is a host program
 * that this machine lacks): a marker image.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Stand-in only: the image, or null for the host's default marker.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
