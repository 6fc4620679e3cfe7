/*
 * Keeps one conversation's state for the chat screens and moves it between Android components as a
 * Parcel, read back in the order writeToParcel writes it. Messages stay in ChatMessage's compareTo
 * order: setMessages sorts a whole batch, and addMessage either replaces an equal message where it
 * stands or inserts a new one at its sorted place, raising the unread count and the updated flag.
 * The newest and oldest lookups behind the list-row text, time stamp and paging dates skip header
 * rows and listing drafts. Identity for equals and hashCode comes from the id first and the hash
 * second, so sets and indexOf treat a reloaded copy as the same conversation.
 */
package com.aldevex.chat.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.aldevex.chat.ChatManager;
import com.aldevex.models.ApiModel;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A chat conversation: its participants, the messages loaded so far (oldest first) and the
 * server's counts. Two conversations are equal when their ids match, or their hashes when neither
 * has an id; a conversation with neither equals only itself.
 */
public class ChatConversation extends ApiModel implements Parcelable
{
    /**
     * Main identity for equals and hashCode; an empty id counts as no id.
     */
    private String id;
    /**
     * Identity used only when neither conversation being compared has an id.
     */
    private String hash;
    private String chatToUrl;
    private boolean preferred;
    private String brandedAgentId;
    private int totalMessages;
    private int unreadMessageCount;
    private boolean placeholder;
    /**
     * Raised by addMessage(message, true) when a message is newly inserted, and cleared only
     * through setMessageUpdated(false); copy and the Parcel carry it along.
     */
    private boolean messageUpdated;
    /**
     * LinkedHashSet keeps insertion order, which getRecipients and getConversationTitle follow,
     * and ignores a participant equal to one it already holds.
     */
    private Set<ChatParticipant> participants = new LinkedHashSet<ChatParticipant>();
    /**
     * Kept in compareTo order by setMessages and addMessage; getMessages hands out this list
     * itself, so anything added to it directly skips both the ordering and the unread count.
     */
    private List<ChatMessage> messages = new ArrayList<ChatMessage>();

    public static final Parcelable.Creator<ChatConversation> CREATOR = new Parcelable.Creator<ChatConversation>()
    {
        public ChatConversation createFromParcel(Parcel in)
        {
            return new ChatConversation(in);
        }

        public ChatConversation[] newArray(int size)
        {
            return new ChatConversation[size];
        }
    };

    public ChatConversation()
    {
    }

    /**
     * Must read in exactly the order writeToParcel writes; a field added to one side goes in at
     * the same spot on the other, or every later field is read wrong.
     */
    private ChatConversation(Parcel in)
    {
        id = in.readString();
        hash = in.readString();
        chatToUrl = in.readString();
        preferred = in.readByte() == 1;
        brandedAgentId = in.readString();
        totalMessages = in.readInt();
        unreadMessageCount = in.readInt();
        placeholder = in.readByte() == 1;
        messageUpdated = in.readByte() == 1;
        // Participants travel as a list, so entries that are equal collapse into one when they go
        // back into the set.
        participants.addAll(in.createTypedArrayList(ChatParticipant.CREATOR));
        messages.addAll(in.createTypedArrayList(ChatMessage.CREATOR));
    }

    /**
     * A conversation that is still being composed: it holds only the temporary participant.
     */
    public static ChatConversation getNewConversationPlaceholder()
    {
        ChatConversation conversation = new ChatConversation();
        conversation.setIsPlaceHolderConversation(true);
        conversation.addParticipant(ChatParticipant.createTemporary());
        return conversation;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setHash(String hash)
    {
        this.hash = hash;
    }

    public String getChatToUrl()
    {
        return chatToUrl;
    }

    public void setChatToUrl(String chatToUrl)
    {
        this.chatToUrl = chatToUrl;
    }

    public void setIsPreferred(boolean preferred)
    {
        this.preferred = preferred;
    }

    public void setBrandedAgentId(String brandedAgentId)
    {
        this.brandedAgentId = brandedAgentId;
    }

    public int getTotalMessages()
    {
        return totalMessages;
    }

    public void setTotalMessages(int totalMessages)
    {
        this.totalMessages = totalMessages;
    }

    public int getUnreadMessageCount()
    {
        return unreadMessageCount;
    }

    public void setUnreadMessageCount(int unreadMessageCount)
    {
        this.unreadMessageCount = unreadMessageCount;
    }

    /**
     * One message was read (true) or became unread (false); the count never drops below 0.
     */
    public void modifyUnreadCount(boolean read)
    {
        // Example: a count of 0 with read true stays 0; a count of 2 with read false becomes 3.
        unreadMessageCount = read ? Math.max(0, unreadMessageCount - 1) : unreadMessageCount + 1;
    }

    public boolean hasUnreadMessages()
    {
        return unreadMessageCount > 0;
    }

    /**
     * The loaded messages that have not been read, oldest first.
     */
    public Collection<ChatMessage> getUnreadMessages()
    {
        List<ChatMessage> unread = new ArrayList<ChatMessage>();
        for (ChatMessage message : messages)
        {
            // Counts only loaded messages, so the size here can differ from unreadMessageCount,
            // which setUnreadMessageCount and addMessage keep.
            if (!message.hasBeenRead() && !message.isHeader())
            {
                unread.add(message);
            }
        }
        return unread;
    }

    public boolean isPlaceholderConversation()
    {
        return placeholder;
    }

    public void setIsPlaceHolderConversation(boolean placeholder)
    {
        this.placeholder = placeholder;
    }

    public Set<ChatParticipant> getParticipants()
    {
        return participants;
    }

    public void addParticipant(ChatParticipant participant)
    {
        participants.add(participant);
    }

    /**
     * Everyone in the conversation but the current user and the temporary participant.
     */
    public Set<ChatParticipant> getRecipients()
    {
        ChatParticipant self = ChatManager.getCurrentParticipant();
        Set<ChatParticipant> recipients = new LinkedHashSet<ChatParticipant>();
        for (ChatParticipant participant : participants)
        {
            if (!participant.isTemporaryPlaceholder() && !participant.equals(self))
            {
                recipients.add(participant);
            }
        }
        return recipients;
    }

    public void removeTemporaryParticipants()
    {
        // Removal goes through the iterator because removing from the set inside a for-each loop
        // would throw ConcurrentModificationException.
        Iterator<ChatParticipant> it = participants.iterator();
        while (it.hasNext())
        {
            if (it.next().isTemporaryPlaceholder())
            {
                it.remove();
            }
        }
    }

    public List<ChatMessage> getMessages()
    {
        return messages;
    }

    /**
     * Replaces the loaded messages; null drops them all.
     */
    public void setMessages(List<ChatMessage> messages)
    {
        // A fresh list, so later changes to the caller's list never reach this conversation; the
        // unread count is left as it was.
        this.messages = new ArrayList<ChatMessage>();
        if (messages != null)
        {
            this.messages.addAll(messages);
            Collections.sort(this.messages);
        }
    }

    public void addMessage(ChatMessage message)
    {
        addMessage(message, true);
    }

    /**
     * Adds the message in sent-time order, or replaces the copy already loaded. A new unread
     * message raises the unread count; with notifyListeners a new message also marks the
     * conversation as updated.
     */
    public void addMessage(ChatMessage message, boolean notifyListeners)
    {
        // indexOf matches by ChatMessage.equals; a match is swapped in place with no re-sort and
        // no change to the unread count or the updated flag.
        int index = messages.indexOf(message);
        if (index >= 0)
        {
            messages.set(index, message);
            return;
        }

        int position = 0;
        // Moves past every message that compares lower or equal, so a tie lands after the messages
        // already held. Example: held A, B, C and a new message equal to B in order goes in at
        // index 2, between B and C.
        while (position < messages.size() && messages.get(position).compareTo(message) <= 0)
        {
            position++;
        }
        messages.add(position, message);

        // Only a newly inserted message can raise the count, so loading the same unread message
        // twice counts it once.
        if (!message.hasBeenRead())
        {
            modifyUnreadCount(false);
        }
        if (notifyListeners)
        {
            messageUpdated = true;
        }
    }

    public boolean wasMessageUpdated()
    {
        return messageUpdated;
    }

    public void setMessageUpdated(boolean messageUpdated)
    {
        this.messageUpdated = messageUpdated;
    }

    /**
     * Sent time of the oldest loaded message, or now when none is loaded.
     */
    public Date getFirstMessageTime()
    {
        // The list is in compareTo order, so the first message that is not a header, not a listing
        // draft and has a sent time is taken as the oldest.
        for (ChatMessage message : messages)
        {
            if (!message.isHeader() && !message.hasPropertyDraft() && message.getSentTime() != null)
            {
                return message.getSentTime();
            }
        }
        return new Date();
    }

    /**
     * Sent time of the newest loaded message, or the epoch when none is loaded; messages after it
     * are the new ones.
     */
    public Date getLastMessageReadAt()
    {
        ChatMessage last = getLastMessage();
        // The epoch means every loaded message counts as newer when nothing is loaded.
        return last != null && last.getSentTime() != null ? last.getSentTime() : new Date(0);
    }

    /**
     * The other participants' names, joined with commas.
     */
    public String getConversationTitle(ChatParticipant currentParticipant)
    {
        StringBuilder title = new StringBuilder();
        for (ChatParticipant participant : participants)
        {
            if (participant.equals(currentParticipant))
            {
                continue;
            }
            String name = participant.getFullName();
            if (TextUtils.isEmpty(name))
            {
                // Falls back from the full name to the formatted phone when a phone number is set,
                // then to the best identifier.
                name = !TextUtils.isEmpty(participant.getPhoneNumber()) ? participant.getFormattedPhone() : participant.getBestIdentifier();
            }
            if (title.length() > 0)
            {
                title.append(", ");
            }
            title.append(name);
        }
        return title.toString();
    }

    /**
     * Text of the newest message, its listing's address when it has no text, or "" without
     * messages.
     */
    public String getLastMessageText()
    {
        ChatMessage last = getLastMessage();
        if (last == null)
        {
            return "";
        }
        // The address is used only when the text is empty and the message carries a listing with
        // an address.
        if (TextUtils.isEmpty(last.getText()) && last.hasProperty() && last.getProperty().getAddress() != null)
        {
            return last.getProperty().getAddress();
        }
        return last.getText() != null ? last.getText() : "";
    }

    /**
     * When the newest message was sent or received: the time for today, else the date; "" without
     * messages.
     */
    public String getTimeStamp()
    {
        ChatMessage last = getLastMessage();
        if (last == null || last.getLastActionTime() == null)
        {
            return "";
        }
        // formatSameDayTime gives a short time when the action falls on the same day as now,
        // otherwise a short date.
        return DateUtils.formatSameDayTime(last.getLastActionTime().getTime(), System.currentTimeMillis(), DateFormat.SHORT, DateFormat.SHORT).toString();
    }

    /**
     * Makes this conversation a copy of another; the participant set and message list are copied,
     * their elements shared.
     */
    public void copy(ChatConversation other)
    {
        id = other.id;
        hash = other.hash;
        chatToUrl = other.chatToUrl;
        preferred = other.preferred;
        brandedAgentId = other.brandedAgentId;
        totalMessages = other.totalMessages;
        unreadMessageCount = other.unreadMessageCount;
        placeholder = other.placeholder;
        messageUpdated = other.messageUpdated;
        participants = new LinkedHashSet<ChatParticipant>(other.participants);
        messages = new ArrayList<ChatMessage>(other.messages);
    }

    private ChatMessage getLastMessage()
    {
        // Walks back from the end past header rows and listing drafts, so a listing still waiting
        // to be sent never shows up as the last message.
        for (int i = messages.size() - 1; i >= 0; i--)
        {
            ChatMessage message = messages.get(i);
            if (!message.isHeader() && !message.hasPropertyDraft())
            {
                return message;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof ChatConversation))
        {
            return false;
        }
        ChatConversation other = (ChatConversation) o;
        // Once either side has an id, ids alone decide: a conversation with an id never equals one
        // without, even when their hashes match.
        if (!TextUtils.isEmpty(id) || !TextUtils.isEmpty(other.id))
        {
            return TextUtils.equals(id, other.id);
        }
        if (!TextUtils.isEmpty(hash) || !TextUtils.isEmpty(other.hash))
        {
            return TextUtils.equals(hash, other.hash);
        }
        // Neither side has an id or a hash, so only the same object (caught above) is equal.
        return false;
    }

    @Override
    public int hashCode()
    {
        if (!TextUtils.isEmpty(id))
        {
            return id.hashCode();
        }
        if (!TextUtils.isEmpty(hash))
        {
            return hash.hashCode();
        }
        // Identity hash agrees with equals for keyless conversations; because setting an id or
        // hash changes this value, a conversation should not get one while it sits in a hash-based
        // set or map.
        return System.identityHashCode(this);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(id);
        out.writeString(hash);
        out.writeString(chatToUrl);
        out.writeByte((byte) (preferred ? 1 : 0));
        out.writeString(brandedAgentId);
        out.writeInt(totalMessages);
        out.writeInt(unreadMessageCount);
        out.writeByte((byte) (placeholder ? 1 : 0));
        out.writeByte((byte) (messageUpdated ? 1 : 0));
        // writeTypedList takes a List, so the set is copied into one in its insertion order.
        out.writeTypedList(new ArrayList<ChatParticipant>(participants));
        out.writeTypedList(messages);
    }
}
