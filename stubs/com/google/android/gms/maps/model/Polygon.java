/*
 * Stand-in for Google Play services' maps Polygon (Google Play services is a host program that
 * this machine lacks). The stand-in's map (GoogleMap, MapView) draws it.
 */
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.gms.maps.Projection;

import java.util.List;

public final class Polygon {
    private final String id;
    private final PolygonOptions options;
    private final Runnable onChange;
    private boolean removed;

    /**
     * Stand-in only: made by the stand-in's GoogleMap.addPolygon, which redraws on onChange.
     */
    public Polygon(String id, PolygonOptions options, Runnable onChange) {
        this.id = id;
        this.options = options;
        this.onChange = onChange;
    }

    public String getId() {
        return id;
    }

    public List<LatLng> getPoints() {
        return options.getPoints();
    }

    public List<List<LatLng>> getHoles() {
        return options.getHoles();
    }

    public float getStrokeWidth() {
        return options.getStrokeWidth();
    }

    public int getStrokeColor() {
        return options.getStrokeColor();
    }

    public int getFillColor() {
        return options.getFillColor();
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
     * Stand-in only: fills the outline less its holes and strokes every ring.
     */
    public void draw(Canvas canvas, Projection projection) {
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        addRing(path, options.getPoints(), projection);
        for (List<LatLng> hole : options.getHoles()) {
            addRing(path, hole, projection);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(options.getFillColor());
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(options.getStrokeWidth());
        paint.setColor(options.getStrokeColor());
        canvas.drawPath(path, paint);
    }

    private static void addRing(Path path, List<LatLng> ring, Projection projection) {
        for (int i = 0; i < ring.size(); i++) {
            Point point = projection.toScreenLocation(ring.get(i));
            if (i == 0) {
                path.moveTo(point.x, point.y);
            } else {
                path.lineTo(point.x, point.y);
            }
        }
        if (!ring.isEmpty()) {
            path.close();
        }
    }
}
