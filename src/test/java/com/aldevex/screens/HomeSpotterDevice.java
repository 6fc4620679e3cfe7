package com.aldevex.screens;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.SurfaceHolder;
import android.view.View;

import com.aldevex.FilterCriteria;
import com.aldevex.homespotter.HomeSpotterPreview;
import com.aldevex.http.PropertySearchWebService;
import com.aldevex.search.Coordinate;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The phone HomeSpotter runs on, on Robolectric's shadows: a back camera with its viewing angles,
 * an accelerometer and a compass, and a GPS fix. The device is held upright.
 */
final class HomeSpotterDevice
{
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    private final ShadowSensorManager sensors;

    HomeSpotterDevice(Location fix)
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);

        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("horizontal-view-angle", "60");
        parameters.set("vertical-view-angle", "45");
        camera.setParameters(parameters);
        camera.release();

        sensors = shadowOf((SensorManager) app.getSystemService(SensorManager.class));
        sensors.addSensor(accelerometer);
        sensors.addSensor(compass);

        LocationManager locations = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    static Location fix(double latitude, double longitude)
    {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** 300 m south of the first listing of the app's default search, so that listing lies due north. */
    static Location southOfAListing() throws Exception
    {
        Coordinate listing = new PropertySearchWebService().search(FilterCriteria.create()).mHomeAnnotations.get(0)
                .getCoordinate();
        return fix(listing.getLatitude() - 0.0027, listing.getLongitude());
    }

    /** The camera view's surface comes up, as the window shows it. */
    static void showSurface(HomeSpotterPreview preview)
    {
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
        {
            callback.surfaceCreated(preview.getHolder());
        }
    }

    /**
     * Holds the phone upright with the camera facing the compass heading (degrees), with the given
     * field strength (microtesla), long enough for the readings to settle.
     */
    void face(double heading, float fieldStrength) throws InterruptedException
    {
        double radians = Math.toRadians(heading);
        // Device axes: x to the right, y up, z out of the screen (the camera looks along -z).
        float north = fieldStrength * 0.45f;
        float down = fieldStrength * 0.89f;
        float[] field = {(float) (-north * Math.sin(radians)), -down, (float) (-north * Math.cos(radians))};
        for (int i = 0; i < 120; i++)
        {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 9.81f, 0})
                    .setTimestamp(i).build(), accelerometer);
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass, field.clone())
                    .setTimestamp(i).build(), compass);
        }
        // The screen refresher takes the new heading over
        Thread.sleep(200);
        Screens.idle();
    }

    /** The markers the overlay draws now: their label and detail, with the x of their centre. */
    static Map<String, Float> drawnMarkers(View overlay)
    {
        Canvas canvas = new Canvas();
        overlay.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        Map<String, Float> markers = new LinkedHashMap<String, Float>();
        for (int i = 0; i + 1 < drawn.getTextHistoryCount(); i += 2)
        {
            markers.put(drawn.getDrawnTextEvent(i).text + " / " + drawn.getDrawnTextEvent(i + 1).text,
                    drawn.getDrawnTextEvent(i).x);
        }
        return markers;
    }
}
