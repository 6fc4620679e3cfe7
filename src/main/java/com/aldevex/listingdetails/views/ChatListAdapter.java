/*
 * Feeds a RecyclerView with chat conversations shown as avatar tiles, starting with two
 * placeholder entries until setConversations replaces the list. When setConversations runs with
 * returnNow false, position 0 holds a placeholder titled "New". Later placeholders are drawn
 * transparent and made unclickable. Real conversations are titled "Group" when they have several
 * recipients, or by the single participant's display name otherwise. Tapping a tile posts a
 * ChatListEvent for the conversation at that position through EventBusManager.
 */
package com.aldevex.listingdetails.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.AppResources;
import com.aldevex.chat.events.ChatListEvent;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.events.EventBusManager;

import java.util.ArrayList;
import java.util.List;

public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ChatViewHolder> {
    /**
     * Backing list for every position; placeholders and real conversations share it and are told
     * apart by isPlaceholderConversation().
     */
    List<ChatConversation> conversations;
    LayoutInflater inflater;
    /**
     * Becomes true on the first setConversations call and is never reset.
     */
    boolean loaded;

    public ChatListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        conversations = new ArrayList<>();

        //start with showing placeholders (replaced using setConversations())
        ChatConversation moreInfo = new ChatConversation();
        moreInfo.setIsPlaceHolderConversation(true);
        conversations.add(moreInfo);

        ChatConversation showing = new ChatConversation();
        showing.setIsPlaceHolderConversation(true);
        conversations.add(showing);
    }

    /**
     * With returnNow false, a fresh placeholder goes at position 0 ahead of the history, and only
     * positions from 1 onward are notified. With returnNow true the list holds only the history
     * and this method makes no notify call, so the RecyclerView is not told of the new contents
     * here.
     */
    public void setConversations(List<ChatConversation> chatHistory, boolean returnNow) {
        int oldSize = conversations.size();
        conversations.clear();
        if (!returnNow) {
            ChatConversation moreInfo = new ChatConversation();
            moreInfo.setIsPlaceHolderConversation(true);
            conversations.add(moreInfo);
        }
        conversations.addAll(chatHistory);

        if (!returnNow) {
            // Positions 1 to the end of the shorter list are reported changed, and the rest
            // inserted or removed. For example, a history of 3 after two placeholders changes
            // position 1 and inserts positions 2 and 3; an empty history removes position 1.
            for (int i = 1; i < Math.min(oldSize, conversations.size()); i++) {
                notifyItemChanged(i);
            }
            if (conversations.size() > oldSize) {
                notifyItemRangeInserted(oldSize, conversations.size() - oldSize);
            } else if (conversations.size() < oldSize) {
                notifyItemRangeRemoved(conversations.size(), oldSize - conversations.size());
            }
        }

        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Returns the adapter's own list rather than a copy, so changes made through it bypass the
     * notify calls.
     */
    public List<ChatConversation> getConversations() {
        return conversations;
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createItemViewHolder(viewGroup, viewType);
    }

    /**
     * Every row uses the same avatar layout, so viewType is ignored.
     */
    public ChatViewHolder createItemViewHolder(ViewGroup viewGroup, int viewType) {
        View avatarView = inflater.inflate(AppResources.Layout.list_details_chat_avatar, viewGroup, false);
        ChatViewHolder holder = new ChatViewHolder(avatarView);
        return holder;
    }

    @Override
    public int getItemCount() {
        return conversations != null ? conversations.size() : 0;
    }

    @Override
    public void onBindViewHolder(ChatViewHolder chatViewHolder, int position) {
        bindItem(chatViewHolder, position);
    }

    public void bindItem(ChatViewHolder chatViewHolder, int position) {
        ChatConversation chat = conversations.get(position);
        // Only placeholders after position 0 get a transparent background and lose clickability.
        // The placeholder at position 0 keeps the normal background and click handling.
        boolean transparentBackground = chat.isPlaceholderConversation() && position > 0 ? true : false;
        chatViewHolder.avatarWidget.bindConversation(chat, transparentBackground);
        chatViewHolder.itemView.setClickable(!transparentBackground);

        String text = "";
        // Any other case leaves the title empty: a real conversation at position 0 (possible after
        // returnNow was true) and every placeholder after position 0.
        if (position == 0 && chat.isPlaceholderConversation()) {
            text = "New";
        } else if (position > 0 && !chat.isPlaceholderConversation()) {
            if (chat.getRecipients().size() > 1) {
                text = "Group";
            } else {
                // A conversation reaching this line is expected to have exactly one recipient,
                // since next() throws NoSuchElementException on an empty set.
                ChatParticipant participant = chat.getRecipients().iterator().next();
                text = participant.getDisplayName();
            }
        }

        chatViewHolder.titleView.setText(text);
    }



    public class ChatViewHolder extends RecyclerView.ViewHolder {

        public ChatAvatarWidget avatarWidget;
        public TextView titleView;

        public ChatViewHolder(View avatarView) {
            super(avatarView);

            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition() returns NO_POSITION while the holder is detached or its
                    // position is pending, and such clicks are ignored.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        // Reads the live list at tap time, so the event carries whichever
                        // conversation currently sits at that position.
                        ChatListEvent listEvent = new ChatListEvent(conversations.get(getAdapterPosition()), false);
                        EventBusManager.post(listEvent);
                    }
                }
            });

            avatarWidget = (ChatAvatarWidget) avatarView.findViewById(AppResources.Id.avatar);
            titleView = (TextView) avatarView.findViewById(AppResources.Id.title);
        }
    }
}
