/*
 * Stand-in for Google Play services' maps Projection (Google Play services is a host program that
 * this machine lacks). Unlike the host's Mercator map, the stand-in projects linearly: the camera
 * target is the center of the map's padded area, and one pixel spans
 * 360 / (256 * density * 2^zoom) degrees of latitude and of longitude.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final LatLng target;
    private final double degreesPerPixel;
    private final double centerX;
    private final double centerY;
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    Projection(LatLng target, float zoom, float density, int width, int height, int paddingLeft, int paddingTop,
               int paddingRight, int paddingBottom) {
        this.target = target;
        this.degreesPerPixel = degreesPerPixel(zoom, density);
        this.left = paddingLeft;
        this.top = paddingTop;
        this.right = width - paddingRight;
        this.bottom = height - paddingBottom;
        this.centerX = (left + right) / 2.0;
        this.centerY = (top + bottom) / 2.0;
    }

    static double degreesPerPixel(float zoom, float density) {
        return 360.0 / (256.0 * density * Math.pow(2, zoom));
    }

    public Point toScreenLocation(LatLng location) {
        double longitude = location.longitude - target.longitude;
        if (longitude > 180) {
            longitude -= 360;
        } else if (longitude < -180) {
            longitude += 360;
        }
        return new Point((int) Math.round(centerX + longitude / degreesPerPixel),
                (int) Math.round(centerY - (location.latitude - target.latitude) / degreesPerPixel));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(target.latitude - (point.y - centerY) * degreesPerPixel,
                target.longitude + (point.x - centerX) * degreesPerPixel);
    }

    /**
     * The padded area's corners.
     */
    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreenLocation(new Point(left, bottom));
        LatLng nearRight = fromScreenLocation(new Point(right, bottom));
        LatLng farLeft = fromScreenLocation(new Point(left, top));
        LatLng farRight = fromScreenLocation(new Point(right, top));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }
}
