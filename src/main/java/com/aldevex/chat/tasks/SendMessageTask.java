/*
 * Sends one message to the recipients of a conversation and reports the outcome through a
 * callback, or through the event bus when no callback was given. A share-app message with more
 * than one recipient is sent once per recipient and the outcomes are ANDed; any other message goes
 * in one request to all recipients. Each successful request overwrites the message with the
 * server's copy and seeds the current conversation id in PushPreferences if none is set. It also
 * raises the total-message count on the task's own conversation instance, which is what gets
 * delivered.
 */
package com.aldevex.chat.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevex.chat.ChatManager;
import com.aldevex.chat.ChatResult;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.events.ChatConversationEvent;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.push.PushPreferences;
import com.aldevex.events.EventBusManager;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.util.Logger;

import java.util.Set;

public class SendMessageTask extends AsyncTask<ChatMessage, Void, Boolean> {
    private SendMessageCallback callback;
    /**
     * The constructor fills this instance through copy(), and this instance, not the caller's,
     * receives the count update and is delivered.
     */
    private ChatConversation conversation = new ChatConversation();
    private ChatMessage message;

    public SendMessageTask(ChatConversation conversation) {
        this(conversation, null);
    }

    public SendMessageTask(ChatConversation conversation, SendMessageCallback callback) {
        super();
        this.conversation.copy(conversation);
        this.callback = callback;
    }

    protected Boolean doInBackground(ChatMessage... chatMessages) {
        // The message field is set only for a non-null message, so a null argument delivers false
        // with a null message.
        ChatMessage message = chatMessages[0];

        if (message != null) {
            boolean status = true;
            this.message = message;
            // Offline, no request is made and status keeps its initial true.
            if (!ChatManager.getInstance().isOffline()) {
                Set<ChatParticipant> participants = conversation.getRecipients();
                // Shared app messages go to each recipient separately
                if (message.isShareAppMessage() && participants.size() > 1) {
                    status = true;
                    for (ChatParticipant participant : participants) {
                        // The non-short-circuit &= still sends to every recipient after a failure.
                        // With three recipients where the second fails, the third is still sent
                        // and the result is false.
                        status &= sendToParticipants(message, participant);
                    }
                } else {
                    status = sendToParticipants(message, participants.toArray(new ChatParticipant[participants.size()]));
                }
            }

            if (message.isShareAppMessage()) {
                // A successful send clears the share flag; a failed one keeps it set.
                message.setIsShareAppMessage(!status);
            }

            // The shared property is cleared for every non-null message, whether or not the send
            // succeeded.
            ChatManager.getInstance().setSharedProperty(null);
            return status;
        }

        return false;
    }

    protected void onPostExecute(Boolean successful) {
        deliverResult(successful);
    }

    protected void deliverResult(Boolean successful) {
        // A callback takes priority; the event is posted only when there is none.
        if (callback != null) {
            callback.onMessageSent(successful, message, conversation);
        } else {
            EventBusManager.post(new ChatConversationEvent(successful, message, conversation));
        }
    }

    private boolean sendToParticipants(ChatMessage message, ChatParticipant... participants) {
        boolean status = false;
        // After cancellation each remaining call returns false without a request.
        if (isCancelled()) {
            return status;
        }

        ChatService chatService = ChatService.create();
        ChatResult<ChatMessage> result = chatService.sendMessage(message, participants);
        Exception e = result.getError();
        if (e == null) {
            // The server's copy overwrites the local message before its status is read. A status
            // state of SEND_ERROR counts as failure.
            message.clone(result.getResult());
            status = (message.getStatusState() != ChatMessage.SEND_ERROR);

            // An empty id is treated like a missing one; an existing id is never replaced.
            if (PushPreferences.getCurrentConversationId() == null || TextUtils.isEmpty(PushPreferences.getCurrentConversationId())) {
                PushPreferences.setCurrentConversationId(message.getConversationId());
            }

            if (conversation != null) {
                // The count grows once per successful request, so a share sent separately to three
                // recipients adds three.
                conversation.setTotalMessages(conversation.getTotalMessages() + 1);
            }
        } else {
            // Other error types are not logged; the send still counts as failed.
            if (e instanceof AldeVexException) {
                Logger.log("ChatService", e.getMessage());
            }
        }
        return status;
    }

    public static interface SendMessageCallback {
        void onMessageSent(boolean success, ChatMessage message, ChatConversation conversation);
    }
}
