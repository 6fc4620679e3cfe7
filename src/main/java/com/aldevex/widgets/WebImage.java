package com.aldevex.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * An ImageView that shows an image downloaded from a URL (through Picasso, which caches it),
 * with a loading drawable until it arrives and an error drawable if it fails. With an aspect
 * ratio (width / height) the view's height follows its width; a scale factor decodes the image
 * at that share of the view's size, and 16-bit color halves the decoded image's memory.
 */
public class WebImage extends ImageView
{
    String imageUrl;
    double imageAspectRatio;
    float imageScaleFactor;
    boolean use16BitColor;
    Drawable loadingDrawable;
    Drawable errorDrawable;

    public WebImage(Context context)
    {
        super(context);
    }

    public WebImage(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public WebImage(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Drops the cached image of this URL, so the next download fetches it again.
     */
    public static void removeImageCache(Context context, String url)
    {
        if (url != null)
        {
            Picasso.with(context).invalidate(url);
        }
    }

    public void setImageAspectRatio(double imageAspectRatio)
    {
        this.imageAspectRatio = imageAspectRatio;
        requestLayout();
    }

    public void setImageScaleFactor(float imageScaleFactor)
    {
        this.imageScaleFactor = imageScaleFactor;
    }

    public void setUse16BitColor(boolean use16BitColor)
    {
        this.use16BitColor = use16BitColor;
    }

    public void setLoadingDrawable(Drawable loadingDrawable)
    {
        this.loadingDrawable = loadingDrawable;
    }

    public void setErrorDrawable(Drawable errorDrawable)
    {
        this.errorDrawable = errorDrawable;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    /**
     * Shows the image at url, replacing any download still running for this view. A null or
     * empty url shows the error drawable.
     */
    public void downloadImage(String url)
    {
        imageUrl = url;
        Picasso picasso = Picasso.with(getContext());
        picasso.cancelRequest(this);
        if (TextUtils.isEmpty(url))
        {
            setImageDrawable(errorDrawable);
            return;
        }
        RequestCreator request = picasso.load(url);
        if (loadingDrawable != null)
        {
            request.placeholder(loadingDrawable);
        }
        else
        {
            request.noPlaceholder();
        }
        if (errorDrawable != null)
        {
            request.error(errorDrawable);
        }
        if (use16BitColor)
        {
            request.config(Bitmap.Config.RGB_565);
        }
        if (imageScaleFactor > 0 && getWidth() > 0 && getHeight() > 0)
        {
            request.resize(Math.max(1, Math.round(getWidth() * imageScaleFactor)),
                    Math.max(1, Math.round(getHeight() * imageScaleFactor))).centerInside().onlyScaleDown();
        }
        request.into(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (imageAspectRatio > 0 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED)
        {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = (int) Math.round(width / imageAspectRatio);
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
            {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            setMeasuredDimension(width, height);
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
