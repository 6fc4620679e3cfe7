/*
 * Runs the commute feature end to end on the map screen. A drive entry and a walk entry are added
 * through the editor, and the test waits until each area is drawn in its type's color. The
 * singletons are then reset and a new screen is opened, to see both entries restored and drawn.
 * Finally the drive entry is removed from the list, and the map and store must follow.
 * CommuteScreen handles opening, waiting and reading drawn outline colors, and the rule's server
 * answers every request.
 */
package com.aldevex.commute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.activities.MapActivity;
import com.aldevex.commute.models.CommuteTime;
import com.aldevex.fragments.CommuteTimeFragment;
import com.aldevex.search.CoordinateRegionMinMax;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

/**
 * The map's commute button opens the editor; each entry is looked up, loaded from its service
 * (INRIX for driving, Walk Score otherwise) and drawn on the map in its type's color; the entries
 * come back after a restart; removing one takes its area off the map.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class CommuteTimeJobTest
{
    /**
     * Provides the server that the entries are looked up and loaded from.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Before
    public void startProcess() throws Exception
    {
        CommuteScreen.newProcess();
    }

    @After
    public void closeScreens()
    {
        CommuteScreen.closeAll();
    }

    @Test
    public void entriesAreLoadedDrawnKeptAndRemoved() throws Exception
    {
        ActivityController<MapActivity> map = CommuteScreen.openMap();
        MapActivity activity = map.get();
        // Colors come from resources, so the checks follow the palette; commute_type_one is the
        // drive color and commute_type_three the walk color here.
        int drive = ContextCompat.getColor(activity, R.color.commute_type_one);
        int walk = ContextCompat.getColor(activity, R.color.commute_type_three);

        activity.findViewById(R.id.mra_map_button_commute).performClick();
        // Waits for the editor fragment to exist before reading its view.
        CommuteScreen.waitFor(() -> activity.getFragmentManager().findFragmentByTag(CommuteTimeFragment.TAG) != null);
        View editor = activity.getFragmentManager().findFragmentByTag(CommuteTimeFragment.TAG).getView();

        add(editor, "Drive", "Alder Park, OR");
        // Each add waits for its own color before the next add, so each color check belongs to the
        // entry just saved.
        assertTrue("drive area drawn", CommuteScreen.waitFor(() -> CommuteScreen.outlineColors(activity).contains(drive)));
        add(editor, "Walk", "97703");
        assertTrue("walk area drawn", CommuteScreen.waitFor(() -> CommuteScreen.outlineColors(activity).contains(walk)));
        // Both entries appear as rows in the editor's list.
        assertEquals(2, ((ViewGroup) editor.findViewById(R.id.commute_list)).getChildCount());

        // The first screen is destroyed here, before the singletons are reset; closeAll then skips
        // it as already destroyed.
        map.pause().stop().destroy();
        CommuteScreen.newProcess();
        // A new screen after the reset must restore the entries from storage.
        ActivityController<MapActivity> again = CommuteScreen.openMap();
        List<CommuteTime> restored = CommuteTimeManager.getInstance().getCommuteTimes();
        assertEquals(2, restored.size());
        assertEquals("Alder Park, OR", restored.get(0).getAddress());
        // Walking (Walk Score) covers far less ground than driving (INRIX) in the same 30 minutes
        assertTrue(span(restored.get(1)) * 5 < span(restored.get(0)));
        // Checked with no wait: openMap has already idled the looper, and both colors must be
        // drawn by then.
        assertTrue(CommuteScreen.outlineColors(again.get()).containsAll(Arrays.asList(drive, walk)));

        again.get().findViewById(R.id.mra_map_button_commute).performClick();
        CommuteScreen.waitFor(() -> again.get().getFragmentManager().findFragmentByTag(CommuteTimeFragment.TAG) != null);
        View list = again.get().getFragmentManager().findFragmentByTag(CommuteTimeFragment.TAG).getView()
                .findViewById(R.id.commute_list);
        ((ViewGroup) list).getChildAt(0).findViewById(R.id.commute_remove).performClick();
        // Idling delivers the removal. Afterwards only the drive color is gone, and the walk entry
        // has moved to store slot 0.
        CommuteScreen.idle();
        assertFalse(CommuteScreen.outlineColors(again.get()).contains(drive));
        assertTrue(CommuteScreen.outlineColors(again.get()).contains(walk));
        assertEquals("97703", CommuteTimeStore.getInstance().loadCommuteTime(0).getAddress());
    }

    /**
     * Height of the entry's bounding box in degrees of latitude; a wider north-south reach gives a
     * larger value.
     */
    private static double span(CommuteTime commuteTime)
    {
        CoordinateRegionMinMax box = commuteTime.getRegionMinMax();
        return box.getMaxLatitude() - box.getMinLatitude();
    }

    /**
     * Selects the spinner item whose text equals the type name, keeping the current selection if
     * none matches. It then fills in the address and presses save.
     */
    private static void add(View editor, String type, String address)
    {
        Spinner types = (Spinner) editor.findViewById(R.id.commute_type);
        for (int i = 0; i < types.getCount(); i++)
        {
            if (type.equals(types.getItemAtPosition(i)))
            {
                types.setSelection(i);
            }
        }
        ((EditText) editor.findViewById(R.id.commute_address)).setText(address);
        ((Button) editor.findViewById(R.id.commute_save)).performClick();
    }
}
