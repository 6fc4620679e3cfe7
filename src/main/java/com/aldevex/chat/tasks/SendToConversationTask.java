/*
 * Sends a plain text to the conversation with a given id and reports success or failure. The
 * conversation is looked up in ChatManager, and the list is fetched and the lookup repeated when
 * it is missing. The message comes from the current participant, with a sent time one second in
 * the past, and goes to the conversation's recipients. The returned exception is null on success
 * and drives the callback choice.
 */
package com.aldevex.chat.tasks;

import android.os.AsyncTask;

import com.aldevex.chat.ChatManager;
import com.aldevex.chat.ChatResult;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.http.exceptions.NotFoundException;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

public class SendToConversationTask extends AsyncTask<String,Void,Exception> {
    private SendToConversationCallback callback;
    private String conversationId;

    public SendToConversationTask(String conversationId, SendToConversationCallback callback) {
        this.conversationId = conversationId;
        this.callback = callback;
    }

    protected Exception doInBackground(String... text) {
        // The conversation list is requested only when this first lookup returns null.
        ChatConversation conversation = ChatManager.getInstance().getConversation(conversationId);

        // When the conversation is not loaded, the list is fetched and the lookup repeated.
        if (conversation == null && ChatService.create().getConversations().isLoaded()) {
            conversation = ChatManager.getInstance().getConversation(conversationId);
        }

        if (conversation == null) {
            // Returned, not thrown, so the caller sees it as a failure through onFailure.
            return new NotFoundException("Unable to find matching conversation");
        }

        // Only the first string is sent.
        String message = text[0];
        ChatMessage chatMessage = new ChatMessage(ChatManager.getInstance().getCurrentParticipant(), message, "");
        // The sent time is the current time minus 1000 ms; for example, 10:00:05.000 becomes
        // 10:00:04.000.
        chatMessage.setSentTime(new Date(Calendar.getInstance().getTimeInMillis() - 1000));

        Set<ChatParticipant> participants = conversation.getRecipients();

        ChatResult<ChatMessage> result = ChatService.create().sendMessage(chatMessage, participants.toArray(new ChatParticipant[participants.size()]));
        // A null error means success; the returned message is not used.
        return result.getError();
    }

    protected void onPostExecute(Exception e) {
        deliverResult(e);
    }

    protected void deliverResult(Exception e) {
        if (callback != null) {
            if (e == null) {
                callback.onSuccess();
            } else {
                callback.onFailure();
            }
        }
    }

    public static interface SendToConversationCallback {
        void onSuccess();

        void onFailure();
    }
}
