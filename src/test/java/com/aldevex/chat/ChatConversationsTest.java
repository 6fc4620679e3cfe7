/*
 * Walks a signed-in chat through its screens: the conversation list; an open conversation with
 * sending, reading and paging back; deletion from the list; the map's unread dot; the tablet
 * two-pane layout; and a shared listing sent and read back. Each test resets chat state, signs in,
 * opens the map, and builds the chat activity from the intent its chat button gives. This also
 * checks which container the button picks for a phone or a tablet. UI changes arrive
 * asynchronously, so each check on them goes through ChatScreen.waitFor. Layout runs before any
 * view holder is looked up. Several checks read the server through ChatService.create() instead of
 * relying on ChatManager's copy.
 */
package com.aldevex.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.aldevex.FilterCriteria;
import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.activities.ChatContainerActivity;
import com.aldevex.activities.ChatContainerTabletActivity;
import com.aldevex.activities.MapActivity;
import com.aldevex.chat.adapters.ConversationListAdapter;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.models.ChatProperty;
import com.aldevex.http.PropertySearchWebService;
import com.aldevex.search.HomeAnnotation;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ChatConversationsTest
{
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Before
    public void setUp() throws Exception
    {
        ChatScreen.resetChatState();
        ChatScreen.signIn();
    }

    /**
     * The chat button opens the conversation list from the server; a conversation opens with
     * its messages and is read, a reply goes to the server, and edit deletes the conversation.
     */
    @Test
    public void listOpenSendReadDelete() throws Exception
    {
        ActivityController<MapActivity> map = ChatScreen.openMap();
        Intent intent = ChatScreen.tapChat(map.get());
        // On the default phone configuration, the button targets the single-pane container.
        assertEquals(ChatContainerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ChatContainerActivity> chat = Robolectric.buildActivity(ChatContainerActivity.class, intent).setup();
        ChatContainerActivity activity = chat.get();
        assertTrue(ChatScreen.waitFor(() -> ChatManager.getInstance().isInitialized()));
        RecyclerView list = activity.findViewById(R.id.chat_list_recycler);
        ChatScreen.layout(activity);
        // The server has one conversation for this user, and it starts with unread messages.
        assertEquals(1, list.getAdapter().getItemCount());
        ChatConversation conversation = ChatManager.getInstance().getConversations().get(0);
        assertTrue(conversation.hasUnreadMessages());

        // open it: its messages load and the unread one is marked read on the server
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The conversation's view exists only once it is opened, hence the null check. Its 3
        // messages load, and a second wait sees the conversation marked read.
        assertTrue(ChatScreen.waitFor(() -> activity.findViewById(R.id.chat_recycler_view) != null
                && ((RecyclerView) activity.findViewById(R.id.chat_recycler_view)).getAdapter().getItemCount() == 3));
        assertTrue(ChatScreen.waitFor(() -> !ChatManager.getInstance().getConversations().get(0).hasUnreadMessages()));

        // reply
        EditText input = activity.findViewById(R.id.chat_message_input);
        // Sending adds the reply to the open conversation, so its 3 rows become 4.
        input.setText("See you Saturday");
        activity.findViewById(R.id.chat_send_button).performClick();
        RecyclerView messages = activity.findViewById(R.id.chat_recycler_view);
        assertTrue(ChatScreen.waitFor(() -> messages.getAdapter().getItemCount() == 4));

        // back on the list, reloaded from the server: the conversation ends with it, all read
        activity.onBackPressed();
        // Going back reloads the list, which replaces the conversation object. Waiting for a
        // different instance detects the reload rather than reading the old copy.
        assertTrue(ChatScreen.waitFor(() -> ChatManager.getInstance().getConversations().get(0) != conversation));
        ChatConversation reloaded = ChatManager.getInstance().getConversations().get(0);
        assertEquals("See you Saturday", reloaded.getLastMessageText());
        assertFalse(reloaded.hasUnreadMessages());

        // edit, check the row, delete: the server no longer lists it
        ChatScreen.layout(activity);
        // The test clicks edit, checks the row, and clicks edit again. It then expects the
        // conversation gone from ChatManager and from the server.
        TextView edit = activity.findViewById(R.id.chat_list_edit);
        edit.performClick();
        ChatScreen.layout(activity);
        RecyclerView rows = activity.findViewById(R.id.chat_list_recycler);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        edit.performClick();
        assertTrue(ChatScreen.waitFor(() -> ChatManager.getInstance().getConversations().isEmpty()));
        // Confirmed on the server as well as in the manager.
        assertTrue(ChatService.create().getConversations().getResult().isEmpty());

        chat.pause().stop().destroy();
        map.pause().stop().destroy();
    }

    /**
     * A conversation that grew by more than a page since the list last loaded opens on its last
     * page; the header row loads the one before it.
     */
    @Test
    public void earlierMessagesLoadAPageBack() throws Exception
    {
        // 26 texts, "Update 1" to "Update 26". Added to the 3 messages already there, that makes
        // 29, more than the 25 the conversation view loads at first.
        String[] texts = new String[26];
        for (int i = 0; i < texts.length; i++)
        {
            texts[i] = "Update " + (i + 1);
        }
        ActivityController<MapActivity> map = ChatScreen.openMap();
        ActivityController<ChatContainerActivity> chat = Robolectric.buildActivity(ChatContainerActivity.class, ChatScreen.tapChat(map.get())).setup();
        ChatContainerActivity activity = chat.get();
        assertTrue(ChatScreen.waitFor(() -> ChatManager.getInstance().isInitialized()));
        ChatScreen.layout(activity);
        ((RecyclerView) activity.findViewById(R.id.chat_list_recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(ChatScreen.waitFor(() -> activity.findViewById(R.id.chat_recycler_view) != null
                && ((RecyclerView) activity.findViewById(R.id.chat_recycler_view)).getAdapter().getItemCount() == 3));
        // Opened once and left, so the list last loaded while the conversation still held 3
        // messages.
        ChatConversation opened = ChatManager.getInstance().getConversations().get(0);
        activity.onBackPressed();
        assertTrue(ChatScreen.waitFor(() -> ChatManager.getInstance().getConversations().get(0) != opened));
        // Another user sends the 26 texts to ChatScreen.EMAIL while the list is on screen,
        // bringing the server's count to 3 + 26 = 29.
        ChatScreen.sendAs("pnair", "bluebird7", ChatScreen.EMAIL, texts);
        ChatScreen.layout(activity);
        ((RecyclerView) activity.findViewById(R.id.chat_list_recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();

        // 29 on the server: the last 25 under the header row
        assertTrue(ChatScreen.waitFor(() -> activity.findViewById(R.id.chat_recycler_view) != null
                && ((RecyclerView) activity.findViewById(R.id.chat_recycler_view)).getAdapter().getItemCount() == 26));
        // The 26 rows waited for above are the header row plus the last 25 of the 29 messages.
        RecyclerView messages = activity.findViewById(R.id.chat_recycler_view);
        ChatScreen.layout(activity);
        // Scrolls to the top and lays out again, so the header row's view holder exists before it
        // is looked up.
        messages.scrollToPosition(0);
        ChatScreen.layout(activity);
        TextView header = (TextView) messages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.chat_message_text);
        assertEquals(activity.getString(R.string.chat_load_earlier), header.getText().toString());
        // Clicking the header loads the page before: 29 - 25 = 4 more messages. The header is
        // dropped, so the rows become 4 + 25 = 29.
        messages.findViewHolderForAdapterPosition(0).itemView.performClick();

        // the 4 before them, and no header once all are loaded
        assertTrue(ChatScreen.waitFor(() -> messages.getAdapter().getItemCount() == 29));
        ChatScreen.layout(activity);
        messages.scrollToPosition(0);
        ChatScreen.layout(activity);
        TextView first = (TextView) messages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.chat_message_text);
        // The top row is now the conversation's first message rather than a header.
        assertEquals("Hi Casey! I saw you saved a couple of homes in Bayview. Want to set up showings?", first.getText().toString());

        chat.pause().stop().destroy();
        map.pause().stop().destroy();
    }

    /**
     * The map's chat button shows a dot while a conversation has unread messages: from the
     * server's count when the list loads, gone once the conversation is read.
     */
    @Test
    public void unreadDotFollowsTheConversations() throws Exception
    {
        ActivityController<MapActivity> map = ChatScreen.openMap();
        // The dot lives on the map screen and is read each time the map is restarted and resumed.
        View dot = map.get().findViewById(R.id.footer_chat_indicator);
        // Hidden before the chat has loaded anything.
        assertEquals(View.GONE, dot.getVisibility());

        Intent open = ChatScreen.tapChat(map.get());
        // The map is stopped while the chat runs and is restarted after it closes, and the dot is
        // checked only after that resume.
        map.pause().stop();
        ActivityController<ChatContainerActivity> chat = Robolectric.buildActivity(ChatContainerActivity.class, open).setup();
        assertTrue(ChatScreen.waitFor(() -> ChatManager.getInstance().isInitialized()));
        chat.pause().stop().destroy();
        map.restart().resume();
        ChatScreen.settle();
        // After a load whose conversation has unread messages, the dot is visible.
        assertEquals(View.VISIBLE, dot.getVisibility());

        open = ChatScreen.tapChat(map.get());
        map.pause().stop();
        chat = Robolectric.buildActivity(ChatContainerActivity.class, open).setup();
        ChatContainerActivity activity = chat.get();
        assertTrue(ChatScreen.waitFor(() -> ChatManager.getInstance().isInitialized()));
        ChatScreen.layout(activity);
        ((RecyclerView) activity.findViewById(R.id.chat_list_recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Opening the conversation reads it; the manager's unread flag must clear before the chat
        // closes.
        assertTrue(ChatScreen.waitFor(() -> !ChatManager.getInstance().hasUnreadMessages()));
        chat.pause().stop().destroy();
        map.restart().resume();
        ChatScreen.settle();
        // With nothing left unread, the resumed map hides the dot again.
        assertEquals(View.GONE, dot.getVisibility());

        map.pause().stop().destroy();
    }

    /**
     * On a tablet the chat opens in the two-pane container: the list, and next to it (in
     * landscape) its first conversation, opened and read.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletShowsListAndConversationSideBySide() throws Exception
    {
        ActivityController<MapActivity> map = ChatScreen.openMap();
        Intent open = ChatScreen.tapChat(map.get());
        // The tablet qualifiers on this test make the chat button target the two-pane container.
        assertEquals(ChatContainerTabletActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<ChatContainerTabletActivity> chat = Robolectric.buildActivity(ChatContainerTabletActivity.class, open).setup();
        ChatContainerTabletActivity activity = chat.get();
        // In landscape, the first conversation opens by itself next to the list with its 3
        // messages, and is then marked read.
        assertTrue(ChatScreen.waitFor(() -> activity.findViewById(R.id.chat_recycler_view) != null
                && ((RecyclerView) activity.findViewById(R.id.chat_recycler_view)).getAdapter().getItemCount() == 3));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.chat_list_recycler).getVisibility());
        assertTrue(ChatScreen.waitFor(() -> !ChatManager.getInstance().hasUnreadMessages()));

        // a new message puts its row on top; a long press on the conversation under it checks
        // that conversation, though the new-message row goes away
        RecyclerView list = activity.findViewById(R.id.chat_list_recycler);
        // Compose puts a new-message row on top: 1 row becomes 2, and the existing conversation
        // moves to position 1.
        activity.findViewById(R.id.chat_list_compose).performClick();
        assertTrue(ChatScreen.waitFor(() -> list.getAdapter().getItemCount() == 2));
        ChatScreen.layout(activity);
        // A long press at position 1 must select ChatManager's first conversation, even though the
        // compose row goes away and positions shift.
        list.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        ChatConversation[] checked = ((ConversationListAdapter) list.getAdapter()).getSelectedConversations();
        assertArrayEquals(new ChatConversation[] {ChatManager.getInstance().getConversations().get(0)}, checked);

        chat.pause().stop().destroy();
        map.pause().stop().destroy();
    }

    /**
     * A shared listing goes out as the message's tags and images and is read back whole: from the
     * server's answer to the send, and when the conversation is loaded.
     */
    @Test
    public void sharedListingComesBackWhole() throws Exception
    {
        // The first home from a search with default criteria becomes the shared listing.
        HomeAnnotation home = new PropertySearchWebService().search(FilterCriteria.create()).mHomeAnnotations.get(0);
        ChatProperty shared = new ChatProperty(home);
        // Requires an MLS id, a price and at least one image, so the round-trip comparisons work
        // on real values.
        assertTrue(shared.getMlsId() > 0 && shared.getPrice() > 0 && !shared.getImageUrls().isEmpty());
        // Re-authenticates the service before the direct sends and loads below.
        ChatService.create().reauthenticate();
        ChatParticipant priya = new ChatParticipant("", "Priya", "Nair", "priya.nair@example.com", "");
        ChatMessage message = new ChatMessage(ChatManager.getCurrentParticipant(), "What do you think of this one?",
                UUID.randomUUID().toString(), shared, new Date(), null);

        // Sent straight through the service to Priya. The answer must come back DELIVERED and
        // carry the listing unchanged.
        ChatMessage sent = ChatService.create().sendMessage(message, priya).getResult();
        assertEquals(ChatMessage.DELIVERED, sent.getStatusState());
        assertSameListing(shared, sent.getProperty());

        ChatConversation conversation = new ChatConversation();
        conversation.setId(sent.getConversationId());
        // Loaded from offset 0, with only the id set. Its last message must be the one just sent,
        // already read, with the same listing.
        ChatConversation loaded = ChatService.create().getConversationMessages(conversation, 0).getResult();
        ChatMessage last = loaded.getMessages().get(loaded.getMessages().size() - 1);
        assertEquals("What do you think of this one?", last.getText());
        assertTrue(last.hasBeenRead());
        assertSameListing(shared, last.getProperty());
    }

    /**
     * Compares field by field. Baths are compared with a 0.001 tolerance as a floating-point
     * value.
     */
    private static void assertSameListing(ChatProperty expected, ChatProperty actual)
    {
        assertEquals(expected.getListingId(), actual.getListingId());
        assertEquals(expected.getMlsId(), actual.getMlsId());
        assertEquals(expected.getPrice(), actual.getPrice());
        assertEquals(expected.getBeds(), actual.getBeds());
        assertEquals(expected.getBaths(), actual.getBaths(), 0.001);
        assertEquals(expected.getAddress(), actual.getAddress());
        assertEquals(expected.getImageUrls(), actual.getImageUrls());
    }
}
