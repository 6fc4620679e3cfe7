/*
 * Opens the agent roster from a contact menu entry on the map screen, waits until its three agents
 * are listed, picks one and confirms the dialog that follows, then checks the prefs and the header
 * that the branding changes. One test signs in as an agent and uses Agent Roster; the other never
 * signs in, so the map runs for a visitor and uses Find an Agent. Each test opens its own map, and
 * closeMap closes it afterwards.
 */
package com.aldevex.agenttools;

import static com.aldevex.agenttools.AgentApp.waitFor;
import static com.aldevex.agenttools.AgentApp.waitForFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.activities.MapActivity;
import com.aldevex.fragments.AgentRosterFragment;
import com.aldevex.views.ContactMenuOption;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The agent roster from the contact menu (an agent's Agent Roster, a visitor's Find an Agent);
 * picking an agent brands the app with that agent.
 */
@RunWith(RobolectricTestRunner.class)
public class AgentRosterTest
{
    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * Stays null if a test fails before openMap returns; AgentApp.close skips null.
     */
    private ActivityController<MapActivity> map;

    @After
    public void closeMap()
    {
        AgentApp.close(map);
    }

    /**
     * Builds each row through the adapter with no view to reuse, so the names can be read even
     * when rows are not laid out on screen; the roster's view must already exist.
     */
    private static List<String> names(Fragment roster)
    {
        List<String> names = new ArrayList<String>();
        ListView list = (ListView) roster.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.agent_item_name)).getText().toString());
        }
        return names;
    }

    /** Opens the roster from the menu entry and picks the agent at the position. */
    private void pick(ContactMenuOption entry, int position) throws Exception
    {
        AgentApp.tapMenu(map.get(), entry);
        Fragment roster = waitForFragment(map.get(), AgentRosterFragment.TAG);
        assertNotNull(roster);
        // The roster loads from the stub server, so the order is compared only once all three rows
        // are there.
        assertTrue(waitFor(() -> names(roster).size() == 3));
        assertEquals("[Jordan Reyes, Priya Nair, Sam Okafor]", names(roster).toString());

        ListView list = (ListView) roster.getView().findViewById(android.R.id.list);
        // The position is passed as the item id too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Idling lets the click show its confirmation dialog before the latest dialog is fetched.
        AgentApp.idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void pickedAgentBrandsTheApp() throws Exception
    {
        AgentApp.signIn("jreyes", "sunset42");
        map = AgentApp.openMap();
        // Position 1 is Priya Nair in the order asserted above, hence A102 below.
        pick(ContactMenuOption.AgentRoster, 1);

        // The id and the roster's closing are awaited together, since both can follow the
        // confirmation later.
        assertTrue(waitFor(() -> "A102".equals(BaseApplication.getAppPrefs().getString("agentId", ""))
                && AgentApp.fragment(map.get(), AgentRosterFragment.TAG) == null));
        assertEquals("Priya Nair", BaseApplication.getAppPrefs().getString("agentName", ""));
        // The header can update after the prefs do, so it is waited on rather than read once.
        assertTrue(waitFor(() -> "Priya Nair".equals(
                ((TextView) map.get().findViewById(R.id.agent_header_name)).getText().toString())));
        // the search context the stand-in gives the account branded with that agent
        assertTrue(waitFor(() -> BaseApplication.getAppPrefs().getString("searchContext", "").endsWith("-A102")));
    }

    /**
     * A visitor's account has no search context on the server; the app is branded all the same.
     */
    @Test
    public void visitorFindsAnAgent() throws Exception
    {
        // With no sign-in the map runs for a visitor, whose contact menu has the Find an Agent
        // entry.
        map = AgentApp.openMap();
        // Position 2 is Sam Okafor, hence A103.
        pick(ContactMenuOption.FindAnAgent, 2);

        assertTrue(waitFor(() -> "A103".equals(BaseApplication.getAppPrefs().getString("agentId", ""))
                && AgentApp.fragment(map.get(), AgentRosterFragment.TAG) == null));
        assertEquals("Sam Okafor", ((TextView) map.get().findViewById(R.id.agent_header_name)).getText().toString());
        // Once the app is branded, the menu shows Show Agent Profile and drops Find an Agent.
        ViewGroup items = (ViewGroup) map.get().findViewById(R.id.contact_menu_items);
        assertNotNull(items.findViewWithTag(ContactMenuOption.ShowAgentProfile));
        assertNull(items.findViewWithTag(ContactMenuOption.FindAnAgent));
    }
}
