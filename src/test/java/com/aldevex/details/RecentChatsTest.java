/*
 * ChatManager's singleton is cleared, and a logged-in consumer is seeded in preferences before the
 * details screen opens. Pressing the chat button shows a strip whose list starts with a "New"
 * entry, followed by one entry for each conversation. Clicking a conversation starts the chat
 * activity and records the listing as the one to share.
 */
package com.aldevex.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.activities.ChatContainerActivity;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.chat.ChatManager;
import com.aldevex.listingdetails.views.ChatListAdapter;
import com.aldevex.search.HomeAnnotation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * The details screen's chat button shows the signed-in user's recent chats from the stand-in
 * beside a new chat, and a chat opens with the listing to share.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentChatsTest
{
    static final String EMAIL = "casey.morgan@example.com";

    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void recentChatsShownAndOpened() throws Exception
    {
        // The static "instance" field is set to null through reflection. Static state outlives a
        // single test in the same JVM, so an instance left there by an earlier test is dropped.
        Field chat = ChatManager.class.getDeclaredField("instance");
        chat.setAccessible(true);
        chat.set(null, null);
        // what the app keeps after a consumer login
        BaseApplication.getAppPrefs().edit().putString("username", EMAIL).putString("email", EMAIL)
                .putString("password", "harbor5").putBoolean("loggedIn", true).commit();
        HomeAnnotation listing = DetailsScreen.searchListing();
        ListingDetailsActivity details = DetailsScreen.openLoaded(listing);

        details.findViewById(R.id.btn_property_chat).performClick();
        View strip = details.findViewById(R.id.chat_with_container);
        assertEquals(View.VISIBLE, strip.getVisibility());
        RecyclerView chats = details.findViewById(R.id.chat_recycler_view);
        // The adapter's loaded flag is polled before any counts are compared. Layout then gives
        // the first rows view holders.
        assertTrue(DetailsScreen.waitFor(() -> ((ChatListAdapter) chats.getAdapter()).isLoaded()));
        DetailsScreen.layout(details);
        assertTrue(ChatManager.getInstance().getConversations().size() > 0);
        // The extra item is the "New" entry at position 0, which shifts each conversation down one
        // place: conversation 0 is shown at position 1.
        assertEquals(ChatManager.getInstance().getConversations().size() + 1, chats.getAdapter().getItemCount());
        assertEquals("New", ((TextView) chats.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title)).getText().toString());
        // The row title is the display name of the first recipient in the conversation's recipient
        // collection.
        String name = ChatManager.getInstance().getConversations().get(0).getRecipients().iterator().next().getDisplayName();
        assertEquals(name, ((TextView) chats.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.title)).getText().toString());

        chats.findViewHolderForAdapterPosition(1).itemView.performClick();
        DetailsScreen.layout(details);
        Intent open = shadowOf(details).getNextStartedActivity();
        assertEquals(ChatContainerActivity.class.getName(), open.getComponent().getClassName());
        // The opened chat is identified by the conversation's chat-to URL in the
        // "selectedConversation" extra. ChatManager keeps the current listing as its shared
        // property.
        assertEquals(ChatManager.getInstance().getConversations().get(0).getChatToUrl(), open.getStringExtra("selectedConversation"));
        assertEquals(listing.getListingId(), ChatManager.getInstance().getSharedProperty().getListingId());
        // The strip's visibility is polled rather than checked once.
        assertTrue(DetailsScreen.waitFor(() -> strip.getVisibility() == View.GONE));
    }
}
