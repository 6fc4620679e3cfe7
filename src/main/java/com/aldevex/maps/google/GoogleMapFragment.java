/*
 * Runs a Google MapView inside the MraMapFragment base: the fragment forwards its lifecycle calls
 * and saved state to the view, and the GoogleMap arrives later through getMapAsync. Until
 * onMapReady stores the map, and again after releaseMap clears it, most methods return early or
 * report nothing. Map events become the base class's callbacks: marker taps pass the marker's tag,
 * and camera idle passes whether a gesture started the move. Markers are kept by id object so
 * addMarker can replace one, removeAnnotation can drop one and getAnnotationBounds can place one
 * on screen; polygons sit in a list for clearOverlays.
 */
package com.aldevex.maps.google;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import com.aldevex.fragments.MraMapFragment;
import com.aldevex.maps.MapAnnotation;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegion;
import com.aldevex.search.CoordinateRegionMinMax;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.util.Logger;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The map screen's map drawn by Google Maps (a MapView), for devices with Google Play services.
 */
public class GoogleMapFragment extends MraMapFragment implements OnMapReadyCallback
{
    private static final String TAG = "GoogleMapFragment";
    /**
     * Key under which the MapView's own state is nested inside the fragment's saved state.
     */
    private static final String STATE_MAP_VIEW = "mapViewState";
    // Pixels (in dp) kept around the bounds when zooming out to show them.
    private static final int BOUNDS_MARGIN_DP = 48;
    /**
     * Drawing order of markers: back markers lowest, the selected marker highest.
     */
    private static final float BACK_Z_INDEX = 0f;
    private static final float MARKER_Z_INDEX = 1f;
    private static final float SELECTED_Z_INDEX = 2f;

    private MapView googleMapView;
    private GoogleMap googleMap;
    private Bundle mapViewState;
    /**
     * Keyed by the annotation's data object, so that object's equals and hashCode decide which
     * marker is replaced or removed.
     */
    private final Map<Object, Marker> mapMarkers = new HashMap<Object, Marker>();
    private final List<Polygon> mapPolygons = new ArrayList<Polygon>();
    private Marker locationPin;
    /**
     * Set when a camera move starts and consumed when the camera goes idle.
     */
    private boolean userMoving;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Kept until createMapView hands it to MapView.onCreate; null on first creation.
        mapViewState = savedInstanceState != null ? savedInstanceState.getBundle(STATE_MAP_VIEW) : null;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The view is null before createMapView and after releaseMap, and the call is skipped
        // then.
        if (googleMapView != null) {
            googleMapView.onStart();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (googleMapView != null) {
            googleMapView.onResume();
        }
    }

    @Override
    public void onPause()
    {
        // Pause and stop reach the view before the fragment's own handling, mirroring start and
        // resume, which reach it after.
        if (googleMapView != null) {
            googleMapView.onPause();
        }

        super.onPause();
    }

    @Override
    public void onStop()
    {
        if (googleMapView != null) {
            googleMapView.onStop();
        }

        super.onStop();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();

        if (googleMapView != null) {
            googleMapView.onLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (googleMapView != null) {
            // A separate bundle keeps the view's keys apart from the fragment's; onCreate reads it
            // back.
            Bundle state = new Bundle();
            googleMapView.onSaveInstanceState(state);
            outState.putBundle(STATE_MAP_VIEW, state);
        }
    }

    // ------------------------------- MAP -------------------------------

    @Override
    protected View createMapView()
    {
        googleMapView = new MapView(getActivity());
        // MapView needs onCreate before any other call, including getMapAsync.
        googleMapView.onCreate(mapViewState);
        googleMapView.getMapAsync(this);
        return googleMapView;
    }

    @Override
    protected View createOverlayView()
    {
        return new FrameLayout(getActivity());
    }

    @Override
    public void onMapReady(GoogleMap map)
    {
        // A map that arrives after releaseMap has destroyed the view is ignored.
        if (googleMapView == null) {
            return;
        }

        googleMap = map;

        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // The tag is the id set in addMarker; the location pin has no tag, so a tap on it
                // passes null.
                onMarkerTapped(marker.getTag());
                // Returning true consumes the tap, so Google Maps skips its default of centering
                // the camera and opening an info window.
                return true;
            }
        });
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                onMapClicked();
            }
        });
        map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                // Only a gesture counts as the user's move; moves started by animateCamera or
                // moveCamera set it false.
                userMoving = reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE;
            }
        });
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // Read and reset, so a drag followed by moveToRegion reports true at the drag's
                // idle and false at the jump's.
                boolean userInitiated = userMoving;
                userMoving = false;
                onCameraChanged(userInitiated);
            }
        });
        map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                // Fires only while the location layer is enabled through setUserLocationVisible.
                onUserLocationChanged(location.getLatitude(), location.getLongitude());
            }
        });

        // Runs only after googleMap and every listener are set.
        onMapViewReady();
    }

    @Override
    protected void updateMap()
    {
        if (googleMap == null) {
            return;
        }

        // Only side padding, which shifts the controls and the camera's center inward.
        googleMap.setPadding(mapPaddingLeft, 0, mapPaddingRight, 0);
        googleMap.getUiSettings().setMapToolbarEnabled(toolbarEnabled);
        // The fragment's own my-location button starts tracking and tells the activity.
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
    }

    @Override
    protected void releaseMap()
    {
        // The lists are cleared without removing their objects from the map, since the view is
        // destroyed just after.
        mapMarkers.clear();
        mapPolygons.clear();
        locationPin = null;
        googleMap = null;

        if (googleMapView != null) {
            googleMapView.onDestroy();
            googleMapView = null;
        }
    }

    @Override
    public int getMapType()
    {
        return googleMap != null ? googleMap.getMapType() : MAP_TYPE_NONE;
    }

    @Override
    protected void setZoomEnabled(boolean enabled)
    {
        if (googleMap != null) {
            googleMap.getUiSettings().setZoomGesturesEnabled(enabled);
        }
    }

    @Override
    public void setScrollEnabled(boolean enabled)
    {
        if (googleMap != null) {
            googleMap.getUiSettings().setScrollGesturesEnabled(enabled);
        }
    }

    @Override
    public void setUserLocationVisible(boolean visible)
    {
        if (googleMap == null) {
            return;
        }

        try {
            // Throws SecurityException without location permission; the map then goes on without
            // the layer.
            googleMap.setMyLocationEnabled(visible);
        } catch (SecurityException e) {
            Logger.warn(TAG, "No location permission for the map's location layer", e);
        }
    }

    // ------------------------------- CAMERA -------------------------------

    @Override
    public CoordinateRegion getSearchRegion()
    {
        // A width of zero means the view isn't laid out yet, so there is no visible region to
        // report.
        if (googleMap == null || googleMapView == null || googleMapView.getWidth() == 0) {
            return null;
        }

        VisibleRegion visible = googleMap.getProjection().getVisibleRegion();
        LatLngBounds bounds = visible.latLngBounds;
        // Southwest corner first, then northeast.
        return new CoordinateRegionMinMax(bounds.southwest.latitude, bounds.southwest.longitude,
                bounds.northeast.latitude, bounds.northeast.longitude);
    }

    @Override
    protected Coordinate toCoordinate(Point point)
    {
        if (googleMap == null) {
            return null;
        }

        // The point is in the map view's pixels.
        LatLng latLng = googleMap.getProjection().fromScreenLocation(point);
        return new Coordinate(latLng.latitude, latLng.longitude);
    }

    @Override
    protected void zoomToBounds(double startLatitude, double startLongitude, double endLatitude, double endLongitude,
                                boolean zoomOut)
    {
        if (googleMap != null) {
            googleMap.animateCamera(boundsUpdate(startLatitude, startLongitude, endLatitude, endLongitude, zoomOut));
        }
    }

    /**
     * Jumps to the region, where the other moves animate.
     */
    @Override
    public void moveToRegion(double latitude, double longitude, double latitudeDelta, double longitudeDelta)
    {
        if (googleMap != null) {
            // Center and span become corners: center 40, -75 with deltas 0.2 and 0.4 gives 39.9,
            // -75.2 to 40.1, -74.8, with no margin.
            googleMap.moveCamera(boundsUpdate(latitude - latitudeDelta / 2, longitude - longitudeDelta / 2,
                    latitude + latitudeDelta / 2, longitude + longitudeDelta / 2, false));
        }
    }

    /**
     * Before the map view is laid out, the bounds are fitted to the screen's size.
     */
    private CameraUpdate boundsUpdate(double startLatitude, double startLongitude, double endLatitude,
                                      double endLongitude, boolean zoomOut)
    {
        // Min and max let the corners come in either order, as LatLngBounds needs its southwest
        // latitude not above its northeast one.
        LatLngBounds bounds = new LatLngBounds(
                new LatLng(Math.min(startLatitude, endLatitude), Math.min(startLongitude, endLongitude)),
                new LatLng(Math.max(startLatitude, endLatitude), Math.max(startLongitude, endLongitude)));
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // At density 2 the margin is 96 pixels; the cast truncates.
        int margin = zoomOut ? (int) (BOUNDS_MARGIN_DP * metrics.density) : 0;

        // newLatLngBounds without a size throws when used before the map has been laid out, so the
        // screen's full size is used until then.
        if (googleMapView.getWidth() > 0 && googleMapView.getHeight() > 0) {
            return CameraUpdateFactory.newLatLngBounds(bounds, margin);
        }

        return CameraUpdateFactory.newLatLngBounds(bounds, metrics.widthPixels, metrics.heightPixels, margin);
    }

    @Override
    public void animateTo(int latitude, int longitude, boolean moveMarker)
    {
        if (googleMap == null) {
            return;
        }

        // Inputs are microdegrees: 37500000 becomes 37.5.
        LatLng target = new LatLng(latitude / 1E6, longitude / 1E6);
        googleMap.animateCamera(CameraUpdateFactory.newLatLng(target));

        // The map's location layer shows the user where it can; elsewhere the pin does.
        if (moveMarker && !googleMap.isMyLocationEnabled()) {
            // The pin is added once and moved on later calls.
            if (locationPin == null) {
                locationPin = googleMap.addMarker(new MarkerOptions().position(target)
                        .icon(BitmapDescriptorFactory.defaultMarker()));
            } else {
                locationPin.setPosition(target);
            }
        }
    }

    // ------------------------------- MARKERS -------------------------------

    @Override
    protected void addMarker(double latitude, double longitude, Object id, Drawable icon, boolean isBackMarker)
    {
        if (googleMap == null) {
            return;
        }

        // Any marker for the same id is replaced, so a second call restyles the marker instead of
        // duplicating it.
        Marker old = mapMarkers.remove(id);
        if (old != null) {
            old.remove();
        }

        // id must not be null; selectedMarker comes from the base class.
        boolean selected = selectedMarker != null && id.equals(selectedMarker.getData());
        // Selection wins over the back flag: a selected back marker gets 2.
        float zIndex = selected ? SELECTED_Z_INDEX : isBackMarker ? BACK_Z_INDEX : MARKER_Z_INDEX;
        Marker marker = googleMap.addMarker(new MarkerOptions()
                .position(new LatLng(latitude, longitude))
                .icon(BitmapDescriptorFactory.fromBitmap(toBitmap(icon)))
                .zIndex(zIndex));
        marker.setTag(id);
        mapMarkers.put(id, marker);
    }

    private Bitmap toBitmap(Drawable icon)
    {
        if (icon instanceof BitmapDrawable) {
            // A BitmapDrawable's bitmap is used as it is, ignoring its bounds.
            return ((BitmapDrawable) icon).getBitmap();
        }

        // Other drawables are drawn at their intrinsic size, at least 1 by 1 since a size of -1
        // means none. This resets the drawable's bounds.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, icon.getIntrinsicWidth()), Math.max(1, icon.getIntrinsicHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        icon.draw(canvas);
        return bitmap;
    }

    @Override
    public void removeAnnotation(MapAnnotation annotation)
    {
        // Looked up by data, the same key addMarker stored the marker under.
        Marker marker = mapMarkers.remove(annotation.getData());

        if (marker != null) {
            marker.remove();
        }
    }

    @Override
    protected Rect getAnnotationBounds(MapAnnotation annotation)
    {
        Marker marker = mapMarkers.get(annotation.getData());

        if (googleMap == null || marker == null) {
            return null;
        }

        Point point = googleMap.getProjection().toScreenLocation(marker.getPosition());
        int left = point.x - annotation.getIconWidth() / 2;
        // The icon's bottom center sits on the position: a point at (200, 300) with a 40 by 30
        // icon gives left 180, top 270, right 220, bottom 300. Sizes come from setIconSize, so the
        // rect is empty before that is called.
        return new Rect(left, point.y - annotation.getIconHeight(), left + annotation.getIconWidth(), point.y);
    }

    // ------------------------------- POLYGONS -------------------------------

    @Override
    public void drawPolygon(CoordinateRegionPolygon polygon, float strokeWidth, int strokeColor, int fillColor)
    {
        // Fewer than three points enclose no area, so nothing is drawn.
        if (googleMap == null || polygon.size() < 3) {
            return;
        }

        PolygonOptions options = new PolygonOptions()
                .addAll(polygon.getLatLngList())
                .strokeWidth(strokeWidth)
                .strokeColor(strokeColor)
                .fillColor(fillColor);

        // Each pocket is cut out of the fill as a hole.
        for (List<Coordinate> pocket : polygon.getAllPocketRegions()) {
            List<LatLng> hole = new ArrayList<LatLng>(pocket.size());

            for (Coordinate coordinate : pocket) {
                hole.add(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()));
            }

            options.addHole(hole);
        }

        // Tracked so clearOverlays can remove it; markers stay.
        mapPolygons.add(googleMap.addPolygon(options));
    }

    @Override
    public void clearOverlays()
    {
        // Removes each polygon from the map, then forgets them all.
        for (Polygon polygon : mapPolygons) {
            polygon.remove();
        }

        mapPolygons.clear();
    }
}
