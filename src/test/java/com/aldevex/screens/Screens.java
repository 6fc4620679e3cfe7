package com.aldevex.screens;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.activities.MapActivity;
import com.aldevex.security.AuthManager;
import com.aldevex.views.ContactMenuOption;
import com.google.android.gms.maps.MapView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The map screen as the launcher opens it, its drawer menu, what its map draws, a signed-in agent,
 * and waiting for what the app does in the background.
 */
final class Screens
{
    private Screens()
    {
    }

    private static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    static ActivityController<MapActivity> openMap()
    {
        return open(StubServerRule.buildLauncher());
    }

    static <T extends Activity> ActivityController<T> open(ActivityController<T> controller)
    {
        opened.add(controller);
        controller.setup();
        idle();
        return controller;
    }

    /** Closes the screens a test opened, so they stop taking the app's events. */
    static void closeAll()
    {
        for (ActivityController<?> controller : opened)
        {
            try
            {
                controller.pause().stop().destroy();
            }
            catch (RuntimeException alreadyClosed)
            {
                // closed by the test
            }
        }
        opened.clear();
    }

    /** Taps the entry of the drawer's contact menu. */
    static void tapMenu(Activity activity, ContactMenuOption option)
    {
        View item = activity.findViewById(R.id.contact_info_view).findViewWithTag(option);
        if (item == null)
        {
            throw new AssertionError("no menu entry " + option);
        }
        item.performClick();
        idle();
    }

    static <T extends Fragment> T fragment(Activity activity, Class<T> type)
    {
        for (Fragment fragment : activity.getFragmentManager().getFragments())
        {
            if (type.isInstance(fragment) && fragment.isAdded())
            {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /**
     * An agent signed in earlier in this process: what AuthManager.login keeps. (The stand-in's
     * licence check refuses every account, so the test begins behind it.) The MLS sign-in is left to the test.
     */
    static void signInAgent(String username, String password) throws Exception
    {
        BaseApplication.getAppPrefs().edit().putString("username", username).putString("password", password)
                .putBoolean("authenticated", true).apply();
        sessionActive().set(null, true);
    }

    static void signOut() throws Exception
    {
        sessionActive().set(null, false);
    }

    private static Field sessionActive() throws Exception
    {
        Field field = AuthManager.class.getDeclaredField("sessionActive");
        field.setAccessible(true);
        return field;
    }

    static Intent nextStarted()
    {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for at most eight seconds, its clock moving
     * as the time passes (Picasso hands a loaded image to the main thread after a delay).
     */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 160; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean())
            {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The colors of the outlines the map draws now. */
    static Set<Integer> mapOutlineColors(Activity activity)
    {
        MapView map = find(activity.getWindow().getDecorView(), MapView.class);
        Canvas canvas = new Canvas();
        map.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        Set<Integer> colors = new HashSet<Integer>();
        for (int i = 0; i < drawn.getPathPaintHistoryCount(); i++)
        {
            if (drawn.getDrawnPathPaint(i).getStyle() == Paint.Style.STROKE)
            {
                colors.add(drawn.getDrawnPathPaint(i).getColor());
            }
        }
        return colors;
    }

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

    /** A field of the server stand-in's data set, where it keeps what it was sent. */
    @SuppressWarnings("unchecked")
    static <T> T serverRecord(server.StubServer server, String name) throws Exception
    {
        Field data = server.StubServer.class.getDeclaredField("data");
        data.setAccessible(true);
        Object set = data.get(server);
        Field field = set.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(set);
    }
}
