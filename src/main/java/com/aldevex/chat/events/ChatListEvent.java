package com.aldevex.chat.events;

import com.aldevex.chat.models.ChatConversation;

import java.util.List;

/**
 * A conversation was picked from a list, or the conversation list finished loading.
 */
public class ChatListEvent
{
    public enum Type
    {
        ConversationSelected,
        ListLoaded
    }

    private final Type type;
    private final ChatConversation conversation;
    private final boolean fromNotification;
    private final List<ChatConversation> items;
    private final boolean requestContacts;

    /**
     * A ConversationSelected event; the conversation may be null.
     */
    public ChatListEvent(ChatConversation conversation, boolean fromNotification)
    {
        this.type = Type.ConversationSelected;
        this.conversation = conversation;
        this.fromNotification = fromNotification;
        this.items = null;
        this.requestContacts = false;
    }

    /**
     * A ListLoaded event with the loaded conversations and the one to show, which may be null.
     */
    public ChatListEvent(List<ChatConversation> items, ChatConversation conversation, boolean fromNotification, boolean requestContacts)
    {
        this.type = Type.ListLoaded;
        this.conversation = conversation;
        this.fromNotification = fromNotification;
        this.items = items;
        this.requestContacts = requestContacts;
    }

    public Type getType()
    {
        return type;
    }

    public ChatConversation getConversation()
    {
        return conversation;
    }

    public boolean isFromNotification()
    {
        return fromNotification;
    }

    public List<ChatConversation> getItems()
    {
        return items;
    }

    public boolean hasConversations()
    {
        return items != null && !items.isEmpty();
    }

    public boolean shouldRequestContacts()
    {
        return requestContacts;
    }
}
