package com.aldevex.screens;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.aldevex.R;
import com.aldevex.activities.MapActivity;
import com.aldevex.views.ContactMenuOption;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * The map screen as the launcher opens it, its drawer menu, and waiting for what the app does in
 * the background.
 */
final class Screens
{
    private Screens()
    {
    }

    static ActivityController<MapActivity> openMap()
    {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        idle();
        return controller;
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

    static Intent nextStarted()
    {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most eight seconds. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 160; i++)
        {
            idle();
            if (condition.getAsBoolean())
            {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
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
