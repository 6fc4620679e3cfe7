package com.aldevex.accounts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.activities.MapActivity;
import com.aldevex.views.ContactMenuView;
import com.aldevex.views.ContactMenuOption;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/**
 * Drives the account screens the way a user does: the map screen the app opens at its start, the
 * entries of its side menu, and the fields and buttons of the screens they open.
 */
final class AccountScreens
{
    private AccountScreens()
    {
    }

    static MapActivity openMap() throws InterruptedException
    {
        MapActivity map = StubServerRule.buildLauncher().setup().get();
        idle();
        return map;
    }

    /** Taps the side menu's entry for the option. */
    static void chooseMenu(MapActivity map, ContactMenuOption option)
    {
        ContactMenuView menu = (ContactMenuView) map.findViewById(R.id.contact_info_view);
        View item = menu.findViewWithTag(option);
        if (item == null)
        {
            throw new AssertionError("No menu entry " + option);
        }
        item.performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(Activity activity, String tag)
    {
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isAdded() && !fragment.isRemoving() ? (T) fragment : null;
    }

    /** The view of a fragment, or of the dialog it shows itself in. */
    static View screen(Fragment fragment)
    {
        if (fragment.getView() != null)
        {
            return fragment.getView();
        }
        return ((android.app.DialogFragment) fragment).getDialog().getWindow().getDecorView();
    }

    static void type(View root, int id, String text)
    {
        ((TextView) root.findViewById(id)).setText(text);
    }

    static void tap(View root, int id)
    {
        root.findViewById(id).performClick();
        idle();
    }

    static String text(View root, int id)
    {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The message of the alert dialog on screen, or null. */
    static String alertMessage()
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
    }

    /** Waits for the activity to start another one and returns its intent. */
    static Intent waitForStarted(Activity activity) throws InterruptedException
    {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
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
}
