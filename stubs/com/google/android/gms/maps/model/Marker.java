/*
 * Stand-in for Google Play services' maps Marker (Google Play services is a host program that this
 * machine lacks). The stand-in's map (GoogleMap, MapView) draws it and taps it.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

public final class Marker {
    // The host's default pin, in dp.
    private static final float PIN_WIDTH = 22f;
    private static final float PIN_HEIGHT = 36f;

    private final String id;
    private final BitmapDescriptor icon;
    private final float zIndex;
    private final Runnable onChange;
    private LatLng position;
    private Object tag;
    private boolean removed;

    /**
     * Stand-in only: made by the stand-in's GoogleMap.addMarker, which redraws on onChange.
     */
    public Marker(String id, MarkerOptions options, Runnable onChange) {
        this.id = id;
        this.icon = options.getIcon();
        this.zIndex = options.getZIndex();
        this.position = options.getPosition();
        this.onChange = onChange;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        onChange.run();
    }

    public float getZIndex() {
        return zIndex;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void remove() {
        removed = true;
        onChange.run();
    }

    /**
     * Stand-in only.
     */
    public boolean isRemoved() {
        return removed;
    }

    /**
     * Stand-in only: where the marker's image lies on screen when its position is at the point.
     */
    public Rect getScreenBounds(Point point, float density) {
        Bitmap bitmap = icon.getBitmap();
        int width = bitmap != null ? bitmap.getWidth() : (int) (PIN_WIDTH * density);
        int height = bitmap != null ? bitmap.getHeight() : (int) (PIN_HEIGHT * density);
        int left = point.x - width / 2;
        return new Rect(left, point.y - height, left + width, point.y);
    }

    /**
     * Stand-in only: draws the image with its bottom center at the point.
     */
    public void draw(Canvas canvas, Point point, float density) {
        Rect bounds = getScreenBounds(point, density);
        Bitmap bitmap = icon.getBitmap();
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, bounds.left, bounds.top, null);
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(234, 67, 53));
        float radius = bounds.width() / 2f;
        canvas.drawCircle(bounds.exactCenterX(), bounds.top + radius, radius, paint);
        Path tip = new Path();
        tip.moveTo(bounds.left + radius * 0.3f, bounds.top + radius * 1.5f);
        tip.lineTo(bounds.right - radius * 0.3f, bounds.top + radius * 1.5f);
        tip.lineTo(point.x, point.y);
        tip.close();
        canvas.drawPath(tip, paint);
        paint.setColor(Color.rgb(165, 39, 20));
        canvas.drawCircle(bounds.exactCenterX(), bounds.top + radius, radius / 3f, paint);
    }
}
