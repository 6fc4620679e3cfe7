package com.aldevex.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.view.View;

import com.aldevex.R;
import com.aldevex.StubServerRule;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J6: the search of the map's region.
 */
@RunWith(RobolectricTestRunner.class)
public class MapSearchTest
{
    @Rule
    public StubServerRule stub = new StubServerRule();

    @After
    public void closeScreens() throws Exception
    {
        MapScreen.closeAll();
    }

    @Test
    public void regionSearchShowsListingsAsMarkersInListAndCount() throws Exception
    {
        MapScreen screen = MapScreen.open();

        int expected = MapScreen.serverCount(screen.map().getRegion(), "status=A");
        assertTrue(expected > 0);
        assertEquals(expected, screen.count());
        assertEquals(expected, screen.map().getMarkerCount());

        screen.click(R.id.btn_footer_list);
        assertTrue(screen.list().isVisible());
        // The sort header, then one row a listing.
        assertEquals(expected + 1, screen.listView().getAdapter().getItemCount());
    }

    @Test
    public void withoutStatusFilterAWideRegionIsTooManyResults() throws Exception
    {
        MapScreen screen = MapScreen.open();

        // The filter drawer: no status chosen, then search.
        shadowOf(screen.activity).clickMenuItem(R.id.filter);
        screen.idle();
        View drawer = screen.activity.findViewById(R.id.right_drawer_container);
        MapScreen.withText(drawer.findViewWithTag("propertyStatus"), "Active").performClick();
        screen.click(R.id.btn_criteria_search);
        screen.settle();
        assertTrue(screen.count() > 0);

        // Zoom out, pinch after pinch, past two degrees of longitude.
        for (int i = 0; i < 8 && screen.map().getRegion().getLongitudeDelta() < 2.0; i++) {
            screen.pinchMap(new Point(160, 0), new Point(160, 440), new Point(160, 130), new Point(160, 310));
            screen.settle();
        }

        assertTrue(screen.map().getRegion().getLongitudeDelta() >= 2.0);
        assertEquals(0, screen.map().getMarkerCount());
        assertEquals(screen.activity.getString(R.string.too_many_results), screen.messageText());
    }
}
