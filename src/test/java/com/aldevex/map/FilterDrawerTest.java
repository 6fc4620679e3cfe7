/*
 * Robolectric tests of the map screen's filter drawer. Typing a least number of bedrooms and
 * searching narrows both the list and the markers, and clear in the drawer or reset in the status
 * bar drops every filter. Saved criteria and region come back on a fresh start, and a new search
 * context drops both the listings and the filters. The helpers open the drawer from the toolbar
 * menu and read or write the beds field, found by its "beds" tag. Expected counts are asked of the
 * server for the map's current region, so they follow the map wherever it ends up.
 */
package com.aldevex.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.search.CoordinateRegion;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The filter drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterDrawerTest
{
    @Rule
    public StubServerRule stub = new StubServerRule();

    @After
    public void closeScreens() throws Exception
    {
        MapScreen.closeAll();
    }

    /** Opens the drawer from the toolbar menu and types a least number of bedrooms. */
    private static View setMinBeds(MapScreen screen, String beds)
    {
        // The menu item opens the drawer, and idling lets it lay out before the beds field is
        // looked up.
        shadowOf(screen.activity).clickMenuItem(R.id.filter);
        screen.idle();
        View drawer = screen.activity.findViewById(R.id.right_drawer_container);
        ((EditText) drawer.findViewWithTag("beds").findViewById(R.id.criteria_range_min)).setText(beds);
        return drawer;
    }

    /** Searches from the drawer for four bedrooms or more: 13 listings of the stand-in's region. */
    private static void searchFourBedsOrMore(MapScreen screen)
    {
        setMinBeds(screen, "4");
        screen.click(R.id.btn_criteria_search);
        // The fixed 13 holds only for the region the screen opens on; the tests that rely on it
        // call this helper straight after opening.
        screen.waitFor(() -> screen.count() == 13);
    }

    private static String minBedsText(MapScreen screen)
    {
        View drawer = screen.activity.findViewById(R.id.right_drawer_container);
        // Reads the same field that setMinBeds writes, so tests can check whether it was emptied
        // or restored.
        return ((EditText) drawer.findViewWithTag("beds").findViewById(R.id.criteria_range_min)).getText().toString();
    }

    @Test
    public void drawerCriteriaSearchAgain() throws Exception
    {
        MapScreen screen = MapScreen.open();
        int all = screen.count();

        setMinBeds(screen, "4");
        screen.click(R.id.btn_criteria_search);
        // Waits for any change in the count, then checks it against the server's answer below.
        screen.waitFor(() -> screen.count() != all);

        int expected = MapScreen.serverCount(screen.map().getRegion(), "status=A", "min_beds=4");
        // The filter must cut some listings but not all, or the comparison would mean nothing.
        assertTrue(expected > 0 && expected < all);
        assertEquals(expected, screen.count());
        assertEquals(expected, screen.map().getMarkerCount());
        // A search from the drawer must also close the drawer at the end edge.
        assertFalse(((DrawerLayout) screen.activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.END));
    }

    /** Clear in the drawer drops every filter, the status too, and searches again. */
    @Test
    public void clearInTheDrawerDropsEveryFilter() throws Exception
    {
        MapScreen screen = MapScreen.open();
        searchFourBedsOrMore(screen);

        // The field is filled again so that clear has a value to empty.
        setMinBeds(screen, "4");
        screen.click(R.id.btn_criteria_clear);
        // The server is asked with no parameters at all, not even status=A, so clear must drop the
        // status filter too.
        int expected = MapScreen.serverCount(screen.map().getRegion());
        screen.waitFor(() -> screen.count() == expected);

        assertEquals(expected, screen.count());
        // The stand-in's two units of one building share a marker.
        assertEquals(expected - 1, screen.map().getMarkerCount());
        assertEquals("", minBedsText(screen));
    }

    /** Reset in the status bar does the same from the map. */
    @Test
    public void resetInTheStatusBarDropsEveryFilter() throws Exception
    {
        MapScreen screen = MapScreen.open();
        searchFourBedsOrMore(screen);
        // The drawer is closed first, and the reset is then tapped on the map's status bar.
        screen.click(R.id.btn_criteria_close);

        screen.click(R.id.right_text);
        int expected = MapScreen.serverCount(screen.map().getRegion());
        screen.waitFor(() -> screen.count() == expected);

        assertEquals(expected, screen.count());
        assertEquals("", minBedsText(screen));
    }

    @Test
    public void criteriaAndRegionRestoredOnNextStart() throws Exception
    {
        MapScreen screen = MapScreen.open();
        searchFourBedsOrMore(screen);
        screen.click(R.id.btn_criteria_close);
        // A three-point drag pans the map, so the saved region differs from the one the screen
        // opened on.
        screen.dragMap(new Point(100, 100), new Point(120, 130), new Point(140, 160));
        // settle idles for about half a second, so the region and count read next reflect the
        // finished pan.
        screen.settle();
        CoordinateRegion region = screen.map().getRegion();
        int count = screen.count();
        // The screen is paused, stopped and destroyed before anything is read back from what the
        // app saved.
        screen.controller.pause().stop().destroy();

        // The next process starts with what the app saved, and nothing in memory.
        BaseApplication app = BaseApplication.getInstance();
        // Clearing the in-memory region and running onCreate again act as a new process, so only
        // saved state can bring the region back.
        app.setMapRegion(null);
        app.onCreate();

        MapScreen next = MapScreen.open();
        next.waitFor(() -> next.count() == count);
        assertEquals("4", minBedsText(next));
        assertEquals(count, next.count());
        CoordinateRegion restored = next.map().getRegion();
        // The centre and the longitude span are compared to within 1e-6 degrees.
        assertEquals(region.getCenterLatitude(), restored.getCenterLatitude(), 1e-6);
        assertEquals(region.getCenterLongitude(), restored.getCenterLongitude(), 1e-6);
        assertEquals(region.getLongitudeDelta(), restored.getLongitudeDelta(), 1e-6);
    }

    /**
     * A changed search context (as when the app takes an agent's) clears the map of the old
     * context's listings; the next search has none of the old filters.
     */
    @Test
    public void changedSearchContextClearsTheMapAndTheFilters() throws Exception
    {
        MapScreen screen = MapScreen.open();
        searchFourBedsOrMore(screen);
        screen.click(R.id.btn_criteria_close);

        // After the switch to the search0 configuration the markers must disappear; count() then
        // returns -1 because the status bar shows no property count.
        BaseApplication.getInstance().processSearchConfiguration("search0", true);
        screen.waitFor(() -> screen.map().getMarkerCount() == 0);
        assertEquals(-1, screen.count());

        screen.dragMap(new Point(100, 100), new Point(120, 130), new Point(140, 160));
        // Panning starts a fresh search, and a count above 13 shows the four-bed filter is gone.
        screen.waitFor(() -> screen.count() > 13);
        // Lets every background search finish, so the count compared below is final.
        screen.waitForQuiet();
        assertEquals("", minBedsText(screen));
        assertEquals(MapScreen.serverCount(screen.map().getRegion(), "status=A"), screen.count());
    }
}
