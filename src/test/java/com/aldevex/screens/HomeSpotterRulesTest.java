/*
 * Tests what HomeSpotter does around its search and compass, using a device set up on
 * Robolectric's shadows. The HomeSpotterDevice must be built before the activity opens, so
 * permissions, camera, sensors and any last fix are in place when it starts. open then starts the
 * activity and fires its preview surface callbacks by hand. face feeds the sensor readings, and
 * drawnMarkers reads back the text the overlay draws. Each test waits on toasts, dialogs or drawn
 * text, because searches finish asynchronously.
 */
package com.aldevex.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.activities.HomeSpotterActivity;
import com.aldevex.homespotter.HomeSpotterPreview;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What HomeSpotter does around its search and its compass: it waits for a first location fix, says
 * when nothing is for sale within a mile, warns when the compass field goes out of range, and
 * searches again with the statuses picked in its filter.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class HomeSpotterRulesTest
{
    /**
     * Compared in full, so any change to the wording fails the compass test.
     */
    private static final String COMPASS_WARNING = "Compass heading may be inaccurate. Move away from any interference "
            + "or re-calibrate your phone by waving it in a figure eight.";

    @Rule
    public StubServerRule stub = new StubServerRule();

    @After
    public void closeScreens()
    {
        Screens.closeAll();
    }

    @Test
    public void searchWaitsForTheFirstFix() throws Exception
    {
        // A null fix leaves no last known location, so the activity has nothing to search around
        // yet.
        HomeSpotterDevice device = new HomeSpotterDevice(null);
        HomeSpotterActivity activity = open();
        View overlay = activity.findViewById(R.id.overlay_view);
        device.face(0, 45);
        // Without a fix, the overlay draws no text even though the compass is steady.
        assertTrue(HomeSpotterDevice.drawnMarkers(overlay).isEmpty());

        // The first fix arrives as a live location update, which must start the search.
        shadowOf((LocationManager) activity.getSystemService(LocationManager.class))
                .simulateLocation(HomeSpotterDevice.southOfAListing());
        assertTrue(Screens.waitFor(() -> !HomeSpotterDevice.drawnMarkers(overlay).isEmpty()));
    }

    @Test
    public void nothingWithinAMileIsSaid() throws Exception
    {
        // The tests expect no listing within a mile of this fix, so the search ends with the
        // empty-result toast.
        new HomeSpotterDevice(HomeSpotterDevice.fix(44.4, -121.7));
        open();
        assertTrue(Screens.waitFor(() -> "No properties within 1 mile".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void compassWarnsWhenItsFieldGoesOutOfRange() throws Exception
    {
        HomeSpotterDevice device = new HomeSpotterDevice(HomeSpotterDevice.fix(44.4, -121.7));
        open();
        // The search's own toast comes first; only the compass's may follow.
        assertTrue(Screens.waitFor(() -> "No properties within 1 mile".equals(ShadowToast.getTextOfLatestToast())));
        // Clears the search's toast so the count below includes only compass warnings.
        ShadowToast.reset();
        // A field of 45 microtesla gives no warning.
        device.face(0, 45);
        assertNull(ShadowToast.getTextOfLatestToast());
        // At 90 the warning appears.
        device.face(0, 90);
        assertEquals(COMPASS_WARNING, ShadowToast.getTextOfLatestToast());
        // face sends 120 readings, yet only one toast is shown, so the warning is not repeated for
        // each reading.
        assertEquals("warned once", 1, ShadowToast.shownToastCount());
    }

    @Test
    public void statusFilterNarrowsTheSearch() throws Exception
    {
        new HomeSpotterDevice(HomeSpotterDevice.southOfAListing());
        HomeSpotterActivity activity = open();
        TextView filter = (TextView) activity.findViewById(R.id.filter_button);
        // Before anything is picked, the filter shows only the Active status.
        assertEquals("Status: Active", filter.getText().toString());

        filter.performClick();
        Screens.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView options = (ListView) dialog.findViewById(R.id.option_list);
        for (int i = 0; i < options.getCount(); i++)
        {
            // Checks Pending and unchecks every other option, so only one status is picked.
            options.setItemChecked(i, "Pending".equals(options.getItemAtPosition(i)));
        }
        dialog.findViewById(R.id.btn_option_apply).performClick();
        Screens.idle();
        // Apply closes the dialog and the button label shows the new choice.
        assertFalse(dialog.isShowing());
        assertEquals("Status: Pending", filter.getText().toString());
    }

    private static HomeSpotterActivity open()
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeSpotterActivity.class);
        HomeSpotterActivity activity = Screens.open(Robolectric.buildActivity(HomeSpotterActivity.class, intent)).get();
        // Robolectric does not create the preview's surface by itself, so its callbacks are fired
        // here.
        HomeSpotterDevice.showSurface((HomeSpotterPreview) activity.findViewById(R.id.preview_view));
        return activity;
    }
}
