package com.aldevex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.activities.ChatContainerActivity;
import com.aldevex.activities.MapActivity;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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

    @Test
    public void listOpenSendReadDelete() throws Exception
    {
        ActivityController<MapActivity> map = ChatScreen.openMap();
        Intent intent = ChatScreen.tapChat(map.get());
        assertEquals(ChatContainerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ChatContainerActivity> chat = Robolectric.buildActivity(ChatContainerActivity.class, intent).setup();
        ChatContainerActivity activity = chat.get();
        assertTrue(ChatScreen.waitFor(() -> ChatManager.getInstance().isInitialized()));
        RecyclerView list = activity.findViewById(R.id.chat_list_recycler);
        ChatScreen.layout(activity);
        assertEquals(1, list.getAdapter().getItemCount());
        ChatConversation conversation = ChatManager.getInstance().getConversations().get(0);
        assertTrue(conversation.hasUnreadMessages());

        // open it: its messages load and the unread one is marked read on the server
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(ChatScreen.waitFor(() -> activity.findViewById(R.id.chat_recycler_view) != null
                && ((RecyclerView) activity.findViewById(R.id.chat_recycler_view)).getAdapter().getItemCount() == 3));
        assertTrue(ChatScreen.waitFor(() -> !ChatManager.getInstance().getConversations().get(0).hasUnreadMessages()));

        // send
        EditText input = activity.findViewById(R.id.chat_message_input);
        input.setText("See you Saturday");
        activity.findViewById(R.id.chat_send_button).performClick();
        RecyclerView messages = activity.findViewById(R.id.chat_recycler_view);
        assertTrue(ChatScreen.waitFor(() -> messages.getAdapter().getItemCount() == 4));


        // back on the list, reloaded from the server: the conversation ends with it, all read
        activity.onBackPressed();
        assertTrue(ChatScreen.waitFor(() -> ChatManager.getInstance().getConversations().get(0) != conversation));
        ChatConversation reloaded = ChatManager.getInstance().getConversations().get(0);
        assertEquals("See you Saturday", String.valueOf(reloaded.getLastMessageText()));
        assertFalse(reloaded.hasUnreadMessages());

        // edit, check the row, delete: the server no longer lists it
        ChatScreen.layout(activity);
        TextView edit = activity.findViewById(R.id.chat_list_edit);
        edit.performClick();
        ChatScreen.layout(activity);
        RecyclerView rows = activity.findViewById(R.id.chat_list_recycler);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        edit.performClick();
        assertTrue(ChatScreen.waitFor(() -> ChatManager.getInstance().getConversations().isEmpty()));
        assertTrue(ChatService.create().getConversations().getResult().isEmpty());

        chat.pause().stop().destroy();
        map.pause().stop().destroy();
    }
}
