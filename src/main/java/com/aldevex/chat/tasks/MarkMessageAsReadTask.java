/*
 * Marks a conversation's unread messages as read, sending one server request per message in the
 * background. It then recounts unread messages locally and stores the conversation in ChatManager.
 * The callback fires only if at least one unread message was found.
 */
package com.aldevex.chat.tasks;

import android.os.AsyncTask;

import com.aldevex.chat.ChatResult;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.ChatManager;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.util.Logger;

import java.util.Collection;

public class MarkMessageAsReadTask extends AsyncTask<ChatConversation, Void, ChatConversation> {
    private MarkReadCallback callback;
    /**
     * Set during doInBackground and read in deliverResult on the main thread; it stays false when
     * there was nothing to mark.
     */
    private boolean hasUnread;

    public MarkMessageAsReadTask(MarkReadCallback callback) {
        super();
        this.callback = callback;
    }

    protected ChatConversation doInBackground(ChatConversation... conversations) {
        if (conversations.length > 0) {
            ChatConversation conversation = conversations[0];

            Collection<ChatMessage> unreadMessages = conversation.getUnreadMessages();
            for (ChatMessage unreadMessage : unreadMessages) {
                hasUnread = true;
                ChatResult result = ChatService.create().markMessageRead(unreadMessage);
                // A non-null result counts as success; a failed message stays unread and is picked
                // up again by the recount below.
                if (result.getResult() != null) {
                    conversation.modifyUnreadCount(true);
                }
            }
            // The stored count comes from recounting getUnreadMessages, not from the per-message
            // modifyUnreadCount adjustments.
            conversation.setUnreadMessageCount(conversation.getUnreadMessages().size());
            Logger.log("MarkMessageAsReadTask", "Unread count = " + conversation.getUnreadMessageCount());
            ChatManager.getInstance().updateConversation(conversation);
            return conversation;
        }
        // With no argument nothing is marked, and hasUnread stays false, so no callback fires.
        return null;
    }

    public void onPostExecute(ChatConversation conversation) {
        deliverResult(conversation);
    }

    public void deliverResult(ChatConversation updated) {
        if (hasUnread && callback != null) {
            callback.onMarked(updated);
        }
    }

    public static interface MarkReadCallback {
        void onMarked(ChatConversation conversation);
    }
}
