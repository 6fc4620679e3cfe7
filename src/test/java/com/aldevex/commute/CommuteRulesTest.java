/*
 * Checks the commute entry rules through the manager and store singletons, backed by the server
 * that the rule field runs. Before each test, CommuteScreen.newProcess drops both singletons.
 * After each test, every map screen that was opened is destroyed, so entries held in memory and
 * screens from one test do not carry into the next. Data that should persist is proven by saving
 * it, resetting the singletons again and reading what the manager rebuilds. The entry helper fills
 * in every field, so each test sets only the type, the index and any polygons it needs.
 */
package com.aldevex.commute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.activities.MapActivity;
import com.aldevex.commute.constants.CommuteType;
import com.aldevex.commute.models.CommuteTime;
import com.aldevex.fragments.CommuteTimeFragment;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegionPolygon;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The rules the commute job rests on: at most three entries, the store's round trip and re-indexing,
 * clear and reset reaching every entry, a refused INRIX token renewed, a failed load reported.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class CommuteRulesTest
{
    /**
     * Provides the server that the entries load from; failedLoadIsReported stops it through this
     * field to make a load fail.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * Runs before every test, so each test gets manager and store instances created anew on first
     * use rather than ones holding an earlier test's entries.
     */
    @Before
    public void startProcess() throws Exception
    {
        CommuteScreen.newProcess();
    }

    /**
     * Destroys the map screens a test opened, so they stop reacting to manager changes made by the
     * next test.
     */
    @After
    public void closeScreens()
    {
        CommuteScreen.closeAll();
    }

    @Test
    public void threeEntriesAtMost() throws Exception
    {
        // Opens the map and presses its commute button, so the editor fragment is created the way
        // a user reaches it.
        MapActivity activity = CommuteScreen.openMap().get();
        activity.findViewById(R.id.mra_map_button_commute).performClick();
        // Idling commits the fragment transaction; until then findFragmentByTag would not find the
        // editor.
        CommuteScreen.idle();
        View editor = activity.getFragmentManager().findFragmentByTag(CommuteTimeFragment.TAG).getView();
        CommuteTimeManager manager = CommuteTimeManager.getInstance();
        // Saves three entries one at a time through the editor. Each save must raise the active
        // count above what it was just before the click.
        for (String address : new String[] {"Alder Park", "Bayview", "Dunmore"})
        {
            ((Spinner) editor.findViewById(R.id.commute_type)).setSelection(1);
            ((EditText) editor.findViewById(R.id.commute_address)).setText(address);
            editor.findViewById(R.id.commute_save).performClick();
            // Read before waiting, so the check needs a strict rise from this save, not just any
            // count above zero.
            int count = manager.getActiveCommuteTimes().size();
            assertTrue(address, CommuteScreen.waitFor(() -> manager.getActiveCommuteTimes().size() > count));
        }
        // After three saves the editor disables its save button, which is the screen's side of the
        // three-entry cap.
        assertFalse("add refused on the fourth", editor.findViewById(R.id.commute_save).isEnabled());

        // Index 3 would be a fourth slot; the manager itself must refuse it, not only the disabled
        // button.
        CommuteTime fourth = entry(CommuteType.Walk, 3);
        assertFalse(manager.addCommuteTime(fourth));
        // Adding an entry the manager already holds is refused too, so the list stays at three.
        assertFalse(manager.addCommuteTime(manager.getCommuteTimes().get(0)));
        assertEquals(3, manager.getCommuteTimes().size());
        // The store's count matches the manager's list, so the refused adds saved nothing.
        assertEquals(3, CommuteTimeStore.getInstance().getSavedCount());
    }

    @Test
    public void storeKeepsEntriesAndFollowsRemoval() throws Exception
    {
        CommuteTimeStore store = CommuteTimeStore.getInstance();
        CommuteTime first = entry(CommuteType.Drive, 0);
        // A three-point outline with a three-point pocket inside gives the round trip nested
        // coordinate lists to keep, not only flat fields.
        CoordinateRegionPolygon area = new CoordinateRegionPolygon();
        area.addPoint(44.0, -121.4);
        area.addPoint(44.1, -121.4);
        area.addPoint(44.1, -121.2);
        area.addPocket(Arrays.asList(new Coordinate(44.05, -121.35), new Coordinate(44.06, -121.3),
                new Coordinate(44.04, -121.3)));
        first.setPolygons(Collections.singletonList(area));
        CommuteTime second = entry(CommuteType.Transit, 1);
        // A null id checks that restoring gives an id to an entry saved without one.
        second.setId(null);
        CommuteTime third = entry(CommuteType.Walk, 2);
        // Saved straight through the store, so everything checked after the reset comes from saved
        // data.
        store.saveCommuteTimes(Arrays.asList(first, second, third));

        // Dropping both singletons makes the manager rebuild its list from the store, as after a
        // restart.
        CommuteScreen.newProcess();
        List<CommuteTime> restored = CommuteTimeManager.getInstance().getCommuteTimes();
        assertEquals(3, restored.size());
        CommuteTime back = restored.get(0);
        // Beyond equality, the checks that follow read the type, minutes, departure time, bounding
        // box and a pocket point one by one, so each saved part is seen to come back.
        assertEquals(first, back);
        assertEquals(CommuteType.Drive, back.getType());
        assertEquals(30, back.getMinutes());
        assertEquals(8, back.getDepartureTime());
        assertTrue(back.hasData());
        // 44.1 is the highest latitude among the outline's points (44.0, 44.1, 44.1), and the
        // pocket lies below it.
        assertEquals(44.1, back.getRegionMinMax().getMaxLatitude(), 1e-9);
        // -121.35 is the longitude of the pocket's first point, so the pocket and its point order
        // came back.
        assertEquals(-121.35, back.getPolygons().get(0).getPocketRegion(0).get(0).getLongitude(), 1e-9);
        String givenId = restored.get(1).getId();
        assertNotNull("an entry stored without an id gets one", givenId);
        // Loading slot 1 again must give the same id. A random id made afresh on each load would
        // differ, so the given id was saved.
        assertEquals(givenId, CommuteTimeStore.getInstance().loadCommuteTime(1).getId());

        // Removing the first entry through the manager must also rewrite the store.
        CommuteTimeManager.getInstance().removeCommuteTime(back);
        assertEquals(2, CommuteTimeStore.getInstance().getSavedCount());
        // The remaining entries move down one slot: the former slot 1 is now slot 0 and the former
        // slot 2 is slot 1.
        assertEquals(givenId, CommuteTimeStore.getInstance().loadCommuteTime(0).getId());
        assertEquals(third, CommuteTimeStore.getInstance().loadCommuteTime(1));
    }

    @Test
    public void clearAndResetReachEveryEntry() throws Exception
    {
        CommuteTimeManager manager = CommuteTimeManager.getInstance();
        for (int i = 0; i < 3; i++)
        {
            CommuteTime commuteTime = entry(CommuteType.Walk, i);
            // Each entry gets a polygon, giving reset something to take away.
            commuteTime.setPolygons(Collections.singletonList(new CoordinateRegionPolygon()));
            commuteTime.getPolygons().get(0).addPoint(44.0, -121.3);
            manager.addCommuteTime(commuteTime);
        }
        // After reset, no entry the manager still lists may report data.
        manager.resetCommuteTimes();
        for (CommuteTime commuteTime : manager.getCommuteTimes())
        {
            assertFalse("reset entry " + commuteTime.getIndex(), commuteTime.hasData());
        }
        // Clear empties the manager's list and the store and leaves the manager inactive.
        manager.clearCommuteTimes();
        assertTrue(manager.getCommuteTimes().isEmpty());
        assertEquals(0, CommuteTimeStore.getInstance().getSavedCount());
        assertFalse(manager.isActive());
    }

    @Test
    public void refusedTokenIsRenewed() throws Exception
    {
        CommuteTimeManager manager = CommuteTimeManager.getInstance();
        // Seeds a token that the server refuses, so the first load is rejected and the manager has
        // to get a new token before the entry can get data.
        manager.onAuthToken("expired%7Ctoken");
        CommuteTime drive = entry(CommuteType.Drive, 0);
        manager.addCommuteTime(drive);
        // Updates the active state after the add and before the refresh, in the same order as the
        // failed-load test.
        manager.updateActiveState();
        manager.refreshCommuteTime(drive);
        // Data arriving at all shows that the retry with a renewed token went through; the loading
        // flag must also end cleared.
        assertTrue(CommuteScreen.waitFor(drive::hasData));
        assertFalse(manager.isLoading());
    }

    @Test
    public void failedLoadIsReported() throws Exception
    {
        CommuteTimeManager manager = CommuteTimeManager.getInstance();
        CommuteTime walk = entry(CommuteType.Walk, 0);
        manager.addCommuteTime(walk);
        manager.updateActiveState();
        // Stopped after the entry is set up, so only the refresh's request fails.
        stub.server.stop();
        manager.refreshCommuteTime(walk);
        // Waits for loading to end rather than for data, since no data will come.
        assertTrue(CommuteScreen.waitFor(() -> !manager.isLoading()));
        // The failure reaches the user as this toast, and the entry is left without data.
        assertEquals("Commute data could not be loaded.", ShadowToast.getTextOfLatestToast());
        assertFalse(walk.hasData());
    }

    /**
     * Every entry shares the same address, location, 30 minutes and departure time of 8 and is
     * enabled. Only the type and index vary, with a fresh random id on each call.
     */
    static CommuteTime entry(CommuteType type, int index)
    {
        CommuteTime commuteTime = new CommuteTime();
        commuteTime.setId(UUID.randomUUID().toString());
        commuteTime.setIndex(index);
        commuteTime.setType(type);
        commuteTime.setAddress("Cedar Heights, OR");
        commuteTime.setLocation(44.1, -121.275);
        commuteTime.setMinutes(30);
        commuteTime.setDepartureTime(8);
        commuteTime.setEnabled(true);
        return commuteTime;
    }
}
