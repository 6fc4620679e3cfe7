/*
 * Robolectric tests of the map screen's draw tool. A finger drags a rectangle's outline over the
 * right half of the map. Applying the shape must cut the list count and the marker count to the
 * listings inside it, and clearing it must bring back a search of the whole visible region. Each
 * test opens the screen through MapScreen.open, and closeScreens tears down every screen and
 * service after each test, so the next test starts without them.
 */
package com.aldevex.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.adapters.PropertyRecyclerAdapter;
import com.aldevex.search.HomeAnnotation;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The draw tool.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawToolTest
{
    @Rule
    public StubServerRule stub = new StubServerRule();

    @After
    public void closeScreens() throws Exception
    {
        // Runs after every test, whether it passed or failed, so a failed test still leaves no
        // screen or service behind.
        MapScreen.closeAll();
    }

    /** The right half of the map, less a margin. */
    private static Rect rightHalf(MapScreen screen)
    {
        View map = screen.mapView();
        // The left edge is at mid-width and the other edges are 10 px in; a 1000 by 800 map gives
        // (500, 10) to (990, 790).
        return new Rect(map.getWidth() / 2, 10, map.getWidth() - 10, map.getHeight() - 10);
    }

    /** Turns the draw tool on from the footer and draws the rectangle's outline with a finger. */
    private static void draw(MapScreen screen, Rect shape)
    {
        screen.click(R.id.btn_footer_draw);
        List<Point> outline = new ArrayList<Point>();
        // The outline runs clockwise: 11 points along the top, 10 down the right, 10 back along
        // the bottom and 9 up the left, 40 in all. The left side stops short so the starting
        // corner is not repeated.
        for (int step = 0; step <= 10; step++) {
            outline.add(new Point(shape.left + shape.width() * step / 10, shape.top));
        }
        for (int step = 1; step <= 10; step++) {
            outline.add(new Point(shape.right, shape.top + shape.height() * step / 10));
        }
        for (int step = 1; step <= 10; step++) {
            outline.add(new Point(shape.right - shape.width() * step / 10, shape.bottom));
        }
        for (int step = 1; step < 10; step++) {
            outline.add(new Point(shape.left, shape.bottom - shape.height() * step / 10));
        }
        // The drag goes to the draw view rather than the map view, so the drawing surface is what
        // receives the touches.
        screen.drag(screen.activity.findViewById(R.id.mra_map_draw_view), outline.toArray(new Point[0]));
    }

    @Test
    public void drawnShapeIsSearched() throws Exception
    {
        MapScreen screen = MapScreen.open();
        Rect shape = rightHalf(screen);

        // The listings shown now that lie inside the shape.
        int inside = 0;
        // Counts the listed annotations whose position, projected through the map's own
        // projection, falls inside the rectangle.
        for (HomeAnnotation listing : ((PropertyRecyclerAdapter) screen.listView().getAdapter()).getAnnotations()) {
            Point point = screen.screenPoint(listing.getCoordinate().getLatitude(), listing.getCoordinate().getLongitude());
            inside += shape.contains(point.x, point.y) ? 1 : 0;
        }
        int all = screen.count();
        // Guards the setup: unless the shape holds some listings but not all, the count after
        // drawing would prove nothing.
        assertTrue(inside > 0 && inside < all);

        draw(screen, shape);
        screen.click(R.id.btn_draw_apply);
        // Copied into a final local because the lambda can capture only effectively final values,
        // and inside was changed in the loop.
        final int expected = inside;
        // waitFor gives up silently after about ten seconds, so the equality checks below are what
        // fail on a timeout.
        screen.waitFor(() -> screen.count() == expected);

        assertEquals(expected, screen.count());
        // The marker count must match too, so the drawn shape filters the map as well as the list.
        assertEquals(expected, screen.map().getMarkerCount());
    }

    /** Clear on the draw bar drops the shape, and the map's region is searched again. */
    @Test
    public void clearedShapeSearchesTheMapAgain() throws Exception
    {
        MapScreen screen = MapScreen.open();
        int all = screen.count();
        draw(screen, rightHalf(screen));
        screen.click(R.id.btn_draw_apply);
        screen.waitFor(() -> screen.count() < all);
        // A shape over half the map must first narrow the results, or the clear step would show no
        // change.
        assertTrue(screen.count() < all);

        screen.click(R.id.btn_draw_clear);
        // The expected count is asked of the server with status=A only, so clearing drops the
        // shape but keeps that status filter.
        int expected = MapScreen.serverCount(screen.map().getRegion(), "status=A");
        screen.waitFor(() -> screen.count() == expected);

        assertEquals(expected, screen.count());
        // The polygon must also be gone from the map, not just from the search.
        assertTrue(screen.map().getDrawnPolygons().isEmpty());
    }
}
