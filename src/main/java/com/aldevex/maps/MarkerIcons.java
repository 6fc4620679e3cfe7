package com.aldevex.maps;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;

/**
 * Draws the icons of the map's listing markers. Every icon points down at its bottom center, the
 * marker's position: a bubble with the price, a round pin, or a small dot when the map is zoomed
 * out.
 */
public final class MarkerIcons
{
    private static final String HEART = "\u2665";
    private static final int BORDER_COLOR = Color.WHITE;
    private static final int SELECTED_BORDER_COLOR = 0xFF333333;
    // How far the fill of an already seen listing's marker is faded toward white, in fifths.
    private static final int RECENT_FADE = 2;

    private MarkerIcons()
    {
    }

    /**
     * The icon of a marker in its style (MapAnnotation.setStyle): the title on a bubble when the
     * price is shown, a heart for a favorite, faded for a listing already seen; a selected marker
     * is larger with a dark border. The drawable's bounds are set.
     */
    public static Drawable create(Resources resources, MapAnnotation annotation, boolean selected)
    {
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float grow = selected ? 1.25f : 1f;
        float scale = metrics.density * grow;
        boolean zoomedOut = annotation.isZoomedOut();
        boolean bubble = !zoomedOut && annotation.isShowPrice() && !TextUtils.isEmpty(annotation.getTitle());

        String text = null;
        if (bubble) {
            text = annotation.isFavorite() ? HEART + " " + annotation.getTitle() : annotation.getTitle();
        } else if (!zoomedOut && annotation.isFavorite()) {
            text = HEART;
        }

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(annotation.getTextColor());
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(11 * metrics.scaledDensity * grow);
        Paint.FontMetrics font = textPaint.getFontMetrics();

        float border = (selected ? 2f : 1f) * metrics.density;
        float tail = (zoomedOut ? 3f : 5f) * scale;
        float bodyWidth;
        float bodyHeight;
        if (bubble) {
            bodyWidth = textPaint.measureText(text) + 10 * scale;
            bodyHeight = font.descent - font.ascent + 4 * scale;
        } else {
            bodyWidth = (zoomedOut ? 8f : 16f) * scale;
            bodyHeight = bodyWidth;
        }

        int width = (int) Math.ceil(bodyWidth + 2 * border);
        int height = (int) Math.ceil(bodyHeight + 2 * border + tail);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float bodyBottom = bodyHeight + 2 * border;
        float radius = 3 * scale;
        int fill = annotation.isRecent() ? fade(annotation.getBackgroundColor()) : annotation.getBackgroundColor();

        // The border is the whole shape; the fill is the same shape inset by the border.
        paint.setColor(selected ? SELECTED_BORDER_COLOR : BORDER_COLOR);
        drawShape(canvas, paint, bubble, width, bodyBottom, height, 0, radius, tail);
        paint.setColor(fill);
        drawShape(canvas, paint, bubble, width, bodyBottom, height, border, radius, tail);

        if (text != null) {
            float baseline = border + bodyHeight / 2f - (font.ascent + font.descent) / 2f;
            canvas.drawText(text, width / 2f, baseline, textPaint);
        }

        BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
        drawable.setBounds(0, 0, width, height);
        return drawable;
    }

    private static void drawShape(Canvas canvas, Paint paint, boolean bubble, float width, float bodyBottom,
                                  float tipY, float inset, float radius, float tail)
    {
        RectF body = new RectF(inset, inset, width - inset, bodyBottom - inset);
        if (bubble) {
            canvas.drawRoundRect(body, radius, radius, paint);
        } else {
            canvas.drawOval(body, paint);
        }

        // The tail starts inside the body so that the two shapes join.
        float center = width / 2f;
        float top = bubble ? body.bottom - 1 : body.bottom - body.height() / 4f;
        Path path = new Path();
        path.moveTo(center - tail + inset, top);
        path.lineTo(center + tail - inset, top);
        path.lineTo(center, tipY - inset * 1.5f);
        path.close();
        canvas.drawPath(path, paint);
    }

    private static int fade(int color)
    {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(Color.alpha(color),
                red + (255 - red) * RECENT_FADE / 5,
                green + (255 - green) * RECENT_FADE / 5,
                blue + (255 - blue) * RECENT_FADE / 5);
    }
}
