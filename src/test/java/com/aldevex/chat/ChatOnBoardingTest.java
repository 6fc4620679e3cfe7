package com.aldevex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.activities.ChatContainerActivity;
import com.aldevex.activities.ChatOnBoardingActivity;
import com.aldevex.activities.MapActivity;
import com.aldevex.favorites.SessionManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ChatOnBoardingTest
{
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Before
    public void setUp() throws Exception
    {
        ChatScreen.resetChatState();
    }

    /** J43: without a saved login the chat opens on-boarding, which signs the user in. */
    @Test
    public void signInThroughOnBoarding() throws Exception
    {
        ActivityController<MapActivity> map = ChatScreen.openMap();
        ActivityController<ChatContainerActivity> chat = Robolectric.buildActivity(ChatContainerActivity.class, ChatScreen.tapChat(map.get())).setup();
        ShadowActivity chatShadow = shadowOf(chat.get());
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        assertTrue(ChatScreen.waitFor(() -> (started[0] = chatShadow.getNextStartedActivityForResult()) != null));
        assertEquals(99, started[0].requestCode);
        assertEquals(ChatOnBoardingActivity.class.getName(), started[0].intent.getComponent().getClassName());

        ActivityController<ChatOnBoardingActivity> onBoarding = Robolectric.buildActivity(ChatOnBoardingActivity.class, started[0].intent).setup();
        ChatOnBoardingActivity activity = onBoarding.get();
        ChatScreen.layout(activity);
        ViewGroup buttons = activity.findViewById(R.id.chat_button_container);
        assertTrue(ChatScreen.waitFor(() -> buttons.getChildCount() == 2));
        assertEquals("I have an account", ((TextView) buttons.getChildAt(0)).getText().toString());
        buttons.getChildAt(0).performClick();

        answer(activity, ChatScreen.EMAIL);
        answer(activity, ChatScreen.PASSWORD);
        assertTrue(ChatScreen.waitFor(activity::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(SessionManager.isLoggedIn());
        assertFalse(ChatManager.getInstance().isOffline());

        // back in the chat, the list loads with the new login
        chatShadow.receiveResult(started[0].intent, Activity.RESULT_OK, null);
        assertTrue(ChatScreen.waitFor(() -> ChatManager.getInstance().isInitialized()));
        assertEquals(1, ChatManager.getInstance().getConversations().size());

        onBoarding.pause().stop().destroy();
        chat.pause().stop().destroy();
        map.pause().stop().destroy();
    }

    private static void answer(Activity activity, String text) throws InterruptedException
    {
        EditText input = activity.findViewById(R.id.chat_message_input);
        assertTrue(ChatScreen.waitFor(() -> input.getVisibility() == android.view.View.VISIBLE));
        input.setText(text);
        activity.findViewById(R.id.chat_send_button).performClick();
    }
}
