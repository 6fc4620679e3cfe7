package com.aldevex.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * Drawable helpers: a tinted copy of a drawable, and the corner alignments an overlay can take.
 */
public final class DrawableUtil
{
    /**
     * Where an overlay sits in its parent.
     */
    public enum Alignment
    {
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
    }

    /**
     * The alignments by the index an XML attribute gives (0 top left, 1 top right, 2 bottom left,
     * 3 bottom right).
     */
    public static final Alignment[] ALIGNMENTS = Alignment.values();

    private DrawableUtil()
    {
    }

    /**
     * A copy of the drawable tinted with color, so other users of the drawable keep their color.
     */
    public static Drawable getTintedDrawable(Context context, int drawableRes, int color)
    {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        if (drawable == null)
        {
            return null;
        }
        drawable = drawable.mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }
}
