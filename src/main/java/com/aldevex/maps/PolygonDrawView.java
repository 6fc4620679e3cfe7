/*
 * A touch-driven view for tracing closed shapes with a finger. A touch-down starts a new path, and
 * wipes earlier shapes unless multiple polygons are allowed. Each move adds a smoothed curve
 * segment once the finger has travelled 4 pixels on either axis. A touch-up closes the path, keeps
 * it only if it gathered more than one point, and passes those points to the listener. The lists
 * paths and pointLists grow together, so index i of one matches index i of the other.
 * onSizeChanged relies on that pairing to shift stored points and rebuild each path.
 */
package com.aldevex.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.aldevex.analytics.HsAnalytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Class handles drawing, populating and displaying polygons drawn on the map.
 */
public class PolygonDrawView extends View {
    /**
     * The callback receives the point list of a finished stroke, and notifyListener calls it only
     * when the list has at least two points.
     */
    public interface OnPolygonDrawnListener {
        void onPolygonDrawn(List<Point> points);
    }

    // An active polygon while a user is drawing
    private Path currentPath;

    // The points that make up the current polygon while a user is drawing
    private List<Point> currentPoints;

    // Saved polygon paths
    private List<Path> paths;

    // The points that make up each polygon
    private List<List<Point>> pointLists;

    // Paint used for drawing polygon stroke while user is drawing
    private Paint drawStrokePaint;

    // Paint used for drawing completed polygon stroke
    private Paint polygonStrokePaint;

    // Paint used to fill completed polygon
    private Paint polygonFillPaint;

    // Last recorded touch coordinates, used for drawing smooth curves
    private float lastX;
    private float lastY;
    private OnPolygonDrawnListener listener;
    /**
     * Defaults to false, so each touch-down clears earlier shapes and at most one completed
     * polygon is kept.
     */
    private boolean allowMultiplePolygons = false;

    public PolygonDrawView(final Context context) {
        super(context);
        init();
    }

    public PolygonDrawView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PolygonDrawView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * All three constructors call this, so the lists and paints exist before any touch or draw.
     * Stroke widths passed here are in dp. Colours are ARGB ints with alpha in the high byte, so
     * the fill is the most transparent of the three.
     */
    private void init() {
        paths = new ArrayList<Path>(1);
        pointLists = new ArrayList<List<Point>>(1);
        drawStrokePaint = createStrokePaint(0xc80000ff, 6f);
        polygonStrokePaint = createStrokePaint(0x80000099, 2f);
        polygonFillPaint = createFillPaint(0x320000ff);
    }

    public boolean getAllowMultiplePolygons() {
        return allowMultiplePolygons;
    }

    public void setAllowMultiplePolygons(final boolean allowMultiplePolygons) {
        this.allowMultiplePolygons = allowMultiplePolygons;
    }

    public void setDrawStrokeColor(final int color) {
        drawStrokePaint.setColor(color);
    }

    /**
     * This width goes straight to the paint in pixels, while the widths passed by init are scaled
     * by display density first.
     */
    public void setDrawStrokeWidth(final float width) {
        drawStrokePaint.setStrokeWidth(width);
    }

    public void setPolygonStrokeColor(final int color) {
        polygonStrokePaint.setColor(color);
    }

    public void setPolygonFillColor(final int color) {
        polygonFillPaint.setColor(color);
    }

    public void setPolygonStrokeWidth(final float width) {
        polygonStrokePaint.setStrokeWidth(width);
    }

    /**
     * Drops both completed and in-progress shapes without invalidating, so the screen changes only
     * on the next redraw.
     */
    public void clearPolygons() {
        paths.clear();
        currentPath = null;
        pointLists.clear();
        currentPoints = null;
    }

    /**
     * Number of completed polygons.
     */
    public int getPolygonCount() {
        // Only finishStroke adds to pointLists, and only for strokes with more than one point.
        return pointLists.size();
    }

    /**
     * Set listener callback for when a polygon is finished being drawn.
     */
    public void setOnPolygonDrawnListener(final OnPolygonDrawnListener listener) {
        // Once a non-null listener is set, any later call throws, including a call with null.
        if (this.listener != null) {
            throw new IllegalArgumentException("Listener already set");
        }

        this.listener = listener;
    }

    protected Paint createStrokePaint(final int color, final float widthInDp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        // The dp value is scaled by density, e.g. 6 dp at density 2.0 gives a 12 px stroke.
        paint.setStrokeWidth(widthInDp * metrics.density);
        return paint;
    }

    protected Paint createFillPaint(final int color) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Rebuild path and modify points for new size
        for (int i = 0; i < paths.size(); i++) {
            // Each offset is half the size change, so shapes stay centred: a width growing from
            // 1000 to 1200 moves every point right by 100. The points are changed in place inside
            // pointLists, so the shifts add up across resizes.
            buildPath(paths.get(i), pointLists.get(i), (w - oldw) / 2, (h - oldh) / 2);
        }
    }

    /**
     * Uses the same smoothing as addStrokePoint: each later point becomes a quadratic curve with
     * the previous point as its control, ending at the midpoint between them. Integer division
     * truncates those midpoints.
     */
    protected void buildPath(final Path path, final List<Point> points, final int xoffset, final int yoffset) {
        if ((path != null) && (points != null)) {
            path.reset();
            int lastx = -1;
            int lasty = -1;
            boolean first = true;

            for (Point point : points) {
                point.x += xoffset;
                point.y += yoffset;
                if (first) {
                    first = false;
                    path.moveTo(point.x, point.y);
                } else {
                    // Helps smooth jagged point-to-point lines via Bezier curve
                    path.quadTo(lastx, lasty, (point.x + lastx) / 2, (point.y + lasty) / 2);
                }

                lastx = point.x;
                lasty = point.y;
            }

            // Closing draws a segment from the last midpoint back to the first point.
            path.close();
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Draw completed polygons
        for (Path path : paths) {
            // The stroke is drawn before the translucent fill, so the fill is painted over it.
            canvas.drawPath(path, polygonStrokePaint);
            canvas.drawPath(path, polygonFillPaint);
        }

        // Draw current polygon being edited
        if (currentPath != null) {
            canvas.drawPath(currentPath, drawStrokePaint);
        }
    }

    private void startStroke(final float x, final float y) {
        currentPath = new Path();
        currentPoints = new ArrayList<Point>();
        currentPath.moveTo(x, y);
        lastX = x;
        lastY = y;
    }

    private void addStrokePoint(final float x, final float y) {
        final float dx = Math.abs(x - lastX);
        final float dy = Math.abs(y - lastY);

        // Don't add a point until user has drawn a certain distance
        if ((dx >= 4) || (dy >= 4)) {
            // The curve uses the previous touch as its control and ends halfway to the new touch.
            // For example, with a last touch of (10,10) and a new one of (20,10), the curve ends
            // at (15,10).
            currentPath.quadTo(lastX, lastY, (lastX + x) / 2f, (lastY + y) / 2f);
            lastX = x;
            lastY = y;

            // The raw touch position is stored, truncated to int, not the curve's midpoint.
            // buildPath recomputes the midpoints from these points.
            currentPoints.add(new Point((int) lastX, (int) lastY));
        }
    }

    private void finishStroke() {
        currentPath.close();

        // A tap or tiny stroke with zero or one point is discarded, and its path is reset so
        // nothing is drawn.
        if (currentPoints.size() > 1) {
            paths.add(currentPath);
            pointLists.add(currentPoints);

            HsAnalytics.logEvent("draw tool", "draw on map");
        } else {
            currentPoints.clear();
            currentPath.reset();
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!allowMultiplePolygons) {
                    clearPolygons();
                }

                startStroke(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                addStrokePoint(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                finishStroke();
                invalidate();
                // currentPoints is the same list just added to pointLists, so the listener
                // receives the list that onSizeChanged later shifts.
                notifyListener(currentPoints);

                // Clear current members after notification
                currentPath = null;
                currentPoints = null;
                break;
        }

        // Returning true consumes the touch-down, so this view goes on to receive the MOVE and UP
        // events of the same gesture.
        return true;
    }

    private void notifyListener(final List<Point> points) {
        if ((listener != null) && (points.size() > 1)) {
            listener.onPolygonDrawn(points);
        }
    }
}
