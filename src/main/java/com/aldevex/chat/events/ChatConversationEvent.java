package com.aldevex.chat.events;

import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;

/**
 * Asks chat screens to refresh, or reports a message that was sent.
 */
public class ChatConversationEvent
{
    private final boolean updateMessages;
    private final boolean updateConversations;
    private final boolean sort;
    private final boolean successful;
    private final ChatMessage message;
    private final ChatConversation conversation;

    /**
     * A refresh: updateMessages for the open conversation's messages (a push arrived or its
     * notifications changed), updateConversations for the conversation list (a poll), sort to
     * reorder the list afterwards.
     */
    public ChatConversationEvent(boolean updateMessages, boolean updateConversations, boolean sort)
    {
        this.updateMessages = updateMessages;
        this.updateConversations = updateConversations;
        this.sort = sort;
        this.successful = true;
        this.message = null;
        this.conversation = null;
    }

    public ChatConversationEvent(boolean updateMessages, boolean updateConversations)
    {
        this(updateMessages, updateConversations, false);
    }

    /**
     * The outcome of sending message to conversation.
     */
    public ChatConversationEvent(boolean successful, ChatMessage message, ChatConversation conversation)
    {
        this.updateMessages = true;
        this.updateConversations = false;
        this.sort = false;
        this.successful = successful;
        this.message = message;
        this.conversation = conversation;
    }

    public boolean shouldUpdateMessages()
    {
        return updateMessages;
    }

    public boolean shouldUpdateConversations()
    {
        return updateConversations;
    }

    public boolean shouldSort()
    {
        return sort;
    }

    public boolean isSuccessful()
    {
        return successful;
    }

    public ChatMessage getMessage()
    {
        return message;
    }

    /**
     * Null for a refresh.
     */
    public ChatConversation getConversation()
    {
        return conversation;
    }
}
