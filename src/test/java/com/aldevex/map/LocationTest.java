/*
 * Robolectric tests of how the map screen uses the device's location. The my-location button and
 * the menu's search nearby both centre the map on a simulated GPS fix and search there. A market
 * config without a default region still opens, and a fix outside the market shows the market's
 * zoom region with a message that can be dismissed. Location permissions are granted before each
 * test, every screen is closed after it, and each fix is fed only after the tap and a pause.
 */
package com.aldevex.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.location.LocationManager;
import android.os.Looper;
import android.graphics.Point;
import android.view.View;

import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.config.AppConfig;
import com.aldevex.search.CoordinateRegion;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The user's location on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTest
{
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Before
    public void allowLocation()
    {
        // Both fine and coarse location are granted, so either permission check in the app passes.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void closeScreens() throws Exception
    {
        MapScreen.closeAll();
    }

    private static void moveDevice(double latitude, double longitude)
    {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix is stamped with the current time rather than left at zero.
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The shadow manager hands the fix to the location listeners registered with it.
        shadowOf(manager).simulateLocation(location);
    }

    @Test
    public void myLocationButtonSearchesAroundTheUser() throws Exception
    {
        MapScreen screen = MapScreen.open();
        int all = screen.count();

        screen.click(R.id.mra_map_button_my_location);
        // A 250 ms pause separates the tap from the fix, as a user's timing would.
        MapScreen.pause();
        moveDevice(44.10, -121.275);
        screen.waitForQuiet();

        CoordinateRegion region = screen.map().getRegion();
        assertEquals(44.10, region.getCenterLatitude(), 1e-6);
        assertEquals(-121.275, region.getCenterLongitude(), 1e-6);
        // The map must also zoom to a latitude span of 0.015 degrees, to within 1e-4.
        assertEquals(0.015, region.getLatitudeDelta(), 1e-4);
        int expected = MapScreen.serverCount(region, "status=A");
        // The search around the user must find some listings but fewer than the opening region
        // did.
        assertTrue(expected > 0 && expected < all);
        assertEquals(expected, screen.count());
        assertEquals(expected, screen.map().getMarkerCount());
    }

    @Test
    public void searchNearbyFromTheMenu() throws Exception
    {
        MapScreen screen = MapScreen.open();

        screen.openMenu();
        // The nearby item is found by its string resource text inside the menu's view, so the test
        // follows whatever label the resource holds.
        MapScreen.withText(screen.activity.findViewById(R.id.contact_info_view),
                screen.activity.getString(R.string.menu_search_nearby)).performClick();
        MapScreen.pause();
        moveDevice(44.10, -121.275);
        screen.waitForQuiet();

        CoordinateRegion region = screen.map().getRegion();
        assertEquals(44.10, region.getCenterLatitude(), 1e-6);
        assertEquals(MapScreen.serverCount(region, "status=A"), screen.count());
    }

    /** A market whose config has no default region opens on its zoom region, with no outside-region message. */
    @Test
    public void marketWithoutDefaultRegionOpens() throws Exception
    {
        // Reflection reaches the config's private values bundle; removing the key means this
        // screen opens with no default region.
        Field values = AppConfig.class.getDeclaredField("values");
        values.setAccessible(true);
        ((Bundle) values.get(AppConfig.getInstance())).remove("mraMarketDefaultRegion");
        MapScreen screen = MapScreen.open();
        // Opening on the zoom region must leave the outside-region banner hidden.
        assertEquals(View.GONE, screen.activity.findViewById(R.id.outside_region_message).getVisibility());
    }

    @Test
    public void outsideTheMarketShowsTheMarketAndSaysSo() throws Exception
    {
        MapScreen screen = MapScreen.open();
        screen.dragMap(new Point(100, 100), new Point(130, 130), new Point(160, 160));
        View banner = screen.activity.findViewById(R.id.outside_region_message);
        // The pan alone must not show the banner, so the check after the fix tests the location.
        assertEquals(View.GONE, banner.getVisibility());

        screen.click(R.id.mra_map_button_my_location);
        MapScreen.pause();
        // This fix lies outside the market's zoom region.
        moveDevice(45.52, -122.68);
        screen.waitForQuiet();

        CoordinateRegion market = AppConfig.getInstance().getCenterSpan("mraMarketZoomRegion");
        CoordinateRegion region = screen.map().getRegion();
        // The map is centred on the market's zoom region instead of on the device's fix.
        assertEquals(market.getCenterLatitude(), region.getCenterLatitude(), 1e-6);
        assertEquals(market.getCenterLongitude(), region.getCenterLongitude(), 1e-6);
        assertEquals(View.VISIBLE, banner.getVisibility());

        screen.click(R.id.btn_close_outside_region_message);
        // Runs the main looper through one second of scheduled time, so the banner's delayed hide
        // can take place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, banner.getVisibility());
    }
}
