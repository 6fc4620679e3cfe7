/*
 * Handles the inline-reply broadcast from a chat notification, sends the typed text to its
 * conversation, then either clears that conversation's notification or shows an error and reposts
 * it from stored history. The intent it handles is built by createReplyIntent and wrapped in a
 * PendingIntent by GcmIntentService.
 */
package com.aldevex.chat.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.aldevex.chat.tasks.SendToConversationTask;

public class MessageBroadcastReceiver extends BroadcastReceiver {

    private static final String ACTION_REPLY = "key_replyAction";
    private static final String KEY_CONVERSATION_ID = "key_conversationId";
    public static final String KEY_TEXT_REPLY = "key_inlineReply";

    /**
     * The conversation id travels as an extra, and the action marks the intent as a reply, which
     * is the only action onReceive handles.
     */
    public static Intent createReplyIntent(Context context, String conversationId){
        Intent replyIntent = new Intent(context, MessageBroadcastReceiver.class);
        // Lets the broadcast reach this app even while it is in the stopped state.
        replyIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        replyIntent.setAction(ACTION_REPLY);
        replyIntent.putExtra(KEY_CONVERSATION_ID, conversationId);
        return replyIntent;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();

        if(ACTION_REPLY.equals(action)){
            CharSequence replyText = GcmIntentService.getReplyText(intent);
            final String reply = replyText != null ? replyText.toString() : null;
            final String conversationId = intent.getStringExtra(KEY_CONVERSATION_ID);
            // An empty reply or a missing conversation id goes straight to the error path without
            // sending.
            if (!TextUtils.isEmpty(conversationId) && !TextUtils.isEmpty(reply)) {
                SendToConversationTask sendToConversationTask = new SendToConversationTask(conversationId, new SendToConversationTask.SendToConversationCallback() {
                    @Override
                    public void onSuccess() {
                        GcmIntentService.dismissNotification(context, conversationId);
                    }

                    @Override
                    public void onFailure() {
                        showReplyError(context, conversationId);
                    }
                });
                // The task sends asynchronously and calls back afterwards, so the notification
                // stays up until the outcome is known.
                sendToConversationTask.execute(reply);
            } else {
                showReplyError(context, conversationId);
            }
        }
    }

    /**
     * The repost restores the stored message lines so the user can try again from the notification
     * or open the app.
     */
    void showReplyError(Context context, String conversationId) {
        Toast.makeText(context, "An error occurred. Please try replying from app", Toast.LENGTH_LONG).show();
        GcmIntentService.showNotification(context, conversationId);
    }
}
