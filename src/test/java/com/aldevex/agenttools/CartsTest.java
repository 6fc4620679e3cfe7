/*
 * Robolectric tests of the MLS carts screen, run against the StubServerRule server. Before each
 * test, signIn signs in and opens the map activity, and closeMap closes that activity afterwards.
 * Two tests reach the carts through openCarts, which returns the carts fragment only after its
 * rows have loaded. The tests check the cart labels with their counts, and check that picking a
 * cart or a contact's cart changes which listing ids the map shows. A third test drops the MLS
 * session first and checks that the security PIN screen brings the carts back.
 */
package com.aldevex.agenttools;

import static com.aldevex.agenttools.AgentApp.listedIds;
import static com.aldevex.agenttools.AgentApp.rows;
import static com.aldevex.agenttools.AgentApp.tapRow;
import static com.aldevex.agenttools.AgentApp.waitFor;
import static com.aldevex.agenttools.AgentApp.waitForFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;

import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.activities.MapActivity;
import com.aldevex.fragments.MlsCartsFragment;
import com.aldevex.fragments.MlsContactsFragment;
import com.aldevex.fragments.MlsSecurityPinFragment;
import com.aldevex.http.BaseHttpService;
import com.aldevex.security.credentials.CredentialStore;
import com.aldevex.views.ContactMenuOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

/**
 * The agent's MLS carts with their counts and a cart's listings on the map screen; and the
 * contact cart a user picks from the carts screen's contact list; the carts after
 * the MLS session is lost, opened again with the PIN.
 */
@RunWith(RobolectricTestRunner.class)
public class CartsTest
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
     * Waits first for the fragment under the carts tag and then for at least one row, so callers
     * can read rows without racing the asynchronous load. If either wait fails, the test fails on
     * the assertion.
     */
    private Fragment openCarts() throws Exception
    {
        AgentApp.tapMenu(map.get(), ContactMenuOption.MlsCarts);
        Fragment carts = waitForFragment(map.get(), MlsCartsFragment.TAG);
        assertNotNull(carts);
        assertTrue(waitFor(() -> rows(carts).size() > 0));
        return carts;
    }

    @Test
    public void cartsShowCountsAndACartsListings() throws Exception
    {
        Fragment carts = openCarts();
        // The labels are compared as one string, so order matters: four carts, each with its count
        // in parentheses, and then the row that leads to contact carts.
        assertEquals("[Single-Family (2), Multi-Family (0), Lots & Land (0), Commercial (0), View Contact Carts]", rows(carts).toString());

        tapRow(carts, "Single-Family (2)");
        // Both sides are turned into TreeSets, so the map may list the two ids in any order, but
        // it must list exactly those two.
        assertTrue(waitFor(() -> new TreeSet<String>(listedIds(map.get())).equals(new TreeSet<String>(Arrays.asList("LK3001", "LK3008")))));
    }

    /** With the MLS session gone (cookies lost), the right PIN opens it again and the carts load. */
    @Test
    public void pinReopensTheLostMlsSession() throws Exception
    {
        // Stores a PIN, marks it inactive, persists the cached password and resets cookies. The
        // next MLS request then finds no session, so the menu opens the PIN fragment instead of
        // the carts.
        CredentialStore.setSecurityPin("2580");
        CredentialStore.setSecurityPinInactive(true);
        CredentialStore.persistCachedPassword();
        BaseHttpService.resetCookies(true);

        AgentApp.tapMenu(map.get(), ContactMenuOption.MlsCarts);
        Fragment pin = waitForFragment(map.get(), MlsSecurityPinFragment.TAG);
        int[] digits = {R.id.pin_number_1, R.id.pin_number_2, R.id.pin_number_3, R.id.pin_number_4};
        // Types one character into each of the four PIN fields; substring(i, i + 1) takes the i-th
        // character, so i = 2 yields the third digit.
        for (int i = 0; i < 4; i++)
        {
            AgentApp.type(pin, digits[i], "2580".substring(i, i + 1));
        }
        // Looked up without waiting; the wait below then requires all five rows, which shows the
        // reopened session loaded the carts.
        Fragment carts = AgentApp.fragment(map.get(), MlsCartsFragment.TAG);
        assertTrue(waitFor(() -> rows(carts).size() == 5));
    }

    @Test
    public void pickedContactsCartIsShown() throws Exception
    {
        Fragment carts = openCarts();
        tapRow(carts, "View Contact Carts");
        Fragment contacts = waitForFragment(map.get(), MlsContactsFragment.TAG);
        assertTrue(waitFor(() -> rows(contacts).size() == 2));

        tapRow(contacts, "Dana Whitfield");
        assertTrue(waitFor(() -> listedIds(map.get()).equals(Collections.singletonList("LK3010"))));
        // The contacts fragment must have been removed after the pick, not merely hidden behind
        // the map.
        assertNull(AgentApp.fragment(map.get(), MlsContactsFragment.TAG));
    }
}
