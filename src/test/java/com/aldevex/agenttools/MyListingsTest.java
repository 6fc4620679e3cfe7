/*
 * Robolectric tests of two list searches against the StubServerRule server: the signed-in agent's
 * own listings, and a consumer's saved favorites. Each test signs in its own way and opens the map
 * activity itself, and closeMap closes it afterwards. The results are checked through the listing
 * ids the map shows.
 */
package com.aldevex.agenttools;

import static com.aldevex.agenttools.AgentApp.listedIds;
import static com.aldevex.agenttools.AgentApp.serverPost;
import static com.aldevex.agenttools.AgentApp.waitFor;
import static com.aldevex.agenttools.AgentApp.waitForFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.StartupService;
import com.aldevex.StubServerRule;
import com.aldevex.activities.MapActivity;
import com.aldevex.fragments.MyAccountDialogFragment;
import com.aldevex.views.ContactMenuOption;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * The agent's own listings (contact menu, My Listings) and the saved favorites (My Account,
 * Favorites) as list searches of the stand-in's listings.
 */
@RunWith(RobolectricTestRunner.class)
public class MyListingsTest
{
    @Rule
    public StubServerRule stub = new StubServerRule();

    private ActivityController<MapActivity> map;

    @After
    public void closeMap()
    {
        AgentApp.close(map);
    }

    @Test
    public void myListingsAreTheAgentsListings() throws Exception
    {
        AgentApp.signIn("jreyes", "sunset42");
        map = AgentApp.openMap();

        // Asks the server for the agent's listings and gathers their ids as the set that My
        // Listings is allowed to show.
        JSONArray results = new org.json.JSONObject(serverPost("/listings/search", "agent=A101")).getJSONArray("results");
        Set<String> agents = new HashSet<String>();
        for (int i = 0; i < results.length(); i++)
        {
            agents.add(results.getJSONObject(i).getString("listingId"));
        }
        // An empty set here would point to a problem with the server data rather than with the
        // app, so the test fails early.
        assertFalse(agents.isEmpty());

        AgentApp.tapMenu(map.get(), ContactMenuOption.MyListings);
        // A subset check: the map must show at least one listing, and only listings from the
        // agent's set.
        assertTrue(waitFor(() -> !listedIds(map.get()).isEmpty() && agents.containsAll(listedIds(map.get()))));
    }

    @Test
    public void favoritesAreTheSavedOnes() throws Exception
    {
        // The saved login that the app signs in again at start-up (StartupService).
        BaseApplication.getAppPrefs().edit()
                .putString("username", "casey.morgan@example.com")
                .putString("password", "harbor5")
                .commit();
        // Signs in through the start-up path, which reads the saved username and password from the
        // app preferences, instead of using AgentApp.signIn.
        StartupService.loginSavedUser(BaseApplication.getAppPrefs());
        map = AgentApp.openMap();

        AgentApp.tapMenu(map.get(), ContactMenuOption.Favorites);
        Fragment account = waitForFragment(map.get(), MyAccountDialogFragment.TAG);
        assertNotNull(account);
        AgentApp.click(account, R.id.favorites_button);

        assertTrue(waitFor(() -> new TreeSet<String>(listedIds(map.get())).equals(new TreeSet<String>(Arrays.asList("LK3003", "LK3010")))));
        // The TreeSet comparison ignores duplicates; this size check also requires each favorite
        // to appear only once.
        assertEquals(2, listedIds(map.get()).size());
    }
}
