/*
 * Processes incoming push messages on a background work queue and turns chat pushes into grouped
 * system notifications with an inline reply action. Each push is checked first against the
 * Intercom client, then for a server verification token, and only after that, when the user is
 * logged in, routed to the chat path. The text of each conversation's messages is kept in
 * PushPreferences and read back on every post, so a notification shows the stored history rather
 * than only the newest message. The conversation id's hash serves as both notification id and
 * PendingIntent request code, which ties posting here to the cancel paths in PushPreferences and
 * MessageBroadcastReceiver.
 */
package com.aldevex.chat.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.aldevex.AppResources;
import com.aldevex.BaseApplication;
import com.aldevex.activities.ChatContainerActivity;
import com.aldevex.activities.ChatContainerTabletActivity;
import com.aldevex.chat.ChatManager;
import com.aldevex.chat.ChatResult;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.events.ChatConversationEvent;
import com.aldevex.events.EventBusManager;
import com.aldevex.security.AuthManager;
import com.aldevex.util.Logger;

import io.intercom.android.sdk.push.IntercomPushClient;

import java.util.Date;

public class GcmIntentService extends JobIntentService {

    private static final String LOG_TAG = GcmIntentService.class.getSimpleName();
    /**
     * One client per service instance, used only to recognise pushes meant for the Intercom SDK
     * and hand them off.
     */
    private final IntercomPushClient intercomPushClient = new IntercomPushClient();

    public static void enqueue(Context context, Intent intent) {
        // JobIntentService expects one fixed job id per service class; all pushes are queued under
        // 1000 and run one after another on the worker thread.
        enqueueWork(context, GcmIntentService.class, 1000, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent){
        handleMessage(intent);
    }

    /**
     * A null intent is treated as an empty bundle, which matches neither the verification branch
     * nor the chat branch and so does nothing.
     */
    protected void handleMessage(@Nullable Intent intent) {
        Bundle data;
        if (intent != null){
            data = intent.getExtras();
        }else{
            data = new Bundle();
        }
        // Intercom pushes are consumed here and return before the wakeful completion call at the
        // end of the method.
        if (intercomPushClient.isIntercomPush(data)){
            intercomPushClient.handlePush(getApplication(), data);
            return;
        }

        // Pushes addressed to the Intercom SDK that the client did not claim are dropped.
        if (data.containsKey("receiver") && "intercom_sdk".equals(data.getString("receiver"))){
            return;
        }
        if (data.containsKey("verification-token")){
            // verification push confirming the server setup; only answered shortly after registering
            if (PushPreferences.isRegistrationRecent()){
                String token = data.getString("verification-token");
                ChatResult<Boolean> result = ChatService.create().verifyPushToken(token);
                // getResult is read only when the call reported no error.
                if (result.hasError() || !result.getResult()){
                    // verification failed, so reset the registration
                    PushPreferences.resetRegistration();
                }
            }
        }else if (!data.isEmpty() && AuthManager.isLoggedIn()) {
            // Chat pushes are ignored while logged out and when the bundle carries no extras.
            handleGcmMessage(intent, data);
        }

        if (intent != null) {
            // Reached by every non-null intent that was not returned early above, including
            // verification pushes.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Builds the tap target that opens the chat container for one conversation, choosing the
     * tablet or phone activity, with its parent activities placed beneath it on the back stack.
     */
    public static PendingIntent createContentIntent(Context context, String conversationId) {
        Class<?> containerClass = BaseApplication.isTablet() ? ChatContainerTabletActivity.class : ChatContainerActivity.class;
        Intent notificationIntent = new Intent(context, containerClass);
        notificationIntent.putExtras(ChatContainerActivity.createArguments(conversationId, true));
        // Create the artificial back stack for correct navigation
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(notificationIntent);

        // The request code keys the PendingIntent: one per conversation by hash, and 500 for a
        // null id, which the summary uses as its tap target. FLAG_UPDATE_CURRENT then refreshes
        // the extras of an existing PendingIntent with the same code instead of making a new one.
        int requestCode = conversationId != null ? conversationId.hashCode() : 500;
        return stackBuilder.getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Inline reply needs Android N and a conversation to reply to. Otherwise this returns null and
     * no Reply action is added.
     */
    private static PendingIntent createReplyIntent(Context context, String conversationId){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && conversationId != null) {
            Intent replyIntent = MessageBroadcastReceiver.createReplyIntent(context, conversationId);
            replyIntent.putExtras(ChatContainerActivity.createArguments(conversationId, true));
            // Offsetting by 999 keeps the reply broadcast's request code apart from the content
            // intent's, which uses the bare hash for the same conversation.
            int requestCode = conversationId.hashCode() + 999;
            return PendingIntent.getBroadcast(context, requestCode, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return null;
    }

    /**
     * Only messages of type "gcm", ordinary downstream data messages, are handled; other types
     * from GoogleCloudMessaging fall through the switch.
     */
    private void handleGcmMessage(final Intent intent, Bundle extras) {
        String messageType = getMessageType(intent);

        if (messageType != null) {
            switch (messageType) {
                case "gcm":
                    Logger.log(LOG_TAG, "Push notification was received: Any subscribers registered? " + EventBusManager.hasSubscriberFor(ChatConversationEvent.class));

                    final boolean hasPushHandlers = EventBusManager.hasPushHandlers();
                    String conversationId = extras.getString("conversation");
                    String message = extras.getString("message");
                    // A registered push handler, or the user already viewing this conversation,
                    // gets an event instead of a system notification. The stored current id
                    // defaults to "", so a push without a conversation id never matches it.
                    if (hasPushHandlers || PushPreferences.getCurrentConversationId().equals(conversationId)) {
                        // Always handle the chat event when viewing in the conversation
                        EventBusManager.post(new ChatConversationEvent(true, false, true));
                    } else {
                        postNotification(this, conversationId, message, false);
                    }
                    break;
            }
        }
    }

    /**
     * conversationId must not be null, since its hash is taken directly; cancelNotificationById
     * then clears the stored text and also cancels the summary if nothing remains.
     */
    public static void dismissNotification(Context context, String conversationId) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancel(conversationId.hashCode());
        PushPreferences.cancelNotificationById(context, conversationId);
    }

    public static void showNotification(Context context, String conversationId) {
        // Reposts from stored history without appending anything, so the empty message only
        // becomes the content text; MessageBroadcastReceiver uses this when an inline reply fails.
        postNotification(context, conversationId, "", true);
    }

    private static void postNotification(Context context, String conversationId, String message, boolean fromStorage) {
        // Read before this message is appended, so it tells whether any conversation already had
        // stored notifications; the summary gets a tap target only in that case.
        boolean hasNotifications = PushPreferences.hasNotifications();
        PendingIntent pendingIntent = createContentIntent(context, conversationId);
        if (pendingIntent == null) return;

        if (!fromStorage) {
            // The new message is stored first so the read below includes it: with stored lines "a"
            // and "b", appending "c" yields three lines and a summary for three new messages.
            PushPreferences.appendNotification(conversationId, message);
        }

        String[] notifications = PushPreferences.getNotifications(conversationId);
        String summaryText = buildSummaryText(notifications);
        createNotificationChannel(context);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        NotificationCompat.Builder builder;

        NotificationCompat.InboxStyle inboxStyle = buildInboxStyle(notifications);
        NotificationCompat.Action replyAction = buildReplyAction("Reply", createReplyIntent(context, conversationId));

        // From Android N a group summary with id 500 is posted alongside the per-conversation
        // notification so the system bundles them; PushPreferences cancels id 500 once no stored
        // notifications remain.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationCompat.Builder summaryBuilder = new NotificationCompat.Builder(context, "homespotter_chat");
            summaryBuilder.setColor(ContextCompat.getColor(context, AppResources.ColorResources.primary_color)).setSmallIcon(AppResources.Drawables.logo_notification).setStyle(inboxStyle).setContentTitle(summaryText).setContentIntent(hasNotifications ? createContentIntent(context, null) : null).setGroupSummary(true).setGroup("key_notificationBundleId");
            Notification summary = summaryBuilder.build();
            notificationManager.notify(500, summary);
            builder = new NotificationCompat.Builder(context, "homespotter_chat");
            builder.setColor(ContextCompat.getColor(context, AppResources.ColorResources.primary_color)).setSmallIcon(AppResources.Drawables.logo_notification).setContentTitle(summaryText).setContentText(message).setStyle(inboxStyle).setGroup("key_notificationBundleId").setContentIntent(pendingIntent).setWhen(new Date().getTime());
            // replyAction is non-null only on N and above with a conversation id, because
            // createReplyIntent returns null otherwise.
            if (replyAction != null) builder.addAction(replyAction);
        } else {
            // Before N there is no grouping, color or reply action, and the message is also set as
            // the ticker.
            builder = new NotificationCompat.Builder(context, "homespotter_chat");
            builder.setSmallIcon(AppResources.Drawables.logo_notification).setContentTitle(summaryText).setTicker(message).setContentIntent(pendingIntent).setStyle(inboxStyle).setContentText(message).setWhen(new Date().getTime());
        }

        // Builds an android.resource URI that names the raw tone by its resource id within this
        // package.
        String rawStr = String.format("%s://%s/%s", ContentResolver.SCHEME_ANDROID_RESOURCE, context.getPackageName(), AppResources.Raw.home_spotter_tone);
        builder.setSound(Uri.parse(rawStr));
        Notification notification = builder.build();
        // FLAG_AUTO_CANCEL removes the notification when it is tapped; FLAG_SHOW_LIGHTS requests
        // the notification light.
        notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;

        // The id is the conversation id's hash, the same key the cancel paths use, so a repost
        // replaces the earlier one; a push without a conversation uses 0.
        notificationManager.notify(conversationId != null ? conversationId.hashCode() : 0, notification);

        if (!fromStorage) {
            // Only new messages are reported to ChatManager; reposts from storage are not.
            ChatManager.getInstance().onNewMessageNotification();
        }
    }

    private static void createNotificationChannel(Context context) {
        // Channels exist only from Android O; the channel is created once, and later calls find it
        // and skip creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Register the channel with the system
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                NotificationChannel mChannel = mNotificationManager.getNotificationChannel("homespotter_chat");
                if (mChannel == null) {
                    NotificationChannel notificationChannel = new NotificationChannel("homespotter_chat",
                            context.getString(AppResources.StringResources.chat_notification_channel_name),
                            NotificationManager.IMPORTANCE_HIGH);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                }
            }
        }
    }

    private static String buildSummaryText(String[] notifications) {
        // Picks the plural form from the number of stored messages and passes the count again as
        // the format argument, so 3 messages give the quantity string for 3 filled with 3.
        return BaseApplication.getAppResources().getQuantityString(AppResources.PluralResources.new_messages, notifications.length, notifications.length);
    }

    private static NotificationCompat.InboxStyle buildInboxStyle(String[] notifications) {
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        // only the last five messages are shown
        for (int i = notifications.length > 5 ? notifications.length - 5 : 0; i < notifications.length; i++) {
            inboxStyle.addLine(notifications[i]);
        }
        return inboxStyle;
    }

    private static NotificationCompat.Action buildReplyAction(String replyLabel, PendingIntent pendingIntent) {
        if (pendingIntent != null) {
            RemoteInput remoteInput = new RemoteInput.Builder(MessageBroadcastReceiver.KEY_TEXT_REPLY)
                    .setLabel(replyLabel)
                    .build();
            // The typed text is collected under KEY_TEXT_REPLY, the same key getReplyText reads
            // back when MessageBroadcastReceiver handles the reply.
            return new NotificationCompat.Action.Builder(AppResources.Drawables.icv_create_white_24dp, replyLabel, pendingIntent).addRemoteInput(remoteInput).build();
        }
        return null;
    }

    private String getMessageType(Intent intent) {
        // Asks GoogleCloudMessaging to classify the intent; handleGcmMessage switches on the
        // result.
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        return gcm.getMessageType(intent);
    }

    @Nullable
    public static CharSequence getReplyText(@NonNull Intent intent) {
        Bundle resultsFromIntent = RemoteInput.getResultsFromIntent(intent);
        if (resultsFromIntent != null) {
            return resultsFromIntent.getCharSequence(MessageBroadcastReceiver.KEY_TEXT_REPLY);
        }
        return null;
    }

}
