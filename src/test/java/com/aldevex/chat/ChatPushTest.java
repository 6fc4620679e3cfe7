package com.aldevex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import com.aldevex.activities.MapActivity;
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
    @Rule
    public StubServerRule stub = new StubServerRule();

    private Application app;

    @Before
    public void setUp() throws Exception
    {
        ChatScreen.resetChatState();
        ChatScreen.signIn();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
    }

    /** J45: the start registers the device; its pushes verify it, notify, and take an inline reply. */
    @Test
    public void registerNotifyAndReply() throws Exception
    {
        ActivityController<MapActivity> map = ChatScreen.openMap();
        Intent startup = shadowOf(app).getNextStartedService();
        assertEquals(StartupService.class.getName(), startup.getComponent().getClassName());
        Robolectric.buildService(StartupService.class, startup).create().startCommand(0, 1);
        assertTrue(ChatScreen.waitFor(PushPreferences::isTokenSentToServer, 20));
        String token = InstanceID.getInstance(app).getToken("YOUR_GCM_SENDER_ID", "GCM");

        // the server's verification push comes back to it
        deliver(ChatPushOutbox.pushesTo(stub.server, token).get(0));
        assertTrue(ChatPushOutbox.isVerified(stub.server, token));
        assertTrue(PushPreferences.isTokenSentToServer());

        // the agent writes: the push becomes a notification with the message
        ChatScreen.sendAs("pnair", "bluebird7", ChatScreen.EMAIL, "Does 10am work?");
        List<Map<String, String>> pushes = ChatPushOutbox.pushesTo(stub.server, token);
        Map<String, String> push = pushes.get(pushes.size() - 1);
        String conversationId = push.get("conversation");
        deliver(push);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(conversationId.hashCode());
        assertNotNull(notification);
        assertEquals("Priya Nair: Does 10am work?", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertTrue(ChatManager.getInstance().hasUnreadMessages());

        // an inline reply is sent to the conversation and clears the notification
        Notification.Action reply = notification.actions[0];
        Intent answer = new Intent();
        Bundle typed = new Bundle();
        typed.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "Yes, see you then");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), answer, typed);
        reply.actionIntent.send(app, 0, answer);
        assertTrue(ChatScreen.waitFor(() -> shadowOf(notifications).getNotification(conversationId.hashCode()) == null));
        ChatService.create().getConversations();
        assertEquals("Yes, see you then", ChatManager.getConversation(conversationId).getLastMessageText());

        map.pause().stop().destroy();
    }

    /**
     * Hands the push to the app as the host does, then runs the work the receiver queued the way
     * the job would (Robolectric does not run scheduled jobs).
     */
    private void deliver(Map<String, String> data) throws Exception
    {
        Bundle extras = new Bundle();
        for (Map.Entry<String, String> field : data.entrySet())
        {
            extras.putString(field.getKey(), field.getValue());
        }
        GoogleCloudMessaging.deliver(app, extras);
        ChatScreen.waitFor(() -> false, 0);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull("the receiver queued the push", jobs.getPendingJob(1000));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent received = broadcasts.get(broadcasts.size() - 1);
        GcmIntentService service = Robolectric.buildService(GcmIntentService.class).create().get();
        Method work = GcmIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        Thread worker = new Thread(() -> {
            try
            {
                work.invoke(service, received);
            }
            catch (ReflectiveOperationException e)
            {
                throw new RuntimeException(e);
            }
        });
        worker.start();
        worker.join(10000);
        jobs.cancel(1000);
        ChatScreen.waitFor(() -> false, 0);
    }
}
