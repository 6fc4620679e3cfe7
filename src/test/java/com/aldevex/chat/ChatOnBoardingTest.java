/*
 * Covers chat on-boarding, the scripted conversation the server runs to sign a user in or up.
 * Setup only resets chat state, so with no saved login the chat screen starts
 * ChatOnBoardingActivity for a result. The tests build that activity from the captured intent,
 * answer its questions through the message input, and hand each result back by hand with
 * receiveResult. Two more tests check that a cancellable on-boarding still cancels on Back after
 * recreation, and that ChatModelMapper turns a script into a chain of actions that ends in a
 * terminator and survives a Parcel.
 */
package com.aldevex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.activities.ChatContainerActivity;
import com.aldevex.activities.ChatOnBoardingActivity;
import com.aldevex.activities.MapActivity;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.chat.on_boarding.models.OnBoardingRequest;
import com.aldevex.chat.on_boarding.models.OnBoardingTerminator;
import com.aldevex.chat.push.PushPreferences;
import com.aldevex.chat.response.ChatModelMapper;
import com.aldevex.favorites.SessionManager;
import com.aldevex.fragments.FragmentUtil;
import com.aldevex.fragments.OnBoardingFragment;
import com.aldevex.fragments.TutorialFragment;

import org.json.JSONObject;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

    /** Without a saved login the chat opens on-boarding, which signs the user in. */
    @Test
    public void signInThroughOnBoarding() throws Exception
    {
        ActivityController<MapActivity> map = ChatScreen.openMap();
        ActivityController<ChatContainerActivity> chat = Robolectric.buildActivity(ChatContainerActivity.class, ChatScreen.tapChat(map.get())).setup();
        ShadowActivity chatShadow = shadowOf(chat.get());
        // A one-element array lets the lambda store the intent it finds, since captured locals
        // must be effectively final.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        assertTrue(ChatScreen.waitFor(() -> (started[0] = chatShadow.getNextStartedActivityForResult()) != null));
        // On-boarding is started for a result with request code 99.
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
        // the email in the user's own bubble is a link in the bubble's text colour
        RecyclerView messages = activity.findViewById(R.id.chat_recycler_view);
        ChatScreen.layout(activity);
        // Ends as the last bubble whose text equals the email, or null if no bubble matches.
        TextView mine = null;
        for (int i = 0; i < messages.getChildCount(); i++)
        {
            TextView text = messages.getChildAt(i).findViewById(R.id.chat_message_text);
            mine = text != null && ChatScreen.EMAIL.contentEquals(text.getText()) ? text : mine;
        }
        // The link colour must equal the bubble's own text colour.
        assertEquals(mine.getCurrentTextColor(), mine.getLinkTextColors().getDefaultColor());
        answer(activity, ChatScreen.PASSWORD);
        // The password answer completes sign-in; on-boarding finishes with RESULT_OK and a live
        // session.
        assertTrue(ChatScreen.waitFor(activity::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(SessionManager.isLoggedIn());
        assertFalse(ChatManager.getInstance().isOffline());
        // The push token upload follows sign-in and is awaited separately.
        assertTrue(ChatScreen.waitFor(PushPreferences::isTokenSentToServer));

        // back in the chat, the list loads with the new login
        chatShadow.receiveResult(started[0].intent, Activity.RESULT_OK, null);
        // The result is handed to the chat by hand, and the chat then loads its list under the new
        // login, with 1 conversation.
        assertTrue(ChatScreen.waitFor(() -> ChatManager.getInstance().isInitialized()));
        assertEquals(1, ChatManager.getInstance().getConversations().size());

        onBoarding.pause().stop().destroy();
        chat.pause().stop().destroy();
        map.pause().stop().destroy();
    }

    /**
     * Signing up: the server's script asks for the account's details; with no name to guess
     * (contacts permission denied) the server answers the sign-up with a user error whose script
     * asks for the names, and the sign-up sent again makes the account and signs in. The script's
     * link goes back through the chat to the map screen, which opens the tutorial.
     */
    @Test
    public void signUpAsksForMissingNames() throws Exception
    {
        ActivityController<MapActivity> map = ChatScreen.openMap();
        Intent chatIntent = ChatScreen.tapChat(map.get());
        ActivityController<ChatContainerActivity> chat = Robolectric.buildActivity(ChatContainerActivity.class, chatIntent).setup();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        assertTrue(ChatScreen.waitFor(() -> (started[0] = shadowOf(chat.get()).getNextStartedActivityForResult()) != null));
        ActivityController<ChatOnBoardingActivity> onBoarding = Robolectric.buildActivity(ChatOnBoardingActivity.class, started[0].intent).setup();
        ChatOnBoardingActivity activity = onBoarding.get();
        ChatScreen.layout(activity);
        ViewGroup buttons = activity.findViewById(R.id.chat_button_container);
        assertTrue(ChatScreen.waitFor(() -> buttons.getChildCount() == 2));
        // The second button starts sign-up.
        buttons.getChildAt(1).performClick();

        // guessing the name needs the contacts: the user is asked, and says no
        String rationale = activity.getString(R.string.permission_on_boarding_contacts);
        // Before the system request, a rationale dialog must show the on-boarding contacts
        // message.
        assertTrue(ChatScreen.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && rationale.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        OnBoardingFragment fragment = (OnBoardingFragment) activity.getFragmentManager().findFragmentByTag(OnBoardingFragment.TAG);
        // Confirming the rationale, then delivering a denial straight to the fragment with request
        // code 0, leaves no name to guess from the contacts.
        fragment.onRequestPermissionsResult(0, new String[] {Manifest.permission.READ_CONTACTS}, new int[] {PackageManager.PERMISSION_DENIED});

        // With email and password given, the server's user error brings up an action sheet whose
        // first choice leads to the name questions.
        answer(activity, "jamie.lee@example.com");
        answer(activity, "porch-light-9");
        assertTrue(ChatScreen.waitFor(() -> activity.findViewById(R.id.chat_action_sheet_items) != null));
        ListView choices = activity.findViewById(R.id.chat_action_sheet_items);
        ChatScreen.layout(activity);
        choices.performItemClick(choices.getChildAt(0), 0, 0);

        // First and last name are given; the sign-up is then sent again and succeeds.
        answer(activity, "Jamie");
        answer(activity, "Lee");
        assertTrue(ChatScreen.waitFor(activity::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The username preference must hold the email, and the current participant the entered
        // full name.
        assertEquals("jamie.lee@example.com", BaseApplication.getAppPrefs().getString("username", null));
        assertEquals("Jamie Lee", ChatManager.getCurrentParticipant().getFullName());
        assertTrue(ChatScreen.waitFor(PushPreferences::isTokenSentToServer));

        // Given on-boarding's result intent, the chat finishes itself, and its own result is then
        // passed on to the map.
        shadowOf(chat.get()).receiveResult(started[0].intent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        assertTrue(chat.get().isFinishing());
        shadowOf(map.get()).receiveResult(chatIntent, Activity.RESULT_OK, shadowOf(chat.get()).getResultIntent());
        // That result makes the map show the tutorial fragment.
        assertTrue(ChatScreen.waitFor(() -> FragmentUtil.isShowing(map.get().getFragmentManager(), TutorialFragment.TAG)));

        onBoarding.pause().stop().destroy();
        chat.pause().stop().destroy();
        map.pause().stop().destroy();
    }

    /** Opened so that the user may cancel, on-boarding still cancels on Back after a rotation. */
    @Test
    public void cancellableAfterRecreation() throws Exception
    {
        // Built with two null arguments and true, the cancellable case the Back check below relies
        // on.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatOnBoardingActivity.class)
                .putExtras(ChatOnBoardingActivity.createNextActionArgs(null, null, true));
        ActivityController<ChatOnBoardingActivity> onBoarding = Robolectric.buildActivity(ChatOnBoardingActivity.class, intent).setup();
        // recreate() tears down and rebuilds the activity as a rotation would, so the cancellable
        // setting must outlive it.
        onBoarding.recreate();
        onBoarding.get().onBackPressed();
        assertTrue(onBoarding.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(onBoarding.get()).getResultCode());
    }

    /**
     * A script is a chain of steps: nested "actions" are flattened in order, an unknown step is
     * left out, the last step leads to the terminator, and the chain survives the parcel that
     * carries it to the on-boarding screen.
     */
    @Test
    public void scriptBecomesAChainOfSteps() throws Exception
    {
        // The outer "actions" holds a message, an unknown step, a nested "actions" with two steps,
        // and two requests. Flattened in order with the unknown step dropped, that gives 5 steps:
        // MESSAGE, USER_INPUT, SET_PREF, REQUEST, REQUEST_NO_SCRIPT.
        JSONObject response = new JSONObject("{\"script\":[\"actions\",[\"message\",\"Hi\"],[\"no-such-step\"],"
                + "[\"actions\",[\"user-input\",\"email\",\"Your email\",\"email\"],[\"SET_PREF\",\"username\",\"email\"]],"
                + "[\"request\",\"/login\",\"POST\"],[\"request-no-script\",\"/profile\",\"GET\"]]}");
        OnBoardingAction first = ChatModelMapper.parseScriptTerminated(response);
        List<Object> expected = Arrays.asList(OnBoardingAction.ActionType.MESSAGE, OnBoardingAction.ActionType.USER_INPUT,
                OnBoardingAction.ActionType.SET_PREF, OnBoardingAction.ActionType.REQUEST, OnBoardingAction.ActionType.REQUEST_NO_SCRIPT);
        assertEquals(expected, steps(first));

        // Written into a Parcel and read back the way an intent extra would carry it;
        // setDataPosition(0) rewinds before reading.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(first, 0);
        parcel.setDataPosition(0);
        OnBoardingAction copy = parcel.readParcelable(OnBoardingAction.class.getClassLoader());
        parcel.recycle();
        assertEquals(expected, steps(copy));
        // Four getNext hops from the first step reach the fifth, the request-no-script step, whose
        // path must survive the Parcel.
        assertEquals("/profile", ((OnBoardingRequest) copy.getNext().getNext().getNext().getNext()).getPath());

        // A response with no "script" key parses to null rather than a chain.
        assertNull(ChatModelMapper.parseScriptTerminated(new JSONObject("{\"success\":true,\"value\":{}}")));
    }

    /** Types the answer to the question the script asks, and sends it. */
    private static void answer(Activity activity, String text) throws InterruptedException
    {
        EditText input = activity.findViewById(R.id.chat_message_input);
        // Waits until the script shows the input, meaning it is asking a question, before typing.
        assertTrue(ChatScreen.waitFor(() -> input.getVisibility() == View.VISIBLE));
        input.setText(text);
        activity.findViewById(R.id.chat_send_button).performClick();
    }

    /** The step types of the chain, which must end in the terminator. */
    private static List<Object> steps(OnBoardingAction action)
    {
        List<Object> types = new ArrayList<Object>();
        // Follows getNext until the terminator and does not record the terminator's type.
        while (!(action instanceof OnBoardingTerminator))
        {
            types.add(action.getType());
            action = action.getNext();
        }
        return types;
    }
}
