/*
 * Tests what a tap on a map marker does: the overlay shows the listing's address and price and its
 * button starts the listing's details, the tapped listing stays marked recent after the app starts
 * again, and a marker shared by listings at one position opens a dialog of them. tapAMarker is the
 * shared step. It picks a listing from the results-list adapter whose screen point lies inside a
 * margin of the map, taps there and returns the selected marker's data. Each test opens a
 * MapScreen, and closeScreens closes every screen after each test.
 */
package com.aldevex.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.adapters.PropertyRecyclerAdapter;
import com.aldevex.fragments.AnnotationDialogFragment;
import com.aldevex.maps.MapAnnotation;
import com.aldevex.search.HomeAnnotation;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * A tap on a marker.
 */
@RunWith(RobolectricTestRunner.class)
public class MarkerTapTest
{
    @Rule
    public StubServerRule stub = new StubServerRule();

    @After
    public void closeScreens() throws Exception
    {
        MapScreen.closeAll();
    }

    /** Taps the marker of a listing shown well inside the map; returns the listing whose marker was hit. */
    private static HomeAnnotation tapAMarker(MapScreen screen)
    {
        View mapView = screen.mapView();
        Point point = null;
        for (HomeAnnotation listing : ((PropertyRecyclerAdapter) screen.listView().getAdapter()).getAnnotations()) {
            point = screen.screenPoint(listing.getCoordinate().getLatitude(), listing.getCoordinate().getLongitude());
            // The margins are 40 pixels on the left, right and top but only 10 at the bottom. On a
            // 320×480 map view, points with x in 41–279 and y in 41–469 qualify. If no listing
            // qualifies, point keeps the last listing's position; with an empty list it stays null
            // and the tap below throws.
            if (point.x > 40 && point.x < mapView.getWidth() - 40 && point.y > 40 && point.y < mapView.getHeight() - 10) {
                break;
            }
        }
        // The tap lands 4 pixels above the coordinate's screen point, so (150, 200) is tapped at
        // (150, 196).
        screen.tapMap(new Point(point.x, point.y - 4));
        MapAnnotation selected = screen.map().getSelectedMarker();
        assertNotNull(selected);
        // The marker's data is cast to HomeAnnotation; any other type fails the test with a
        // ClassCastException.
        return (HomeAnnotation) selected.getData();
    }

    @Test
    public void tapShowsTheOverlayAndItsTapOpensTheListing() throws Exception
    {
        MapScreen screen = MapScreen.open();

        HomeAnnotation listing = tapAMarker(screen);
        View map = screen.map().getView();
        assertEquals(listing.getAddress(), ((TextView) map.findViewById(R.id.address)).getText().toString());
        // The expected price uses whole dollars with grouping: 425000 gives "$425,000".
        // DecimalFormat's default half-even rounding turns 1234.5 into "$1,234".
        assertEquals(new DecimalFormat("$#,##0").format(listing.getPrice()),
                ((TextView) map.findViewById(R.id.price)).getText().toString());

        MapScreen.pause();
        ((View) map.findViewById(R.id.overlay_detail_button).getParent()).performClick();
        // Robolectric hands back, and removes, the next intent the activity started, or null if
        // there is none.
        Intent details = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(ListingDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(listing.getUrl(), details.getStringExtra("com.aldevex.URL"));
    }

    /** A listing looked at stays marked on the map, also on the next start. */
    @Test
    public void tappedMarkerIsARecentPinOnTheNextStart() throws Exception
    {
        MapScreen screen = MapScreen.open();
        HomeAnnotation listing = tapAMarker(screen);
        // The activity goes through pause, stop and destroy, and then the application's onCreate
        // runs again. The recent mark checked below must survive both.
        screen.controller.pause().stop().destroy();

        BaseApplication.getInstance().onCreate();
        MapScreen next = MapScreen.open();
        int recent = 0;
        for (HomeAnnotation shown : ((PropertyRecyclerAdapter) next.listView().getAdapter()).getAnnotations()) {
            MapAnnotation marker = next.map().findMarker(shown);
            recent += marker.isRecent() ? 1 : 0;
            // The message is the listing id, so a failure names the listing. Each marker's recent
            // flag must equal whether its listing is the one tapped.
            assertEquals(shown.getListingId(), shown.equals(listing), marker.isRecent());
        }
        // Exactly one marker may be recent. This also fails if the tapped listing is missing from
        // the new results, because the count would then be 0.
        assertEquals(1, recent);
    }

    /** Listings at one position (the stand-in's two units of one building) share a marker that opens a list of them. */
    @Test
    public void clusterMarkerOpensTheDialogOfItsListings() throws Exception
    {
        MapScreen screen = MapScreen.open();
        // The server's search of an area (picked in the search bar) groups them.
        screen.openSearchBar().setText("Elm Grove");
        ListView suggestions = screen.suggestions();
        screen.waitFor(() -> suggestions.getVisibility() == View.VISIBLE && suggestions.getCount() > 0);
        MapScreen.pause();
        shadowOf(suggestions).performItemClick(0);
        screen.waitForQuiet();

        List<String> units = new ArrayList<String>();
        HomeAnnotation building = null;
        List<HomeAnnotation> listings = ((PropertyRecyclerAdapter) screen.listView().getAdapter()).getAnnotations();
        // Each listing that shares its exact position with another is added once per partner. One
        // pair a, b adds a and then b, giving 2. Three listings at one spot would add 6, so the
        // assertion below requires exactly one pair.
        for (HomeAnnotation a : listings) {
            for (HomeAnnotation b : listings) {
                // The coordinates are compared with exact double equality, so only identical
                // positions match.
                if (a != b && a.getCoordinate().getLatitude() == b.getCoordinate().getLatitude()
                        && a.getCoordinate().getLongitude() == b.getCoordinate().getLongitude()) {
                    // building ends as the last listing matched; both listings of the pair have
                    // the same position, so either one works for the tap.
                    building = a;
                    units.add(a.getAddress());
                }
            }
        }
        assertEquals(2, units.size());

        Point point = screen.screenPoint(building.getCoordinate().getLatitude(), building.getCoordinate().getLongitude());
        screen.tapMap(new Point(point.x, point.y - 4));
        HomeAnnotation cluster = (HomeAnnotation) screen.map().getSelectedMarker().getData();
        assertTrue(cluster.isCluster());
        assertEquals("2 homes", cluster.getMarkerTitle());

        ((View) screen.map().getView().findViewById(R.id.overlay_detail_button).getParent()).performClick();
        screen.idle();
        AnnotationDialogFragment dialog = (AnnotationDialogFragment) screen.activity.getFragmentManager()
                .findFragmentByTag(AnnotationDialogFragment.TAG);
        assertTrue(dialog.isShowing());
        RecyclerView list = (RecyclerView) dialog.getDialog().findViewById(R.id.annotation_recycler_view);
        PropertyRecyclerAdapter rows = (PropertyRecyclerAdapter) list.getAdapter();
        List<String> listed = new ArrayList<String>();
        for (HomeAnnotation listing : rows.getAnnotations()) {
            listed.add(listing.getAddress());
        }
        assertEquals(2, listed.size());
        assertEquals(new HashSet<String>(units), new HashSet<String>(listed));
        // A null here shows that the overlay's click on a cluster opened the dialog without
        // starting an activity.
        assertNull(shadowOf(screen.activity).getNextStartedActivity());

        // A row opens its listing and closes the dialog.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        // A RecyclerView creates its row views only during layout. Without this fixed 1000×1000
        // measure and layout, getChildAt(0) would return null.
        list.layout(0, 0, 1000, 1000);
        MapScreen.pause();
        list.getChildAt(0).performClick();
        screen.idle();
        assertFalse(dialog.isShowing());
        Intent details = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(ListingDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The first laid-out child is expected to be the row of the adapter's first annotation, so
        // its URL goes into the intent.
        assertEquals(rows.getAnnotations().get(0).getUrl(), details.getStringExtra("com.aldevex.URL"));
    }
}
