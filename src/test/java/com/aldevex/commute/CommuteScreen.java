/*
 * Drives the map screen under Robolectric for the commute tests. It drops the manager and store
 * singletons, opens map screens and remembers them for closeAll, runs the main looper until a
 * condition holds, and reads which outline colors the map view draws. Tests call newProcess before
 * opening a screen and closeAll afterwards. The list of opened screens is static, so it is shared
 * by every test in the JVM until closeAll empties it.
 */
package com.aldevex.commute;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.aldevex.StubServerRule;
import com.aldevex.activities.MapActivity;

import com.google.android.gms.maps.MapView;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The map screen as the launcher opens it, and what its map draws.
 */
final class CommuteScreen
{
    private CommuteScreen()
    {
    }

    /**
     * The commute entries live in two singletons; a new test starts them again, as a new process
     * would.
     */
    static void newProcess() throws Exception
    {
        // Setting each class's static sInstance field to null makes the next getInstance build a
        // new object that reads its entries again. Both classes must keep that field name, or
        // getDeclaredField throws NoSuchFieldException.
        for (Class<?> type : new Class<?>[] {CommuteTimeManager.class, CommuteTimeStore.class})
        {
            Field instance = type.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /**
     * Every controller that openMap built and closeAll has not yet cleared.
     */
    private static final List<ActivityController<MapActivity>> opened = new ArrayList<ActivityController<MapActivity>>();

    static ActivityController<MapActivity> openMap()
    {
        // Added to the list before setup, so a screen is still closed later even if setup throws.
        ActivityController<MapActivity> controller = StubServerRule.buildLauncher();
        opened.add(controller);
        controller.setup();
        // Idling after setup runs the tasks posted during creation before the caller touches the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Closes the map screens a test opened, so they stop taking the app's events. */
    static void closeAll()
    {
        for (ActivityController<MapActivity> controller : opened)
        {
            // Skips screens a test has already destroyed itself, as CommuteTimeJobTest does with
            // its first map, so no screen goes through pause, stop and destroy a second time.
            if (!controller.get().isDestroyed())
            {
                controller.pause().stop().destroy();
            }
        }
        // Emptied so the next test starts with no screens left to close.
        opened.clear();
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most eight seconds. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // 160 rounds of idle, check, then a 50 ms sleep give the eight seconds (160 × 50 ms). The
        // sleep lets work on other threads finish and post back to the main looper.
        for (int i = 0; i < 160; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
            {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The colors of the outlines the map draws now. */
    static Set<Integer> outlineColors(Activity activity)
    {
        // Finds the first MapView in the window and draws it onto a blank canvas, so the shadow
        // canvas records the paint of each path.
        MapView map = find(activity.getWindow().getDecorView(), MapView.class);
        Canvas canvas = new Canvas();
        map.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        Set<Integer> colors = new HashSet<Integer>();
        for (int i = 0; i < drawn.getPathPaintHistoryCount(); i++)
        {
            Paint paint = drawn.getDrawnPathPaint(i);
            // Only stroked paths count, which keeps outline colors and leaves fills out.
            if (paint.getStyle() == Paint.Style.STROKE)
            {
                colors.add(paint.getColor());
            }
        }
        return colors;
    }

    /**
     * Depth-first search: the view itself first, then each child in order. It returns the first
     * match, or null if there is none.
     */
    static <T extends View> T find(View view, Class<T> type)
    {
        if (type.isInstance(view))
        {
            return type.cast(view);
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }
}
