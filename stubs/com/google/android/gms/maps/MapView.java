/*
 * Stand-in for Google Play services' MapView (Google Play services is a host program that this
 * machine lacks). Like the host, it gives its GoogleMap (posted to the main thread) only after
 * onCreate and only when Google Play services is available (the GoogleApiAvailability stand-in's
 * status); otherwise it shows a message and no map. The map is drawn on this view's canvas; a
 * drag pans it, a pinch or a double tap zooms it, a tap hits a marker or the map.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.CameraPosition;

import java.util.ArrayList;
import java.util.List;

/**
 * Only drag, pinch and double tap move the camera in this stub, whereas the library also rotates
 * and tilts the map and zooms out on a two-finger tap. onSaveInstanceState here keeps only the
 * camera target and zoom, so tilt and bearing, which the library's saved state keeps, are lost.
 * Without Google Play services, this stub shows a plain text message, where the library shows a
 * prompt with a button to get Google Play services.
 */
public class MapView extends FrameLayout {
    private static final String STATE_CAMERA = "com.google.android.gms.maps.camera";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> callbacks = new ArrayList<OnMapReadyCallback>();
    private GoogleMap map;
    private boolean created;
    private boolean destroyed;
    private GestureDetector gestures;
    private ScaleGestureDetector scaleGestures;

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) != ConnectionResult.SUCCESS) {
            TextView message = new TextView(getContext());
            message.setGravity(Gravity.CENTER);
            message.setText("This app won't run without Google Play services.");
            addView(message, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            return;
        }
        map = new GoogleMap(this);
        double[] camera = savedInstanceState != null ? savedInstanceState.getDoubleArray(STATE_CAMERA) : null;
        if (camera != null) {
            map.restoreCamera(camera[0], camera[1], (float) camera[2]);
        }
        gestures = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                map.tap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (map.getUiSettings().isZoomGesturesEnabled()) {
                    map.gestureZoom(2f, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (map.getUiSettings().isScrollGesturesEnabled()) {
                    map.gesturePan(distanceX, distanceY);
                }
                return true;
            }
        });
        scaleGestures = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (map.getUiSettings().isZoomGesturesEnabled()) {
                    map.gestureZoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                }
                return true;
            }
        });
        deliverMap();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callbacks.add(callback);
        if (created) {
            deliverMap();
        }
    }

    public void onStart() {
        if (map != null) {
            map.setLocationPaused(false);
        }
    }

    public void onResume() {
        if (map != null) {
            map.setLocationPaused(false);
        }
    }

    public void onPause() {
        if (map != null) {
            map.setLocationPaused(true);
        }
    }

    public void onStop() {
        if (map != null) {
            map.setLocationPaused(true);
        }
    }

    /**
     * Drops the markers and polygons removed since the map was last drawn.
     */
    public void onLowMemory() {
        if (map != null) {
            map.trimMemory();
        }
    }

    public void onDestroy() {
        destroyed = true;
        callbacks.clear();
        if (map != null) {
            map.destroy();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        if (map != null) {
            CameraPosition camera = map.getCameraPosition();
            outState.putDoubleArray(STATE_CAMERA,
                    new double[] {camera.target.latitude, camera.target.longitude, camera.zoom});
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map != null) {
            map.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map == null) {
            return super.onTouchEvent(event);
        }
        scaleGestures.onTouchEvent(event);
        if (!scaleGestures.isInProgress()) {
            gestures.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            map.gestureEnded();
        }
        return true;
    }

    private void deliverMap() {
        if (map == null) {
            return;
        }
        for (final OnMapReadyCallback callback : callbacks) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!destroyed) {
                        callback.onMapReady(map);
                    }
                }
            });
        }
        callbacks.clear();
    }
}
