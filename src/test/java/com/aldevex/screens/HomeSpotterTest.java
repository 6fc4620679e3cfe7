/*
 * Tests HomeSpotter end to end. It is opened from the map's drawer menu on a device whose fix is
 * 300 m south of a listing. After the first steady compass reading, markers are drawn. Turning the
 * phone 10 degrees shifts each marker still in view left by the matching share of the screen
 * width. Turning it to face south removes every marker seen while facing north.
 */
package com.aldevex.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.activities.HomeSpotterActivity;
import com.aldevex.activities.MapActivity;
import com.aldevex.homespotter.HomeSpotterPreview;
import com.aldevex.views.ContactMenuOption;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

/**
 * HomeSpotter, opened from the drawer menu, finds the listings around the phone's location
 * and shows each where it lies by compass bearing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class HomeSpotterTest
{
    @Rule
    public StubServerRule stub = new StubServerRule();

    @After
    public void closeScreens()
    {
        Screens.closeAll();
    }

    @Test
    public void listingsAroundTheFixAreShownByBearing() throws Exception
    {
        // Built before any activity so the permissions, camera angles, sensors and fix exist when
        // HomeSpotter starts.
        HomeSpotterDevice device = new HomeSpotterDevice(HomeSpotterDevice.southOfAListing());

        MapActivity map = Screens.openMap().get();
        Screens.tapMenu(map, ContactMenuOption.HomeSpotter);
        // Tapping the menu only records the started intent, so the test starts the activity itself
        // from that intent.
        Intent opened = Screens.nextStarted();
        assertEquals(HomeSpotterActivity.class.getName(), opened.getComponent().getClassName());
        HomeSpotterActivity activity = Screens.open(Robolectric.buildActivity(HomeSpotterActivity.class, opened)).get();
        HomeSpotterDevice.showSurface((HomeSpotterPreview) activity.findViewById(R.id.preview_view));
        View overlay = activity.findViewById(R.id.overlay_view);

        device.face(0, 45);
        assertTrue("markers found and drawn", Screens.waitFor(() -> !HomeSpotterDevice.drawnMarkers(overlay).isEmpty()));
        // Read once after the wait, so the later headings are compared against one fixed snapshot.
        Map<String, Float> facingNorth = HomeSpotterDevice.drawnMarkers(overlay);

        device.face(10, 45);
        Map<String, Float> turnedRight = HomeSpotterDevice.drawnMarkers(overlay);
        // The camera sees 45 degrees across the upright screen (its image is turned on its side)
        float tenDegrees = 10 * overlay.getWidth() / 45f;
        int followed = 0;
        for (Map.Entry<String, Float> marker : facingNorth.entrySet())
        {
            if (turnedRight.containsKey(marker.getKey()))
            {
                // Turning right moves each marker left by that amount, within 1 px.
                assertEquals(marker.getKey(), marker.getValue() - tenDegrees, turnedRight.get(marker.getKey()), 1f);
                followed++;
            }
        }
        // At least one marker must stay in view, or the loop above checked nothing.
        assertTrue("a marker stays in view", followed > 0);

        // Facing south puts the listings that lay north behind the phone.
        device.face(180, 45);
        for (String marker : facingNorth.keySet())
        {
            assertFalse("behind the phone: " + marker, HomeSpotterDevice.drawnMarkers(overlay).containsKey(marker));
        }
    }
}
