/*
 * Binds a conversation's messages to RecyclerView rows. The messages are copied into the adapter's
 * own list once, at construction. After that the list changes only through add, remove, replace,
 * setMessages and update, each of which sends the matching notify call so the right row is
 * redrawn. getItemViewType sorts each message into one of four kinds, and onCreateViewHolder picks
 * the header layout or the shared bubble layout. onBindViewHolder styles the bubble by kind, then
 * fills the sender, text, listing card, status and time, hiding each empty view. Row taps go to
 * the listener with the message at that row.
 */
package com.aldevex.chat.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.chat.ChatManager;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.models.ChatProgressMessage;
import com.aldevex.chat.models.ChatProperty;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The messages of a conversation as chat bubbles: the user's own on the right, the others' on the
 * left, a header row (such as "load earlier messages") across the top and the typing indicator
 * (ChatProgressMessage) as a bubble of its own. The adapter keeps its own list, so a message is
 * shown only once it is added here. In on-boarding mode the bubbles show neither times nor
 * delivery states.
 */
public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.MessageViewHolder>
{
    /**
     * Taps on a message row.
     */
    public interface MessageListener
    {
        void onMessageClicked(ChatMessage message);
    }

    /**
     * Of the four kinds, only HEADER gets its own layout; the other three share list_chat_message
     * and differ only in how they are bound.
     */
    private static final int TYPE_INCOMING = 0;
    private static final int TYPE_OUTGOING = 1;
    private static final int TYPE_HEADER = 2;
    private static final int TYPE_PROGRESS = 3;

    private final Context context;
    private final ChatConversation conversation;
    private final boolean onBoarding;
    private final MessageListener listener;
    /**
     * RecyclerView positions are indices into this list, so every change to it must go with a
     * notify call at the same index.
     */
    private final List<ChatMessage> messages = new ArrayList<ChatMessage>();

    public ChatMessageAdapter(Context context, ChatConversation conversation, boolean onBoarding, MessageListener listener)
    {
        this.context = context;
        this.conversation = conversation;
        this.onBoarding = onBoarding;
        this.listener = listener;
        if (conversation != null)
        {
            // Copied once; later changes to the conversation's own list are not shown unless add
            // or setMessages brings them in.
            messages.addAll(conversation.getMessages());
        }
    }

    public void add(ChatMessage message)
    {
        messages.add(message);
        // The new message is appended, so its position is the new size minus one: a list of 4
        // becomes 5 and position 4 is announced.
        notifyItemInserted(messages.size() - 1);
    }

    public boolean contains(ChatMessage message)
    {
        // contains, indexOf and the methods below match through ChatMessage.equals, not by
        // identity.
        return messages.contains(message);
    }

    public void remove(ChatMessage message)
    {
        // indexOf gives -1 for a message that is not shown, and then nothing is removed or
        // announced.
        int index = messages.indexOf(message);
        if (index >= 0)
        {
            messages.remove(index);
            notifyItemRemoved(index);
        }
    }

    /**
     * Puts replacement in the place of old; old not shown leaves the list as it is.
     */
    public void replace(ChatMessage old, ChatMessage replacement)
    {
        int index = messages.indexOf(old);
        if (index >= 0)
        {
            messages.set(index, replacement);
            notifyItemChanged(index);
        }
    }

    /**
     * Shows these messages in place of the current ones.
     */
    public void setMessages(List<ChatMessage> newMessages)
    {
        messages.clear();
        messages.addAll(newMessages);
        // The whole list may differ, so every row is rebound without per-item animation.
        notifyDataSetChanged();
    }

    /**
     * Redraws a shown message whose state changed.
     */
    public void update(ChatMessage message)
    {
        int index = messages.indexOf(message);
        if (index >= 0)
        {
            // The list already holds a message equal to this one, so only a redraw is needed; a
            // message that is not shown is ignored.
            notifyItemChanged(index);
        }
    }

    @Override
    public int getItemCount()
    {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        ChatMessage message = messages.get(position);
        // Progress is tested first, so the typing indicator is never treated as a header or sorted
        // by sender. Header is tested before sender, so a header row is never placed left or
        // right.
        if (message instanceof ChatProgressMessage)
        {
            return TYPE_PROGRESS;
        }
        if (message.isHeader())
        {
            return TYPE_HEADER;
        }
        ChatParticipant sender = message.getSender();
        // A message with no sender, or from anyone but the current participant, is incoming and
        // goes on the left.
        return sender != null && sender.equals(ChatManager.getCurrentParticipant()) ? TYPE_OUTGOING : TYPE_INCOMING;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        int layout = viewType == TYPE_HEADER ? R.layout.list_chat_message_header : R.layout.list_chat_message;
        return new MessageViewHolder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position)
    {
        ChatMessage message = messages.get(position);
        // Recomputed from the same message, so it matches the type onCreateViewHolder was given
        // for this position.
        int type = getItemViewType(position);
        if (type == TYPE_HEADER)
        {
            holder.textView.setText(message.getText());
            return;
        }

        boolean outgoing = type == TYPE_OUTGOING;
        ((LinearLayout) holder.itemView).setGravity(outgoing ? Gravity.END : Gravity.START);
        holder.bubbleView.setBackgroundResource(outgoing ? R.drawable.bg_chat_bubble_outgoing : R.drawable.bg_chat_bubble_incoming);
        holder.textView.setTextColor(ContextCompat.getColor(context, outgoing ? R.color.chat_outgoing_text : R.color.chat_incoming_text));
        // Links take the bubble's own text colour, so they stay readable on either bubble
        // background.
        holder.textView.setLinkTextColor(holder.textView.getCurrentTextColor());

        // For the typing indicator, outgoing is false, so it always takes the incoming style.
        // Every other view is hidden because the holder may be recycled from a message row where
        // they were visible.
        if (type == TYPE_PROGRESS)
        {
            bindText(holder.textView, context.getString(R.string.chat_typing));
            holder.senderView.setVisibility(View.GONE);
            holder.listingView.setVisibility(View.GONE);
            holder.statusView.setVisibility(View.GONE);
            holder.timeView.setVisibility(View.GONE);
            return;
        }

        // Outgoing rows pass null, so the sender line is hidden for the user's own messages.
        bindText(holder.senderView, outgoing ? null : getSenderName(message));
        bindText(holder.textView, message.getText());
        bindListing(holder, message.getProperty());

        boolean showStatus = !onBoarding && message.showStatusMessage() && !TextUtils.isEmpty(message.getStatusMessage());
        bindText(holder.statusView, showStatus ? message.getStatusMessage() : null);
        // The colour is set even when the status is hidden, so a recycled holder never keeps
        // another message's colour.
        holder.statusView.setTextColor(message.getStatusMessageTextColor());

        String time = null;
        // No time is shown during on-boarding, for property drafts or when the sent time is
        // missing. formatSameDayTime gives only the short time for a message sent today, and only
        // the short date for one sent on another day.
        if (!onBoarding && !message.hasPropertyDraft() && message.getSentTime() != null)
        {
            time = DateUtils.formatSameDayTime(message.getSentTime().getTime(), System.currentTimeMillis(), DateFormat.SHORT, DateFormat.SHORT).toString();
        }
        bindText(holder.timeView, time);
    }

    /**
     * The sender's name as the conversation knows it (a message names its sender only by address);
     * the chat service's own messages carry the branded agent's name once the app has one.
     */
    private String getSenderName(ChatMessage message)
    {
        ChatParticipant sender = message.getSender();
        if (sender == null)
        {
            return null;
        }
        // A system message takes the stored agentName preference when it is non-empty; "" falls
        // through to the sender's own name.
        if (message.isSystemMessage())
        {
            String agentName = BaseApplication.getAppPrefs().getString("agentName", "");
            if (!TextUtils.isEmpty(agentName))
            {
                return agentName;
            }
        }
        // A sender without a full name is looked up among the conversation's participants, using
        // equals, for one that has a full name.
        if (!sender.hasFullName() && conversation != null)
        {
            for (ChatParticipant participant : conversation.getParticipants())
            {
                if (participant.equals(sender) && participant.hasFullName())
                {
                    return participant.getFullName();
                }
            }
        }
        String name = sender.getFullName();
        // The display name is the last fallback when no full name is known.
        return !TextUtils.isEmpty(name) ? name : sender.getDisplayName();
    }

    private void bindListing(MessageViewHolder holder, ChatProperty property)
    {
        if (property == null)
        {
            holder.listingView.setVisibility(View.GONE);
            return;
        }
        holder.listingView.setVisibility(View.VISIBLE);

        // Prices are shown in US dollars with no cents, so a price of 350000 shows as $350,000.
        NumberFormat price = NumberFormat.getCurrencyInstance(Locale.US);
        price.setMaximumFractionDigits(0);
        StringBuilder text = new StringBuilder();
        if (!TextUtils.isEmpty(property.getAddress()))
        {
            text.append(property.getAddress());
        }
        if (!TextUtils.isEmpty(property.getCity()))
        {
            // The comma is added only after an address; a city alone shows with no leading
            // separator.
            text.append(text.length() > 0 ? ", " : "").append(property.getCity());
        }
        if (property.getPrice() > 0)
        {
            text.append('\n').append(price.format(property.getPrice()));
        }
        // The rooms line appears when either count is positive. Baths go through a US number
        // format, so 2.5 shows as "2.5" and 2.0 as "2".
        if (property.getBeds() > 0 || property.getBaths() > 0)
        {
            text.append('\n').append(context.getString(R.string.chat_listing_rooms, property.getBeds(),
                    NumberFormat.getNumberInstance(Locale.US).format(property.getBaths())));
        }
        holder.listingTextView.setText(text);

        // Only the first image url is loaded; with no images, the image view is hidden.
        if (property.getImageUrls().isEmpty())
        {
            holder.listingImageView.setVisibility(View.GONE);
        }
        else
        {
            holder.listingImageView.setVisibility(View.VISIBLE);
            Picasso.with(context).load(property.getImageUrls().get(0)).into(holder.listingImageView);
        }
    }

    /**
     * A null or empty text collapses the view instead of leaving a blank line. This covers the
     * sender, text, status and time lines.
     */
    private static void bindText(TextView view, CharSequence text)
    {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    public class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        final TextView textView;
        final TextView senderView;
        final View bubbleView;
        final View listingView;
        final ImageView listingImageView;
        final TextView listingTextView;
        final TextView statusView;
        final TextView timeView;

        MessageViewHolder(View itemView)
        {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.chat_message_text);
            senderView = (TextView) itemView.findViewById(R.id.chat_message_sender);
            bubbleView = itemView.findViewById(R.id.chat_message_bubble);
            listingView = itemView.findViewById(R.id.chat_message_listing);
            listingImageView = (ImageView) itemView.findViewById(R.id.chat_message_listing_image);
            listingTextView = (TextView) itemView.findViewById(R.id.chat_message_listing_text);
            statusView = (TextView) itemView.findViewById(R.id.chat_message_status);
            timeView = (TextView) itemView.findViewById(R.id.chat_message_time);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // Gives NO_POSITION while the row is being removed or the data changed before layout.
            // The check keeps a stale index from reaching messages.get.
            int position = getAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION)
            {
                listener.onMessageClicked(messages.get(position));
            }
        }
    }
}
