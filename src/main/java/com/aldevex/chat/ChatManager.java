package com.aldevex.chat;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.activities.ChatOnBoardingActivity;
import com.aldevex.chat.exceptions.ChatAuthenticationException;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.response.ChatModelMapper;
import com.aldevex.events.EventBusManager;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The app's chat state: the signed-in chat session, the user shown as "me", the loaded
 * conversations and the listing being shared. Changes that can move the unread indicator post a
 * ChatUpdateEvent.
 */
public class ChatManager
{
    private static ChatManager instance;

    private final List<ChatConversation> conversations = new ArrayList<ChatConversation>();
    private boolean conversationsLoaded;
    private boolean newMessageNotified;
    private ChatParticipant session;
    private ChatParticipant currentParticipant;
    private ChatConversation conversation;
    private HomeAnnotation sharedProperty;

    /**
     * Posted when the conversations or their unread state change.
     */
    public static class ChatUpdateEvent
    {
    }

    public static synchronized ChatManager getInstance()
    {
        if (instance == null)
        {
            instance = new ChatManager();
        }
        return instance;
    }

    private ChatManager()
    {
    }

    /**
     * Starts on-boarding at the exception's first action, for result 99.
     */
    public static void handleAuthenticationException(Activity activity, ChatAuthenticationException exception, boolean allowCancellation)
    {
        String value = exception.getValue() != null ? exception.getValue().toString() : null;
        Intent intent = new Intent(activity, ChatOnBoardingActivity.class);
        intent.putExtras(ChatOnBoardingActivity.createNextActionArgs(exception.getAction(), value, allowCancellation));
        activity.startActivityForResult(intent, 99);
    }

    /**
     * The user shown as "me"; null before a session or on-boarding sets one.
     */
    public static ChatParticipant getCurrentParticipant()
    {
        return getInstance().currentParticipant;
    }

    public synchronized void setCurrentParticipant(ChatParticipant participant)
    {
        currentParticipant = participant;
    }

    /**
     * Stores the profile of a chat login, which also becomes the current participant. A login
     * without a profile leaves the session as it was.
     */
    public synchronized void setSession(ChatParticipant participant)
    {
        if (participant != null)
        {
            session = participant;
            currentParticipant = participant;
        }
    }

    /**
     * True while no chat login has given a session; messages then stay on the device.
     */
    public synchronized boolean isOffline()
    {
        return session == null;
    }

    /**
     * True once the conversation list has been loaded.
     */
    public synchronized boolean isInitialized()
    {
        return conversationsLoaded;
    }

    /**
     * Back to the signed-in state: the on-boarding conversation, the loaded conversations and any
     * temporary current participant are dropped.
     */
    public synchronized void reset()
    {
        conversation = null;
        conversations.clear();
        conversationsLoaded = false;
        newMessageNotified = false;
        currentParticipant = session;
    }

    /**
     * The conversation the chat screens work on, such as on-boarding; created empty when needed.
     */
    public synchronized ChatConversation getConversation()
    {
        if (conversation == null)
        {
            conversation = new ChatConversation();
        }
        return conversation;
    }

    /**
     * The loaded conversation with this id or chat-to address (a query such as
     * "?onboarding-required=1" is ignored). A chat-to address ("sms=...&email=.../profile=...") of
     * people not in a loaded conversation gives a new conversation with them; anything else gives
     * null.
     */
    public static ChatConversation getConversation(String idOrChatTo)
    {
        if (TextUtils.isEmpty(idOrChatTo))
        {
            return null;
        }
        int query = idOrChatTo.indexOf('?');
        String key = query >= 0 ? idOrChatTo.substring(0, query) : idOrChatTo;

        ChatManager manager = getInstance();
        synchronized (manager)
        {
            for (ChatConversation conversation : manager.conversations)
            {
                if (key.equals(conversation.getId()) || key.equals(conversation.getChatToUrl()))
                {
                    return conversation;
                }
            }
        }

        if (!key.contains("="))
        {
            return null;
        }
        Set<ChatParticipant> participants = ChatModelMapper.parseParticipants(key);
        if (participants.isEmpty())
        {
            return null;
        }
        ChatConversation conversation = new ChatConversation();
        conversation.setChatToUrl(key);
        for (ChatParticipant participant : participants)
        {
            conversation.addParticipant(participant);
        }
        return conversation;
    }

    /**
     * The loaded conversations. The list object stays the same for the life of the app, so views
     * may keep it.
     */
    public List<ChatConversation> getConversations()
    {
        return conversations;
    }

    public void setConversations(List<ChatConversation> loaded)
    {
        synchronized (this)
        {
            // Loads run in the background while a list view may lay this list out: it is replaced
            // entry by entry, so a reload of as many conversations never shows it empty.
            int count = loaded != null ? loaded.size() : 0;
            for (int i = 0; i < count; i++)
            {
                if (i < conversations.size())
                {
                    conversations.set(i, loaded.get(i));
                }
                else
                {
                    conversations.add(loaded.get(i));
                }
            }
            while (conversations.size() > count)
            {
                conversations.remove(conversations.size() - 1);
            }
            conversationsLoaded = true;
            newMessageNotified = false;
        }
        EventBusManager.post(new ChatUpdateEvent());
    }

    /**
     * Stores a conversation's new state in place of the loaded one, or first in the list when it
     * was not loaded.
     */
    public void updateConversation(ChatConversation updated)
    {
        synchronized (this)
        {
            int index = conversations.indexOf(updated);
            if (index >= 0)
            {
                conversations.set(index, updated);
            }
            else
            {
                conversations.add(0, updated);
            }
        }
        EventBusManager.post(new ChatUpdateEvent());
    }

    public void removeConversations(ChatConversation... removed)
    {
        synchronized (this)
        {
            if (removed != null)
            {
                for (ChatConversation conversation : removed)
                {
                    conversations.remove(conversation);
                }
            }
        }
        EventBusManager.post(new ChatUpdateEvent());
    }

    /**
     * A push told of a message in a conversation that is not on screen.
     */
    public void onNewMessageNotification()
    {
        synchronized (this)
        {
            newMessageNotified = true;
        }
        EventBusManager.post(new ChatUpdateEvent());
    }

    /**
     * True while a loaded conversation has unread messages, or a push told of a message that the
     * loaded list does not hold yet.
     */
    public synchronized boolean hasUnreadMessages()
    {
        if (newMessageNotified)
        {
            return true;
        }
        for (ChatConversation conversation : conversations)
        {
            if (conversation.hasUnreadMessages())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether a conversation keeps its messages when another one is opened; low-memory devices
     * load them again instead.
     */
    public boolean isMessageCacheEnabled()
    {
        ActivityManager activityManager = (ActivityManager) BaseApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager == null || !activityManager.isLowRamDevice();
    }

    /**
     * The listing being shared into a chat, or null.
     */
    public synchronized HomeAnnotation getSharedProperty()
    {
        return sharedProperty;
    }

    public synchronized void setSharedProperty(HomeAnnotation annotation)
    {
        sharedProperty = annotation;
    }
}
