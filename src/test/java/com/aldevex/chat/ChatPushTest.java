/*
 * Drives the app's push path end to end under Robolectric against a stub chat server, whose outbox
 * of pushes per device token is read through ChatPushOutbox. Each test starts with setUp, which
 * drops the static chat state and stores a logged-in user. The app registers a token, and the
 * server's pushes to it are fed back through deliver. deliver hands the bundle to the messaging
 * library, checks that the receiver queued job 1000, then runs GcmIntentService.onHandleWork
 * itself on a worker thread. Assertions then read the notification manager shadow, PushPreferences
 * and the server's registration and verification state.
 */
package com.aldevex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.aldevex.StartupService;
import com.aldevex.StubServerRule;
import com.aldevex.activities.ChatContainerActivity;
import com.aldevex.activities.MapActivity;
import com.aldevex.chat.push.InstanceIDUpdateService;
import com.aldevex.chat.push.GcmIntentService;
import com.aldevex.chat.push.PushPreferences;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import server.ChatPushOutbox;

@RunWith(RobolectricTestRunner.class)
public class ChatPushTest
{
    /**
     * The stub server rule; stub.server is what ChatPushOutbox queries for the pushes sent to a
     * token and whether that token is registered or verified.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    private Application app;

    @Before
    public void setUp() throws Exception
    {
        // Nulls ChatManager's singleton and clears the support library's per-class job enqueuers,
        // so no conversations or scheduler from an earlier test carry over.
        ChatScreen.resetChatState();
        ChatScreen.signIn();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
    }

    /** The start registers the device; its pushes verify it, notify, and take an inline reply. */
    @Test
    public void registerNotifyAndReply() throws Exception
    {
        ActivityController<MapActivity> map = ChatScreen.openMap();
        // Robolectric only records started services, so the StartupService intent the map sent is
        // taken here and run by hand.
        Intent startup = shadowOf(app).getNextStartedService();
        assertEquals(StartupService.class.getName(), startup.getComponent().getClassName());
        Robolectric.buildService(StartupService.class, startup).create().startCommand(0, 1);
        // Allows up to 20 seconds, twice the default, for the token to reach the server.
        assertTrue(ChatScreen.waitFor(PushPreferences::isTokenSentToServer, 20));
        // Reads the token the same way the app does; it is the key for every outbox query below.
        String token = InstanceID.getInstance(app).getToken("YOUR_GCM_SENDER_ID", "GCM");

        // the server's verification push comes back to it
        deliver(ChatPushOutbox.pushesTo(stub.server, token).get(0));
        assertTrue(ChatPushOutbox.isVerified(stub.server, token));
        assertTrue(PushPreferences.isTokenSentToServer());

        // the agent writes: the push becomes a notification with the message
        ChatScreen.sendAs("pnair", "bluebird7", ChatScreen.EMAIL, "Does 10am work?");
        List<Map<String, String>> pushes = ChatPushOutbox.pushesTo(stub.server, token);
        // The agent's message is the newest push, after the verification push.
        Map<String, String> push = pushes.get(pushes.size() - 1);
        String conversationId = push.get("conversation");
        deliver(push);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are keyed by the conversation id's hash, so a later push for the same
        // conversation replaces this notification instead of adding one.
        Notification notification = shadowOf(notifications).getNotification(conversationId.hashCode());
        assertNotNull(notification);
        // The text is the sender's display name, a colon and the message.
        assertEquals("Priya Nair: Does 10am work?", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertTrue(ChatManager.getInstance().hasUnreadMessages());

        // an inline reply is sent to the conversation and clears the notification
        Notification.Action reply = notification.actions[0];
        Intent answer = new Intent();
        Bundle typed = new Bundle();
        // Builds the reply the way the system does: the typed text goes under the action's
        // RemoteInput result key and into a fill-in intent that is sent with the action's
        // PendingIntent.
        typed.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "Yes, see you then");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), answer, typed);
        reply.actionIntent.send(app, 0, answer);
        assertTrue(ChatScreen.waitFor(() -> shadowOf(notifications).getNotification(conversationId.hashCode()) == null));
        // Reloads the conversations from the server, so the last message checked is the one the
        // server stored.
        ChatService.create().getConversations();
        assertEquals("Yes, see you then", ChatManager.getConversation(conversationId).getLastMessageText());

        map.pause().stop().destroy();
    }

    /** A token refresh replaces the device's registration: the old token goes, the new one comes. */
    @Test
    public void tokenRefreshReplacesTheRegistration() throws Exception
    {
        ChatService.create().reauthenticate();
        // Passing null accepts any registered token; passing first makes refreshToken wait until a
        // different token is registered.
        String first = refreshToken(null);
        String second = refreshToken(first);
        assertFalse(ChatPushOutbox.isRegistered(stub.server, first));
        assertTrue(ChatPushOutbox.isRegistered(stub.server, second));
    }

    /** A verification push that the server does not confirm undoes the registration. */
    @Test
    public void unconfirmedVerificationUnregisters() throws Exception
    {
        ChatService.create().reauthenticate();
        String token = refreshToken(null);
        Bundle push = new Bundle();
        // A verification value other than the one the server sent; the app must clear its sent
        // flag and the server must drop the token.
        push.putString("verification-token", "not-the-one-sent");
        deliver(push);
        assertFalse(PushPreferences.isTokenSentToServer());
        assertFalse(ChatPushOutbox.isRegistered(stub.server, token));
    }

    /** While the conversation list is on screen a push refreshes it instead of notifying. */
    @Test
    public void pushRefreshesTheOpenList() throws Exception
    {
        ActivityController<MapActivity> map = ChatScreen.openMap();
        // setup() takes the chat activity, built from the intent the chat button starts, through
        // create, start and resume.
        ActivityController<ChatContainerActivity> chat = Robolectric.buildActivity(ChatContainerActivity.class, ChatScreen.tapChat(map.get())).setup();
        // Waits for the conversation list to load, so get(0) below has a conversation.
        assertTrue(ChatScreen.waitFor(() -> ChatManager.getInstance().isInitialized()));
        String conversationId = ChatManager.getInstance().getConversations().get(0).getId();

        ChatScreen.sendAs("pnair", "bluebird7", ChatScreen.EMAIL, "Does 10am work?");
        // The bundle carries the same conversation and message fields the server's chat pushes
        // carry.
        Bundle push = new Bundle();
        push.putString("conversation", conversationId);
        push.putString("message", "Priya Nair: Does 10am work?");
        deliver(push);
        // With the list on screen, the push reloads the conversation from the server, and no
        // notification is posted.
        assertTrue(ChatScreen.waitFor(() -> "Does 10am work?".equals(ChatManager.getConversation(conversationId).getLastMessageText())));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // Destroys the activities in the reverse order of opening.
        chat.pause().stop().destroy();
        map.pause().stop().destroy();
    }

    /** A chat push that names no conversation still notifies, opening the conversation list. */
    @Test
    public void pushWithoutConversationNotifies() throws Exception
    {
        Bundle push = new Bundle();
        push.putString("message", "Priya Nair: Hello");
        deliver(push);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a conversation there is no hash to key on, so the notification has id 0.
        Notification notification = shadowOf(notifications).getNotification(0);
        assertNotNull(notification);
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ChatContainerActivity.class.getName(), opens.getComponent().getClassName());
        // No selectedConversation extra, so the conversation list opens instead of a single
        // conversation.
        assertFalse(opens.hasExtra("selectedConversation"));
    }

    /**
     * Starts the token refresh service as Play services does; returns the token it registered in
     * place of the previous one.
     */
    private String refreshToken(String previous) throws Exception
    {
        // Starts the service with the intent action that Play services uses for a token refresh.
        Robolectric.buildService(InstanceIDUpdateService.class, new Intent("com.google.android.gms.iid.InstanceID")).create().startCommand(0, 1);
        // A one-element array, so the lambda can hand back the token it read.
        String[] token = new String[1];
        // The token is only read once the sent flag is set; equals(null) is false, so with no
        // previous token any registered token ends the wait.
        assertTrue(ChatScreen.waitFor(() -> PushPreferences.isTokenSentToServer() && !(token[0] = currentToken()).equals(previous)
                && ChatPushOutbox.isRegistered(stub.server, token[0])));
        return token[0];
    }

    private String currentToken()
    {
        try
        {
            // Wrapped so a token read failure fails the test from inside the waitFor lambda, which
            // cannot throw checked exceptions.
            return InstanceID.getInstance(app).getToken("YOUR_GCM_SENDER_ID", "GCM");
        }
        catch (java.io.IOException e)
        {
            throw new AssertionError(e);
        }
    }

    private void deliver(Map<String, String> data) throws Exception
    {
        // Outbox pushes are string maps, and they become string extras as in a real push.
        Bundle extras = new Bundle();
        for (Map.Entry<String, String> field : data.entrySet())
        {
            extras.putString(field.getKey(), field.getValue());
        }
        deliver(extras);
    }

    /**
     * Hands the push to the app as the host does, then runs the work the receiver queued the way
     * the job would (Robolectric does not run scheduled jobs).
     */
    private void deliver(Bundle extras) throws Exception
    {
        GoogleCloudMessaging.deliver(app, extras);
        // Runs the main looper, so the receiver handles the broadcast and enqueues its job.
        ChatScreen.settle();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull("the receiver queued the push", jobs.getPendingJob(1000));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The newest broadcast is the push just delivered; it is the intent the job would be
        // given.
        Intent received = broadcasts.get(broadcasts.size() - 1);
        GcmIntentService service = Robolectric.buildService(GcmIntentService.class).create().get();
        // onHandleWork is not public, so it is called by reflection.
        Method work = GcmIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        Throwable[] failure = new Throwable[1];
        // Runs the work on its own thread, as JobIntentService runs work off the main thread, and
        // keeps any throwable for the test thread.
        Thread worker = new Thread(() -> {
            try
            {
                work.invoke(service, received);
            }
            catch (Throwable e)
            {
                failure[0] = e;
            }
        });
        worker.start();
        // Waits at most ten seconds; if the work is still running, the test goes on.
        worker.join(10000);
        // Cancels job 1000, so the next delivery's pending-job check only passes if the receiver
        // queues the job again.
        jobs.cancel(1000);
        if (failure[0] != null)
        {
            // A reflective call wraps the service's own exception in an InvocationTargetException,
            // which becomes the cause here.
            throw new AssertionError("the push service failed", failure[0]);
        }
        ChatScreen.settle();
    }
}
