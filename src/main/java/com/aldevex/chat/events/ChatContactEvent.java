package com.aldevex.chat.events;

import android.util.Pair;
import android.view.View;

import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;

import java.util.List;

/**
 * A step of adding a contact to a conversation: open the picker, a contact was picked, or one of
 * its phone numbers was picked.
 */
public class ChatContactEvent
{
    public enum Type
    {
        AddContact,
        ContactSelected,
        PhoneSelected
    }

    private final Type type;
    private final ChatConversation conversation;
    private final ChatParticipant participant;
    private final List<Pair<View, String>> sharedViews;

    /**
     * participant is null for AddContact; sharedViews are the views to animate into the next
     * screen, or null.
     */
    public ChatContactEvent(Type type, ChatConversation conversation, ChatParticipant participant, List<Pair<View, String>> sharedViews)
    {
        this.type = type;
        this.conversation = conversation;
        this.participant = participant;
        this.sharedViews = sharedViews;
    }

    public Type getType()
    {
        return type;
    }

    public ChatConversation getConversation()
    {
        return conversation;
    }

    public ChatParticipant getParticipant()
    {
        return participant;
    }

    public List<Pair<View, String>> getSharedViews()
    {
        return sharedViews;
    }
}
