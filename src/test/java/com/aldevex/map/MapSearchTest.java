package com.aldevex.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.adapters.PropertyRecyclerAdapter;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.widgets.WebImagePager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * The search of the map's region, and the photos of a results-list row.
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

    /** With the default status, a search of more than two degrees of longitude is too many results. */
    @Test
    public void wideRegionIsTooManyResults() throws Exception
    {
        MapScreen screen = MapScreen.open();

        for (int i = 0; i < 8 && screen.map().getRegion().getLongitudeDelta() < 2.0; i++) {
            screen.pinchMap(new Point(160, 0), new Point(160, 440), new Point(160, 130), new Point(160, 310));
            screen.settle();
        }

        assertTrue(screen.map().getRegion().getLongitudeDelta() >= 2.0);
        assertEquals(0, screen.map().getMarkerCount());
        assertEquals(screen.activity.getString(R.string.too_many_results), screen.messageText());
    }

    /** The image pager of a results-list row on an xxhdpi screen, which asks for the 2x photos. */
    @Test
    @Config(qualifiers = "xxhdpi")
    public void listRowShowsItsListingsPhotos() throws Exception
    {
        MapScreen screen = MapScreen.open();
        screen.click(R.id.btn_footer_list);
        HomeAnnotation first = ((PropertyRecyclerAdapter) screen.listView().getAdapter()).getAnnotations().get(0);
        WebImagePager pager = screen.listView().findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.property_image_pager);

        assertEquals(first.getImageCount(), pager.getImageCount());
        assertTrue("photo downloaded", screen.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            ImageView shown = (ImageView) ((ViewGroup) pager).getChildAt(0);
            return shown.getDrawable() != null && shown.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
        }));
    }

    /** A pager built in code, with three photos and then a count overlay. */
    private static WebImagePager codeBuiltPager()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebImagePager pager = new WebImagePager(activity);
        for (int i = 0; i < 3; i++)
            pager.addImageUrl("http://localhost:8089/photo" + i + ".jpg");
        TextView count = new TextView(activity);
        pager.addView(count);
        pager.setupImageCountView(count);
        pager.setImageCountOverlayEnabled(true);
        activity.setContentView(pager);
        shadowOf(Looper.getMainLooper()).idle();
        return pager;
    }

    private static void touch(View view, int action, float x, float y)
    {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void settle(WebImagePager pager)
    {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            pager.computeScroll();
        }
    }

    /** A pager built in code counts "1 of 3" while first dragged and the new total once a photo is
     *  added; its count stays shown when dragged again before the last settle's fade-out, with or
     *  without fading. */
    @Test
    public void codeBuiltPagerCountsItsPhotosWhileDragged()
    {
        for (boolean fade : new boolean[] { true, false }) {
            WebImagePager pager = codeBuiltPager();
            pager.setEnableOverlayFade(fade);
            TextView count = (TextView) pager.getChildAt(3);
            assertTrue(pager.getWidth() > 0);
            touch(pager, MotionEvent.ACTION_DOWN, 300, 100);
            touch(pager, MotionEvent.ACTION_MOVE, 250, 100);
            assertEquals("1 of 3", count.getText().toString());
            touch(pager, MotionEvent.ACTION_MOVE, 100, 100);
            touch(pager, MotionEvent.ACTION_UP, 100, 100);
            settle(pager);
            pager.addImageUrl("http://localhost:8089/photo3.jpg");
            assertEquals("2 of 4", count.getText().toString());
            touch(pager, MotionEvent.ACTION_DOWN, 300, 100);
            touch(pager, MotionEvent.ACTION_MOVE, 250, 100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            assertEquals("fade " + fade, View.VISIBLE, count.getVisibility());
        }
    }

    /** A slow drag that slants a little starts the pager's drag (its count shows) once past the slop. */
    @Test
    public void slowSlantingDragStartsTheDrag()
    {
        WebImagePager pager = codeBuiltPager();
        touch(pager, MotionEvent.ACTION_DOWN, 200, 100);
        for (int i = 1; i <= 10; i++)
            touch(pager, MotionEvent.ACTION_MOVE, 200 - 4 * i, 100 + 2 * i);
        assertEquals(View.VISIBLE, pager.getChildAt(3).getVisibility());
    }

    /** A tap that stops a settle past half a page settles the pager on the next photo when it lifts. */
    @Test
    public void tapDuringSettleEndsOnAPage()
    {
        WebImagePager pager = codeBuiltPager();
        pager.showNext();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        pager.computeScroll();
        touch(pager, MotionEvent.ACTION_DOWN, 100, 100);
        touch(pager, MotionEvent.ACTION_UP, 100, 100);
        settle(pager);
        assertEquals(1, pager.getCurrentImage());
    }
}
