/*
 * A map fragment that plugs into MraMapFragment's set of abstract map operations without backing
 * any of them with a map. Nothing in this class keeps state or builds views. The superclass's
 * onCreate is the only real work it triggers, and the view factories hand back no views for it to
 * host.
 */
package com.aldevex.maps.amazon;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.aldevex.fragments.MraMapFragment;
import com.aldevex.maps.MapAnnotation;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegion;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.Logger;

import java.util.List;

/**
 * Every override here either does nothing or returns null, or MAP_TYPE_NONE for the map type. Callers of
 * createMapView, createOverlayView, toCoordinate, getSearchRegion, getAnnotationBounds and
 * createAnnotation therefore receive null. Drawing, zooming, marker and annotation calls have no
 * effect, and onCreate only logs after the superclass setup.
 */
public class AmazonMapFragment extends MraMapFragment {
    /**
     * The tag is used only by the log line in onCreate.
     */
    private static final String TAG = "a";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The superclass setup runs first, so the log entry comes after the base fragment is
        // initialised.
        super.onCreate(savedInstanceState);
        Logger.log(TAG, "Amazon Map Activity created");
    }

    @Override
    protected Rect getAnnotationBounds(final MapAnnotation annotation) {
        return null;
    }

    @Override
    protected void zoomToBounds(final double startLatitude,
                                final double startLongitude,
                                final double endLatitude,
                                final double endLongitude,
                                final boolean zoomOut) {}

    @Override
    protected void addMarker(final double latitude,
                             final double longitude,
                             final Object id,
                             final Drawable icon,
                             final boolean isBackMarker) {}

    @Override
    protected void addAnnotations(final List<HomeAnnotation> annotations) {}

    @Override
    protected void setZoomEnabled(final boolean enabled) {}

    @Override
    public void setUserLocationVisible(final boolean visible) {}

    @Override
    public void removeAnnotation(final MapAnnotation annotation) {}

    /**
     * The polygon and its stroke and fill settings are ignored, so nothing is drawn.
     */
    @Override
    public void drawPolygon(final CoordinateRegionPolygon polygon,
                            final float strokeWidth,
                            final int strokeColor,
                            final int fillColor) {}

    /**
     * All five arguments, including withinName, are ignored.
     */
    @Override
    public void drawPolygons(final List<CoordinateRegionPolygon> polygons,
                             final float strokeWidth,
                             final int strokeColor,
                             final int fillColor,
                             final String withinName) {}

    @Override
    public void clearOverlays() {}

    @Override
    protected void refreshMap() {}

    @Override
    public void setScrollEnabled(final boolean enabled) {}

    @Override
    protected View createMapView() {
        return null;
    }

    @Override
    protected View createOverlayView() {
        return null;
    }

    @Override
    protected void updateMap() {}

    @Override
    protected void releaseMap() {}

    @Override
    public void animateTo(final int latitude, final int longitude, final boolean moveMarker) {}

    /**
     * Returns null for every point, so no screen position maps to a coordinate here.
     */
    @Override
    protected Coordinate toCoordinate(final Point point) {
        return null;
    }

    @Override
    public void showInfo(final String html) {}

    /**
     * Returns null, so there is no region to search by.
     */
    @Override
    public CoordinateRegion getSearchRegion() {
        return null;
    }

    @Override
    public MapAnnotation createAnnotation(final Object html) {
        return null;
    }

    @Override
    public int getMapType() {
        // MAP_TYPE_NONE is used unqualified, so it comes from MraMapFragment or a type it
        // inherits.
        return MAP_TYPE_NONE;
    }
}
