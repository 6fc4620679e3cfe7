/*
 * Drives the filter drawer's search bar on the map screen and checks its results against counts
 * asked of the server directly. One test picks a typed suggestion and then expects the same pick
 * back as a recent suggestion in the emptied bar. The other submits a typed place from the
 * keyboard and expects the map to move there and show fewer results than before. Both close every
 * screen afterwards, so each test starts from a fresh map screen.
 */
package com.aldevex.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.aldevex.StubServerRule;
import com.aldevex.apis.MraSearchItem;
import com.aldevex.search.CoordinateRegion;
import com.aldevex.search.CoordinateRegionMinMax;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The search bar of the filter drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchBarTest
{
    /**
     * The rule runs the server that answers the screen's searches and serves the counts the tests
     * compare against.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    @After
    public void closeScreens() throws Exception
    {
        MapScreen.closeAll();
    }

    /**
     * Suggestion rows are MraSearchItem objects, so the cast fails loudly if the list ever holds
     * another type.
     */
    private static MraSearchItem suggestion(MapScreen screen, int position)
    {
        return (MraSearchItem) screen.suggestions().getItemAtPosition(position);
    }

    @Test
    public void suggestionPickedIsSearchedAndKeptAsRecent() throws Exception
    {
        MapScreen screen = MapScreen.open();
        EditText text = screen.openSearchBar();
        text.setText("Cedar");
        screen.waitFor(() -> screen.suggestions().getVisibility() == View.VISIBLE && screen.suggestions().getCount() > 0);
        assertEquals("Cedar Heights", suggestion(screen, 0).getPlainText());

        // MapScreen.pause comes before each action whose results are later awaited with
        // waitForQuiet.
        MapScreen.pause();
        shadowOf(screen.suggestions()).performItemClick(0);
        screen.waitForQuiet();

        // Asks the server over the whole globe with the same status and area filters, so the count
        // depends only on the picked area; the space in the name is URL-encoded as %20.
        int expected = MapScreen.serverCount(new CoordinateRegionMinMax(-90, -180, 90, 180), "status=A",
                "geo_bounds=Cedar%20Heights");
        // Without this check, an empty result on both sides would pass the equality checks below.
        assertTrue(expected > 0);
        assertEquals(expected, screen.count());
        assertEquals(expected, screen.map().getMarkerCount());

        // The empty search bar offers the pick again.
        text.requestFocus();
        text.setText("");
        screen.idle();
        assertEquals(View.VISIBLE, screen.suggestions().getVisibility());
        // Exactly one row means only the recent pick is offered, and no leftover suggestions for
        // the typed text.
        assertEquals(1, screen.suggestions().getCount());
        assertEquals("Cedar Heights", suggestion(screen, 0).getPlainText());
    }

    @Test
    public void typedPlaceIsGeocodedAndSearched() throws Exception
    {
        MapScreen screen = MapScreen.open();
        // Saved before the search so the count check at the end can show that the search narrowed
        // the area.
        CoordinateRegion before = screen.map().getRegion();
        EditText text = screen.openSearchBar();
        text.setText("Dunmore");
        MapScreen.pause();
        // Submits the text as the keyboard's search key would, with no suggestion picked.
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        screen.waitForQuiet();

        // The stand-in's geocoder puts the place at the middle of its listings.
        CoordinateRegion region = screen.map().getRegion();
        assertEquals(44.071351, region.getCenterLatitude(), 1e-6);
        assertEquals(-121.380697, region.getCenterLongitude(), 1e-6);
        assertEquals(0.025, region.getLatitudeDelta(), 1e-4);
        int expected = MapScreen.serverCount(region, "status=A");
        // Strictly below the count for the earlier region, so the search really narrowed to the
        // place instead of keeping the old area.
        assertTrue(expected > 0 && expected < MapScreen.serverCount(before, "status=A"));
        assertEquals(expected, screen.count());
    }
}
