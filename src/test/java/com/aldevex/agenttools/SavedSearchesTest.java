/*
 * Robolectric tests of saved searches and auto emails, signed in on the map activity against the
 * StubServerRule server. openSavedSearches opens the list through the contact menu and waits for
 * rows. serverMatches fetches from the server which listing keys a named search matches, and
 * showsOnly checks that the map shows some of those keys and nothing else. The auto emails test
 * records the activity start and builds AutoEmailsActivity from that intent. It then returns the
 * activity's result to the map activity by hand.
 */
package com.aldevex.agenttools;

import static com.aldevex.agenttools.AgentApp.listedIds;
import static com.aldevex.agenttools.AgentApp.rows;
import static com.aldevex.agenttools.AgentApp.serverGet;
import static com.aldevex.agenttools.AgentApp.tapRow;
import static com.aldevex.agenttools.AgentApp.waitFor;
import static com.aldevex.agenttools.AgentApp.waitForFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.widget.ListView;

import com.aldevex.StubServerRule;
import com.aldevex.activities.AutoEmailsActivity;
import com.aldevex.activities.MapActivity;
import com.aldevex.fragments.SavedSearchesFragment;
import com.aldevex.views.ContactMenuOption;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The agent's saved searches, opened from the contact menu; running one shows its listings,
 * and the auto emails row opens AutoEmailsActivity, whose matches come back to the map screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedSearchesTest
{
    @Rule
    public StubServerRule stub = new StubServerRule();

    private ActivityController<MapActivity> map;

    @Before
    public void signIn() throws Exception
    {
        AgentApp.signIn("jreyes", "sunset42");
        map = AgentApp.openMap();
    }

    @After
    public void closeMap()
    {
        AgentApp.close(map);
    }

    /**
     * Opens the saved searches from the contact menu, then waits for the fragment and its first
     * rows before handing it to the caller.
     */
    private Fragment openSavedSearches() throws Exception
    {
        AgentApp.tapMenu(map.get(), ContactMenuOption.SavedSearches);
        Fragment searches = waitForFragment(map.get(), SavedSearchesFragment.TAG);
        assertNotNull(searches);
        assertTrue(waitFor(() -> rows(searches).size() > 0));
        return searches;
    }

    /** The listing keys the stand-in matches for the search (or auto email) of that name. */
    private static Set<String> serverMatches(String family, String name) throws Exception
    {
        JSONArray index = new JSONArray(serverGet("/mlsapi/" + family + "/demo/index", "jreyes", "sunset42"));
        for (int i = 0; i < index.length(); i++)
        {
            if (index.getJSONObject(i).getString("SearchName").equals(name))
            {
                String id = index.getJSONObject(i).getString("SearchID");
                JSONArray keys = new JSONArray(serverGet("/mlsapi/" + family + "/demo/results/" + id, "jreyes", "sunset42"));
                Set<String> set = new HashSet<String>();
                for (int k = 0; k < keys.length(); k++)
                {
                    set.add(keys.getString(k));
                }
                return set;
            }
        }
        throw new AssertionError("no " + name);
    }

    /**
     * Returns false while the map shows nothing, so waitFor keeps polling; it is true once every
     * shown id is among the given keys.
     */
    private boolean showsOnly(Set<String> keys)
    {
        List<String> listed = listedIds(map.get());
        return !listed.isEmpty() && keys.containsAll(listed);
    }

    @Test
    public void savedSearchRunsAndShowsItsListings() throws Exception
    {
        Fragment searches = openSavedSearches();
        // The string comparison fixes the order: the two saved searches, then the row that leads
        // to auto emails.
        assertEquals("[Bayview under $900k, Houses with 3+ beds, View Auto Emails]", rows(searches).toString());

        // The expected keys are read from the server before the tap, so the wait below compares
        // against a fixed set.
        Set<String> matches = serverMatches("savedSearches", "Bayview under $900k");
        tapRow(searches, "Bayview under $900k");
        assertTrue(waitFor(() -> showsOnly(matches)));
    }

    @Test
    public void autoEmailMatchesComeBackToTheMap() throws Exception
    {
        Fragment searches = openSavedSearches();
        tapRow(searches, "View Auto Emails");

        ShadowActivity mapShadow = shadowOf(map.get());
        // The activity may start after the tap has returned, so the test waits with peek, which
        // leaves the start in place, before taking it with get.
        assertTrue(waitFor(() -> mapShadow.peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult started = mapShadow.getNextStartedActivityForResult();
        assertEquals(AutoEmailsActivity.class.getName(), started.intent.getComponent().getClassName());

        ActivityController<AutoEmailsActivity> autoEmails = Robolectric.buildActivity(AutoEmailsActivity.class, started.intent).setup();
        try
        {
            ListView list = (ListView) autoEmails.get().findViewById(android.R.id.list);
            assertEquals(2, list.getAdapter().getCount());
            // Clicks the second auto email; selecting it should finish the activity with a result.
            list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
            assertTrue(waitFor(() -> autoEmails.get().isFinishing()));

            ShadowActivity emailsShadow = shadowOf(autoEmails.get());
            assertEquals(Activity.RESULT_OK, emailsShadow.getResultCode());
            Intent result = emailsShadow.getResultIntent();
            Set<String> matches = serverMatches("autoEmails", "Land under $300k");
            // The map activity receives the result through the same intent it started, as it would
            // after the activity finishes.
            mapShadow.receiveResult(started.intent, Activity.RESULT_OK, result);
            assertTrue(waitFor(() -> showsOnly(matches)));
        }
        finally
        {
            AgentApp.close(autoEmails);
        }
    }
}
