/*
 * Draws a conversation's avatar as two stacked children that fill the frame. A TextView over an
 * oval GradientDrawable shows the symbol, initials or count, and an ImageView above it shows a
 * photo. bindConversation restyles the shared circle and text and hides the photo. It then shows
 * the photo again only when the single recipient has an avatar URL, so a view reused for another
 * conversation doesn't show the previous photo.
 */
package com.aldevex.listingdetails.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.aldevex.R;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.transform.RoundedTransformation;

import java.util.Set;

/**
 * A round chat avatar for a conversation: "+" for the new-chat placeholder, the recipient's photo
 * or initials for a one-to-one chat, and the recipient count for a group.
 */
public class ChatAvatarWidget extends FrameLayout
{
    final TextView initialsView;
    final ImageView photoView;
    final GradientDrawable circle;

    public ChatAvatarWidget(Context context)
    {
        this(context, null);
    }

    public ChatAvatarWidget(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // This one drawable belongs to this view and is restyled on every bind rather than
        // replaced.
        circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        initialsView = new TextView(context);
        initialsView.setGravity(Gravity.CENTER);
        initialsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.details_widget_text_size));
        initialsView.setBackground(circle);
        addView(initialsView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        photoView = new ImageView(context);
        photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Added after the text view so that a loaded photo covers the initials.
        addView(photoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * A transparent background draws an outlined circle instead of a filled one (the inactive
     * placeholder).
     */
    public void bindConversation(ChatConversation conversation, boolean transparentBackground)
    {
        int primary = getResources().getColor(R.color.primary_color);
        if (transparentBackground)
        {
            circle.setColor(android.graphics.Color.TRANSPARENT);
            circle.setStroke(getResources().getDimensionPixelSize(R.dimen.details_history_line_width), primary);
            initialsView.setTextColor(primary);
        }
        else
        {
            circle.setColor(primary);
            // A stroke width of 0 removes the outline that an earlier transparent bind may have
            // set on the shared circle.
            circle.setStroke(0, primary);
            initialsView.setTextColor(getResources().getColor(android.R.color.white));
        }
        photoView.setVisibility(GONE);
        if (conversation.isPlaceholderConversation())
        {
            initialsView.setText("+");
            return;
        }
        Set<ChatParticipant> recipients = conversation.getRecipients();
        // Two or more recipients show their count, so three recipients show "3". One recipient
        // shows initials, and none leaves the circle empty.
        if (recipients.size() > 1)
        {
            initialsView.setText(String.valueOf(recipients.size()));
        }
        else if (recipients.size() == 1)
        {
            ChatParticipant participant = recipients.iterator().next();
            initialsView.setText(participant.getInitials());
            // The photo is shown only for a non-empty avatar URL; the initials set above stay
            // beneath it until the image loads.
            if (!TextUtils.isEmpty(participant.getAvatarUrl()))
            {
                photoView.setVisibility(VISIBLE);
                Picasso.with(getContext()).load(participant.getAvatarUrl()).transform(new RoundedTransformation(999999.0F, 0, -1)).into(photoView);
            }
        }
        else
        {
            initialsView.setText("");
        }
    }
}
