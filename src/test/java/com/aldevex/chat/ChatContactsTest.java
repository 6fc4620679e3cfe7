/*
 * Drives the chat's new-message flow for a signed-in user, with device contacts supplied through
 * DeviceContacts. Setup resets chat state, signs in, and adds three phone rows for two contact
 * ids; teardown shuts those contacts down. One test grants READ_CONTACTS, picks a contact, sends a
 * message, and then checks the new conversation on the server. The other test starts without the
 * permission and walks through the request, a denial and a grant. Both tests open the map first
 * and build the chat activity from the intent its chat button returns. Both destroy the two
 * controllers at the end, chat first.
 */
package com.aldevex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.activities.ChatContainerActivity;
import com.aldevex.activities.MapActivity;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatContactsTest
{
    @Rule
    public StubServerRule stub = new StubServerRule();

    private Application app;
    /**
     * Installed fresh in setUp and shut down in tearDown, so its rows never carry into the next
     * test.
     */
    private DeviceContacts contacts;

    @Before
    public void setUp() throws Exception
    {
        ChatScreen.resetChatState();
        ChatScreen.signIn();
        app = RuntimeEnvironment.getApplication();
        contacts = DeviceContacts.install();
        // Three rows for two contact ids, with Lee Tran holding a mobile and a work number under
        // id 2. The picker is later expected to list 2 entries, not 3.
        contacts.addPhone(1, "Dana Whitfield", "503-555-0142", Phone.TYPE_MOBILE);
        contacts.addPhone(2, "Lee Tran", "503-555-0177", Phone.TYPE_MOBILE);
        contacts.addPhone(2, "Lee Tran", "503-555-0178", Phone.TYPE_WORK);
    }

    @After
    public void tearDown()
    {
        contacts.shutdown();
    }

    /** A new message's recipient is picked from the device contacts and gets the message. */
    @Test
    public void messageADeviceContact() throws Exception
    {
        // Granted before the chat opens, so the picker can read contacts as soon as it is shown.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ActivityController<MapActivity> map = ChatScreen.openMap();
        // The chat activity is built from the exact intent the map's chat button produced.
        ActivityController<ChatContainerActivity> chat = Robolectric.buildActivity(ChatContainerActivity.class, ChatScreen.tapChat(map.get())).setup();
        ChatContainerActivity activity = chat.get();
        // The chat manager loads asynchronously; waitFor polls until it reports that it is
        // initialised.
        assertTrue(ChatScreen.waitFor(() -> ChatManager.getInstance().isInitialized()));

        // a new message offers the people of recent conversations, and the device's contacts
        activity.findViewById(R.id.chat_list_compose).performClick();
        // After compose, exactly one recent contact must be visible before the test adds a
        // participant from the device.
        assertTrue(ChatScreen.waitFor(() -> {
            ListView recent = activity.findViewById(R.id.chat_recent_contacts);
            return recent != null && recent.getVisibility() == View.VISIBLE && recent.getAdapter().getCount() == 1;
        }));
        activity.findViewById(R.id.chat_add_participant).performClick();
        ChatScreen.settle();
        ListView list = activity.findViewById(R.id.chat_contact_list);
        // Two entries from the three phone rows added in setUp.
        assertTrue(ChatScreen.waitFor(() -> list.getAdapter().getCount() == 2));
        // A ListView has child views only after a layout pass, so getChildAt(0) needs this call
        // first.
        ChatScreen.layout(activity);
        assertEquals("Dana Whitfield", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        // Picks the first entry, Dana Whitfield, which starts a conversation with someone new.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ChatScreen.settle();

        // Passes if no dialog was shown, or if the latest dialog's title is not the error string.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse("no error after picking someone new",
                shown != null && activity.getString(R.string.error).contentEquals(shadowOf(shown).getTitle()));
        EditText input = activity.findViewById(R.id.chat_message_input);
        input.setText("Hi Dana, here is the listing I mentioned");
        activity.findViewById(R.id.chat_send_button).performClick();
        // Sending to a new recipient adds a second conversation beside the existing one.
        assertTrue(ChatScreen.waitFor(() -> ChatManager.getInstance().getConversations().size() == 2));
        // Read from the server directly, not from ChatManager's copy.
        List<ChatConversation> onServer = ChatService.create().getConversations().getResult();
        assertEquals(2, onServer.size());
        // Every field empty except the phone, so a match must come from Dana's number alone.
        ChatParticipant dana = new ChatParticipant("", "", "", "", "503-555-0142");
        // The new conversation is expected first in the server's list.
        assertTrue(onServer.get(0).getRecipients().stream().anyMatch(dana::equals));
        // someone known by phone and email is the same participant, in a set, as by email alone
        assertTrue(new HashSet<ChatParticipant>(Arrays.asList(new ChatParticipant("", "Dana", "Whitfield", "dana@example.com", "503-555-0142")))
                .contains(new ChatParticipant("", "", "", "dana@example.com", "")));
        // The server records the text just sent as the new conversation's last message.
        assertEquals("Hi Dana, here is the listing I mentioned", onServer.get(0).getLastMessageText());

        // The activities are torn down in reverse order of creation.
        chat.pause().stop().destroy();
        map.pause().stop().destroy();
    }

    /**
     * Without the contacts permission the picker lists no one and offers to ask (request code 2);
     * a denial leaves it so, a grant loads the contacts.
     */
    @Test
    public void contactsWaitForThePermission() throws Exception
    {
        // READ_CONTACTS is never granted up to this point, so the picker opens without access.
        ActivityController<MapActivity> map = ChatScreen.openMap();
        ActivityController<ChatContainerActivity> chat = Robolectric.buildActivity(ChatContainerActivity.class, ChatScreen.tapChat(map.get())).setup();
        ChatContainerActivity activity = chat.get();
        assertTrue(ChatScreen.waitFor(() -> ChatManager.getInstance().isInitialized()));
        activity.findViewById(R.id.chat_list_compose).performClick();
        ChatScreen.settle();
        activity.findViewById(R.id.chat_add_participant).performClick();
        ChatScreen.settle();

        ListView list = activity.findViewById(R.id.chat_contact_list);
        View ask = activity.findViewById(R.id.chat_contact_permission);
        // Without the permission, the ask view is shown, the list is empty, and the empty-state
        // view stays hidden.
        assertEquals(View.VISIBLE, ask.getVisibility());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.chat_contact_empty).getVisibility());

        ask.performClick();
        ChatScreen.settle();
        // Clicking the ask view must request READ_CONTACTS with request code 2.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);

        // denied: the picker stays as it was; granted: the contacts load
        activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        ChatScreen.settle();
        assertEquals(View.VISIBLE, ask.getVisibility());
        assertEquals(0, list.getAdapter().getCount());
        // The shadow grants the permission first, then the granted result is delivered. Contacts
        // load, 2 entries, and the ask view goes away.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(ChatScreen.waitFor(() -> list.getAdapter().getCount() == 2));
        assertEquals(View.GONE, ask.getVisibility());

        chat.pause().stop().destroy();
        map.pause().stop().destroy();
    }
}
