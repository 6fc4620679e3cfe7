/*
 * Tests the Contact Us form opened from the drawer menu. It sends a message to the office or app
 * feedback, and the server's records of each must then hold the text. Incomplete forms are refused
 * with field errors and send nothing. A send that fails because the server is down is reported in
 * a dialog, and the form stays open. The open and fill helpers reopen the form through the menu
 * and overwrite all three fields.
 */
package com.aldevex.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.activities.MapActivity;
import com.aldevex.fragments.ContactUsFragment;
import com.aldevex.views.ContactMenuOption;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/**
 * Contact Us from the drawer menu sends a message to the office or feedback on the app.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactUsTest
{
    @Rule
    public StubServerRule stub = new StubServerRule();

    @After
    public void closeScreens()
    {
        Screens.closeAll();
    }

    @Test
    public void messageAndFeedbackReachTheServer() throws Exception
    {
        MapActivity activity = Screens.openMap().get();
        // The test polls these records after sending, so it relies on them filling in as the
        // server receives posts.
        List<Map<String, String>> messages = Screens.serverRecord(stub.server, "contactMessages");
        List<String> feedback = Screens.serverRecord(stub.server, "feedback");

        View form = open(activity);
        fill(form, "Ana Lima", "ana@example.com", "Is 12 Oak St still for sale?");
        form.findViewById(R.id.btn_contact_send).performClick();
        // waitFor returns whether the condition came true, and the assert turns a timeout into a
        // failure.
        assertTrue(Screens.waitFor(() -> messages.size() == 1));
        assertEquals("ana@example.com", messages.get(0).get("email_address"));
        assertEquals("Is 12 Oak St still for sale?", messages.get(0).get("message"));
        // A successful send closes the form; it is waited for because the close follows the
        // server's reply.
        assertTrue(Screens.waitFor(() -> Screens.fragment(activity, ContactUsFragment.class) == null));
        assertEquals(activity.getString(R.string.contact_sent), ShadowToast.getTextOfLatestToast());

        // The first form closed, so the form is reopened through the menu for the feedback send.
        form = open(activity);
        ((RadioButton) form.findViewById(R.id.radio_app_feedback)).setChecked(true);
        ((EditText) form.findViewById(R.id.contact_message)).setText("Great map.");
        form.findViewById(R.id.btn_contact_send).performClick();
        // Feedback is recorded as plain strings, not as field maps like the contact messages.
        assertTrue(Screens.waitFor(() -> feedback.contains("Great map.")));
    }

    @Test
    public void incompleteFormsAreRefusedAndAFailedSendIsReported() throws Exception
    {
        MapActivity activity = Screens.openMap().get();
        List<Map<String, String>> messages = Screens.serverRecord(stub.server, "contactMessages");
        View form = open(activity);

        // A message of only spaces counts as empty and sets an error on the message field.
        fill(form, "Ana Lima", "ana@example.com", "   ");
        form.findViewById(R.id.btn_contact_send).performClick();
        assertNotNull(((TextView) form.findViewById(R.id.contact_message)).getError());
        // An email with no @ is refused on the email field.
        fill(form, "Ana Lima", "ana.example.com", "Hello");
        form.findViewById(R.id.btn_contact_send).performClick();
        assertNotNull(((TextView) form.findViewById(R.id.contact_email)).getError());
        // Idling first lets any queued send run, so the empty list means nothing was posted.
        Screens.idle();
        assertTrue("nothing sent", messages.isEmpty());

        // The server is stopped so that the next valid send fails.
        stub.server.stop();
        fill(form, "Ana Lima", "ana@example.com", "Hello");
        form.findViewById(R.id.btn_contact_send).performClick();
        assertTrue(Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertNotNull("the form stays open", Screens.fragment(activity, ContactUsFragment.class));
        // No toast means the failure did not pass as a success.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    private static View open(MapActivity activity)
    {
        Screens.tapMenu(activity, ContactMenuOption.ContactUs);
        return Screens.fragment(activity, ContactUsFragment.class).getView();
    }

    /**
     * All three fields are set each time, so earlier entries are replaced rather than kept.
     */
    private static void fill(View form, String name, String email, String message)
    {
        ((EditText) form.findViewById(R.id.contact_name)).setText(name);
        ((EditText) form.findViewById(R.id.contact_email)).setText(email);
        ((EditText) form.findViewById(R.id.contact_message)).setText(message);
    }
}
