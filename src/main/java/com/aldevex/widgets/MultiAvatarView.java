package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.aldevex.R;
import com.aldevex.transform.RoundedTransformation;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * The round avatars of a conversation's people, side by side and overlapping; at most three are
 * shown.
 */
public class MultiAvatarView extends LinearLayout
{
    private static final int MAX_AVATARS = 3;

    public MultiAvatarView(Context context)
    {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public MultiAvatarView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Shows the images at these addresses (web or content URIs); with none the view is hidden.
     */
    public void setAvatarUrls(List<String> avatarUrls)
    {
        removeAllViews();
        int count = avatarUrls != null ? Math.min(avatarUrls.size(), MAX_AVATARS) : 0;
        setVisibility(count > 0 ? VISIBLE : GONE);

        int size = getResources().getDimensionPixelSize(R.dimen.chat_avatar_size);
        int overlap = getResources().getDimensionPixelSize(R.dimen.chat_avatar_overlap);
        for (int i = 0; i < count; i++)
        {
            ImageView avatar = new ImageView(getContext());
            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LayoutParams params = new LayoutParams(size, size);
            params.leftMargin = i > 0 ? -overlap : 0;
            addView(avatar, params);
            Picasso.with(getContext()).load(avatarUrls.get(i)).transform(new RoundedTransformation(size / 2f, 0, -1)).into(avatar);
        }
    }
}
