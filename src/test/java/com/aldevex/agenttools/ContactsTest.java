/*
 * Robolectric tests of the MLS contacts screens against the StubServerRule server, each starting
 * signed in on the map activity. openContacts is used by three tests and returns the contacts
 * fragment once rows exist. Each test drives one flow: view and edit a contact, add a contact
 * after a failed validation, delete a contact, recover a lost session with the password, or reach
 * contacts through the tablet account pane and the MLS account screen. Changes are checked both in
 * the UI and by reading the server's contact index with serverGet.
 */
package com.aldevex.agenttools;

import static com.aldevex.agenttools.AgentApp.click;
import static com.aldevex.agenttools.AgentApp.rows;
import static com.aldevex.agenttools.AgentApp.serverGet;
import static com.aldevex.agenttools.AgentApp.tapRow;
import static com.aldevex.agenttools.AgentApp.text;
import static com.aldevex.agenttools.AgentApp.type;
import static com.aldevex.agenttools.AgentApp.waitFor;
import static com.aldevex.agenttools.AgentApp.waitForFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.view.View;

import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.activities.MapActivity;
import com.aldevex.fragments.ContactDetailFragment;
import com.aldevex.fragments.MlsContactsFragment;
import com.aldevex.fragments.MyAccountDialogFragment;
import com.aldevex.fragments.UserAccountFragment;
import com.aldevex.http.BaseHttpService;
import com.aldevex.views.ContactMenuOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;

/**
 * The agent's MLS contacts, opened from the map screen's contact menu (My Contacts), or on a
 * tablet from the account pane.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest
{
    /**
     * Tag that the add/edit contact form is found under; the edit, add and both delete flows all
     * look it up.
     */
    private static final String EDIT_TAG = "u";
    /**
     * Tag of the prompt that asks for the MLS password after the session cookies are gone.
     */
    private static final String MLS_LOGIN_TAG = "ak";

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
     * Opens My Contacts from the contact menu, then waits for the fragment and for its first rows,
     * so callers never see an empty list that is still loading.
     */
    private Fragment openContacts() throws Exception
    {
        AgentApp.tapMenu(map.get(), ContactMenuOption.MyContacts);
        Fragment contacts = waitForFragment(map.get(), MlsContactsFragment.TAG);
        assertNotNull(contacts);
        assertTrue(waitFor(() -> rows(contacts).size() > 0));
        return contacts;
    }

    @Test
    public void contactIsShownAndEdited() throws Exception
    {
        Fragment contacts = openContacts();
        // Comparing the string form checks both which contacts appear and their order.
        assertEquals("[Alex Moreno, Dana Whitfield]", rows(contacts).toString());

        tapRow(contacts, "Alex Moreno");
        Fragment details = waitForFragment(map.get(), ContactDetailFragment.TAG3);
        assertEquals("Alex Moreno", text(details, R.id.contact_name));
        assertEquals("alex.moreno@example.com", text(details, R.id.contact_email));

        // The edit form opens prefilled; the last name is replaced and saved, and the result is
        // then checked in three places.
        click(details, R.id.btn_edit_contact);
        Fragment edit = waitForFragment(map.get(), EDIT_TAG);
        assertEquals("Moreno", text(edit, R.id.last_name_field));
        type(edit, R.id.last_name_field, "Moreno-Diaz");
        click(edit, R.id.btn_save_contact);

        // The list is refreshed first; the details fragment is then looked up again, because the
        // saved contact's details are expected to show the new name.
        assertTrue(waitFor(() -> rows(contacts).contains("Alex Moreno-Diaz")));
        Fragment saved = waitForFragment(map.get(), ContactDetailFragment.TAG3);
        assertEquals("Alex Moreno-Diaz", text(saved, R.id.contact_name));
        // Checks that the edit reached the server. The surrounding quotes make the check match a
        // whole JSON string value, not just a part of a longer value.
        assertTrue(serverGet("/mlsapi/contacts/demo/index", "jreyes", "sunset42").contains("\"Moreno-Diaz\""));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletAccountPaneOpensContacts() throws Exception
    {
        // Under the sw600dp-land qualifier, the more button shows the account pane inside the map
        // activity rather than a separate screen.
        assertTrue(map.get().findViewById(R.id.nav_menu_more).performClick());
        AgentApp.idle();
        View pane = map.get().findViewById(R.id.user_account_view);
        assertEquals(View.VISIBLE, pane.getVisibility());
        View row = AgentApp.findText(pane, map.get().getString(R.string.menu_my_contacts));
        assertNotNull(row);
        assertTrue(row.performClick());
        AgentApp.idle();

        Fragment contacts = waitForFragment(map.get(), MlsContactsFragment.TAG);
        assertNotNull(contacts);
        // The contacts fragment's view must sit in the account pane's fragment container, which
        // confirms it opened inside the pane.
        assertEquals(R.id.user_account_fragment_container, ((View) contacts.getView().getParent()).getId());
        assertTrue(waitFor(() -> rows(contacts).equals(Arrays.asList("Alex Moreno", "Dana Whitfield"))));
        // The tapped pane row stays selected, marking which section the pane is showing.
        assertTrue(row.isSelected());
    }

    @Test
    public void endedMlsSessionAsksForThePasswordThenLoads() throws Exception
    {
        // Resetting cookies ends the MLS session, so the menu shows the password prompt instead of
        // the list.
        BaseHttpService.resetCookies(true);
        AgentApp.tapMenu(map.get(), ContactMenuOption.MyContacts);
        Fragment prompt = waitForFragment(map.get(), MLS_LOGIN_TAG);
        assertNotNull(prompt);
        // The prompt is prefilled with the signed-in username; only the password has to be typed.
        assertEquals("jreyes", text(prompt, R.id.username));
        type(prompt, R.id.password, "sunset42");
        click(prompt, R.id.login_button);

        Fragment contacts = waitForFragment(map.get(), MlsContactsFragment.TAG);
        assertTrue(waitFor(() -> rows(contacts).equals(Arrays.asList("Alex Moreno", "Dana Whitfield"))));
    }

    @Test
    public void contactWithoutNameIsRefusedThenAdded() throws Exception
    {
        Fragment contacts = openContacts();
        click(contacts, R.id.btn_add_contact);
        Fragment add = waitForFragment(map.get(), EDIT_TAG);
        type(add, R.id.email_field, "casey.lin@example.com");
        type(add, R.id.phone_cell_field, "5415550177");
        // This first save leaves the first name empty; idle() lets the click's validation run
        // before the error is read.
        click(add, R.id.btn_save_contact);
        AgentApp.idle();

        TextInputLayout firstName = (TextInputLayout) add.getView().findViewById(R.id.first_name_wrapper);
        assertEquals("First name is required", String.valueOf(firstName.getError()));
        // The rejected save must not send the contact: its email must be absent from the server's
        // index.
        assertFalse(serverGet("/mlsapi/contacts/demo/index", "jreyes", "sunset42").contains("casey.lin"));

        type(add, R.id.first_name_field, "Casey");
        type(add, R.id.last_name_field, "Lin");
        click(add, R.id.btn_save_contact);

        assertTrue(waitFor(() -> rows(contacts).contains("Casey Lin")));
        assertEquals("Casey Lin", text(waitForFragment(map.get(), ContactDetailFragment.TAG3), R.id.contact_name));
        assertTrue(serverGet("/mlsapi/contacts/demo/index", "jreyes", "sunset42").contains("casey.lin@example.com"));
    }

    @Test
    public void deletedContactLeavesListAndDetails() throws Exception
    {
        Fragment contacts = openContacts();
        tapRow(contacts, "Dana Whitfield");
        click(waitForFragment(map.get(), ContactDetailFragment.TAG3), R.id.btn_edit_contact);
        Fragment edit = waitForFragment(map.get(), EDIT_TAG);
        click(edit, R.id.btn_delete_contact);

        // The delete button raises a confirmation dialog; ShadowAlertDialog returns the most
        // recent one, and its positive button confirms the delete.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(confirm);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(waitFor(() -> rows(contacts).equals(Collections.singletonList("Alex Moreno"))));
        // Both the details fragment and the edit form must close after a delete, not only the list
        // row.
        assertNull(AgentApp.fragment(map.get(), ContactDetailFragment.TAG3));
        assertNull(AgentApp.fragment(map.get(), EDIT_TAG));
        assertFalse(serverGet("/mlsapi/contacts/demo/index", "jreyes", "sunset42").contains("Whitfield"));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void contactDeletedFromTheMlsAccountLeavesItsList() throws Exception
    {
        // Tablet path: the saved-consumer button opens the account dialog, and its MLS account
        // button opens the account fragment that lists contacts.
        assertTrue(map.get().findViewById(R.id.nav_menu_saved_consumer).performClick());
        AgentApp.idle();
        Fragment account = waitForFragment(map.get(), MyAccountDialogFragment.TAG);
        assertNotNull(account);
        click(account, R.id.mls_account_button);
        Fragment mlsAccount = waitForFragment(map.get(), UserAccountFragment.TAG3);
        assertNotNull(mlsAccount);
        assertTrue(waitFor(() -> rows(mlsAccount).size() == 2));

        // Here, tapping a contact opens the edit form directly, with no details step, so the
        // delete button is pressed at once.
        tapRow(mlsAccount, "Dana Whitfield");
        click(waitForFragment(map.get(), EDIT_TAG), R.id.btn_delete_contact);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(waitFor(() -> rows(mlsAccount).equals(Collections.singletonList("Alex Moreno"))));
        assertNull(AgentApp.fragment(map.get(), EDIT_TAG));
    }
}
