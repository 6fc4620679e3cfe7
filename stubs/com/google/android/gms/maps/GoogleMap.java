/*
 * Stand-in for Google Play services' GoogleMap (Google Play services is a host program that this
 * machine lacks). It keeps the camera, the padding, the markers and polygons it is given and the
 * listeners; its MapView draws them on a plain canvas with a linear projection (see Projection),
 * pans and zooms with gestures and reports taps on markers and on the map. Camera changes apply at
 * once; like the host, onCameraMoveStarted comes at once and onCameraIdle is posted to the main
 * thread. The location layer takes the device's location from LocationManager.
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Every camera change passes through startMove, which calls the move-started listener only when
 * the reason differs from the current one, and through scheduleIdle, which posts one idle callback
 * that clears that reason. Gesture pans and zooms wait for gestureEnded to schedule the idle
 * callback. Removed markers and polygons are dropped from the lists only when drawing, tapping or
 * trimming memory.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    private static final int LAND_COLOR = Color.rgb(242, 239, 233);
    private static final int LOCATION_COLOR = Color.rgb(66, 133, 244);
    private static final long LOCATION_INTERVAL_MS = 1000L;

    public interface OnMarkerClickListener {
        /**
         * True when handled; otherwise the map centers on the marker.
         */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    /**
     * Deprecated in the host too.
     */
    @Deprecated
    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polygon> polygons = new ArrayList<Polygon>();
    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            view.invalidate();
        }
    };
    private final Runnable idle = new Runnable() {
        @Override
        public void run() {
            idlePending = false;
            movingReason = 0;
            if (cameraIdleListener != null) {
                cameraIdleListener.onCameraIdle();
            }
        }
    };
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            setMyLocation(location);
        }
    };

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    int paddingLeft;
    int paddingTop;
    int paddingRight;
    int paddingBottom;
    private boolean myLocationEnabled;
    private boolean locationUpdating;
    private Location myLocation;
    private int movingReason;
    private boolean idlePending;
    private int nextId;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMyLocationChangeListener myLocationChangeListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    // ---- objects

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        Marker marker = new Marker("m" + nextId++, options, redraw);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon("pg" + nextId++, options, redraw);
        polygons.add(polygon);
        view.invalidate();
        return polygon;
    }

    // ---- camera

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        changeCamera(update.change.apply(this), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    /**
     * The stand-in does not animate: the camera changes at once.
     */
    public void animateCamera(CameraUpdate update) {
        changeCamera(update.change.apply(this), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    public Projection getProjection() {
        return new Projection(camera.target, camera.zoom, density(), viewWidth(), viewHeight(), paddingLeft, paddingTop,
                paddingRight, paddingBottom);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        view.invalidate();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public int getMapType() {
        // This stub has no setMapType and always returns normal; the real map returns the type
        // last set, which is normal by default.
        return MAP_TYPE_NORMAL;
    }

    // ---- location layer

    /**
     * Like the host, this needs a location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        Context context = view.getContext();
        if (enabled && !hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                && !hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
        updateLocationUpdates(enabled);
        view.invalidate();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    // ---- listeners

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    @Deprecated
    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    // ---- for the stand-in's MapView, CameraUpdateFactory and Projection

    int viewWidth() {
        return view.getWidth();
    }

    int viewHeight() {
        return view.getHeight();
    }

    float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    /**
     * The camera that shows the bounds in a width x height box, less the padding on each side.
     */
    CameraPosition fit(LatLngBounds bounds, int width, int height, int padding) {
        double longitudeSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (longitudeSpan < 0) {
            longitudeSpan += 360;
        }
        double latitudeSpan = bounds.northeast.latitude - bounds.southwest.latitude;
        // Latitude is treated linearly here, with the same degrees per pixel as longitude; the
        // real map uses a Web Mercator projection, so latitudes spread apart toward the poles.
        double degreesPerPixel = Math.max(longitudeSpan / Math.max(1, width - 2 * padding),
                latitudeSpan / Math.max(1, height - 2 * padding));
        float zoom = degreesPerPixel > 0
                ? (float) (Math.log(360.0 / (256.0 * density() * degreesPerPixel)) / Math.log(2))
                : MAX_ZOOM;
        return new CameraPosition(bounds.getCenter(), zoom, 0f, 0f);
    }

    void restoreCamera(double latitude, double longitude, float zoom) {
        camera = new CameraPosition(new LatLng(latitude, longitude), clampZoom(zoom), 0f, 0f);
    }

    void gesturePan(float distanceX, float distanceY) {
        double degreesPerPixel = Projection.degreesPerPixel(camera.zoom, density());
        LatLng target = new LatLng(camera.target.latitude - distanceY * degreesPerPixel,
                camera.target.longitude + distanceX * degreesPerPixel);
        startMove(OnCameraMoveStartedListener.REASON_GESTURE);
        camera = new CameraPosition(target, camera.zoom, 0f, 0f);
        view.invalidate();
    }

    /**
     * Zooms by the scale factor, keeping the map point under the focus where it is.
     */
    void gestureZoom(float scaleFactor, float focusX, float focusY) {
        startMove(OnCameraMoveStartedListener.REASON_GESTURE);
        LatLng focus = getProjection().fromScreenLocation(new Point((int) focusX, (int) focusY));
        float zoom = clampZoom(camera.zoom + (float) (Math.log(scaleFactor) / Math.log(2)));
        double degreesPerPixel = Projection.degreesPerPixel(zoom, density());
        double offsetX = focusX - (paddingLeft + viewWidth() - paddingRight) / 2.0;
        double offsetY = focusY - (paddingTop + viewHeight() - paddingBottom) / 2.0;
        LatLng target = new LatLng(focus.latitude + offsetY * degreesPerPixel, focus.longitude - offsetX * degreesPerPixel);
        camera = new CameraPosition(target, zoom, 0f, 0f);
        view.invalidate();
    }

    void gestureEnded() {
        if (movingReason == OnCameraMoveStartedListener.REASON_GESTURE) {
            scheduleIdle();
        }
    }

    /**
     * A tap: the topmost marker under it, else the map.
     */
    void tap(float x, float y) {
        Projection projection = getProjection();
        Marker hit = null;
        for (Marker marker : drawOrder()) {
            Point point = projection.toScreenLocation(marker.getPosition());
            if (marker.getScreenBounds(point, density()).contains((int) x, (int) y)) {
                hit = marker;
            }
        }
        if (hit != null) {
            if (markerClickListener == null || !markerClickListener.onMarkerClick(hit)) {
                // With no listener that handles the tap, the stub only recenters on the marker;
                // the real map also opens the marker's info window.
                changeCamera(new CameraPosition(hit.getPosition(), camera.zoom, 0f, 0f),
                        OnCameraMoveStartedListener.REASON_API_ANIMATION);
            }
        } else if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreenLocation(new Point((int) x, (int) y)));
        }
    }

    void draw(Canvas canvas) {
        canvas.drawColor(LAND_COLOR);
        Projection projection = getProjection();
        for (Polygon polygon : new ArrayList<Polygon>(polygons)) {
            if (polygon.isRemoved()) {
                polygons.remove(polygon);
            } else {
                polygon.draw(canvas, projection);
            }
        }
        for (Marker marker : drawOrder()) {
            marker.draw(canvas, projection.toScreenLocation(marker.getPosition()), density());
        }
        if (myLocationEnabled && myLocation != null) {
            Point point = projection.toScreenLocation(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(point.x, point.y, 9 * density(), paint);
            paint.setColor(LOCATION_COLOR);
            canvas.drawCircle(point.x, point.y, 7 * density(), paint);
        }
    }

    void setLocationPaused(boolean paused) {
        updateLocationUpdates(myLocationEnabled && !paused);
    }

    void trimMemory() {
        drawOrder();
        for (Polygon polygon : new ArrayList<Polygon>(polygons)) {
            if (polygon.isRemoved()) {
                polygons.remove(polygon);
            }
        }
    }

    void destroy() {
        updateLocationUpdates(false);
        handler.removeCallbacks(idle);
    }

    // ---- inside

    /**
     * Markers bottom first: by z-index, then in the order they were added.
     */
    private List<Marker> drawOrder() {
        List<Marker> order = new ArrayList<Marker>();
        for (Marker marker : new ArrayList<Marker>(markers)) {
            if (marker.isRemoved()) {
                markers.remove(marker);
            } else {
                order.add(marker);
            }
        }
        order.sort(new Comparator<Marker>() {
            @Override
            public int compare(Marker a, Marker b) {
                return Float.compare(a.getZIndex(), b.getZIndex());
            }
        });
        return order;
    }

    private void changeCamera(CameraPosition next, int reason) {
        // Tilt and bearing are reset to zero on every change here; the real map keeps the current
        // tilt and bearing for updates that do not set them, such as newLatLng.
        camera = new CameraPosition(next.target, clampZoom(next.zoom), 0f, 0f);
        startMove(reason);
        view.invalidate();
        scheduleIdle();
    }

    private void startMove(int reason) {
        if (movingReason != reason) {
            movingReason = reason;
            if (cameraMoveStartedListener != null) {
                cameraMoveStartedListener.onCameraMoveStarted(reason);
            }
        }
    }

    private void scheduleIdle() {
        if (!idlePending) {
            idlePending = true;
            handler.post(idle);
        }
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static boolean hasPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    private void updateLocationUpdates(boolean on) {
        LocationManager locationManager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null || on == locationUpdating) {
            return;
        }
        locationUpdating = on;
        if (!on) {
            locationManager.removeUpdates(locationListener);
            return;
        }
        Location best = null;
        for (String provider : locationManager.getProviders(true)) {
            // The passive provider repeats the others' locations.
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                continue;
            }
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null && (best == null || last.getTime() > best.getTime())) {
                best = last;
            }
            locationManager.requestLocationUpdates(provider, LOCATION_INTERVAL_MS, 0f, locationListener,
                    Looper.getMainLooper());
        }
        if (best != null) {
            setMyLocation(best);
        }
    }

    private void setMyLocation(Location location) {
        myLocation = location;
        view.invalidate();
        if (myLocationChangeListener != null) {
            myLocationChangeListener.onMyLocationChange(location);
        }
    }
}
