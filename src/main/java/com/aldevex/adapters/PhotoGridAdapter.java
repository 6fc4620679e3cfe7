/*
 * Feeds a RecyclerView with one WebImage cell per address in the list. The cells are built in
 * code, not inflated from a layout. Binding starts a download only when the cell does not already
 * hold that address. Each holder's click listener looks up its position when tapped and passes it
 * on.
 */
package com.aldevex.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.aldevex.R;
import com.aldevex.widgets.WebImage;

import java.util.List;

/**
 * A grid of a listing's photos, one WebImage cell per image address; a tap reports the cell and
 * its position.
 */
public class PhotoGridAdapter extends RecyclerView.Adapter<PhotoGridAdapter.PhotoViewHolder>
{
    public interface PhotoClickListener
    {
        void onPhotoClicked(WebImage photo, int position);
    }

    /**
     * Kept as given. Positions index into this list, and its size is the item count.
     */
    final List<String> images;
    /**
     * May be null, in which case taps are ignored.
     */
    final PhotoClickListener listener;

    public PhotoGridAdapter(List<String> images, PhotoClickListener listener)
    {
        this.images = images;
        this.listener = listener;
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        WebImage image = new WebImage(parent.getContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImageAspectRatio(1.5);
        // The same placeholder shows while loading and after a failed download.
        image.setLoadingDrawable(parent.getContext().getResources().getDrawable(R.drawable.no_photo_listview));
        image.setErrorDrawable(parent.getContext().getResources().getDrawable(R.drawable.no_photo_listview));
        // MATCH_PARENT makes each cell fill the width of its grid column.
        image.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new PhotoViewHolder(image);
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position)
    {
        String url = images.get(position);
        // A recycled holder that already has this address skips the reload. A null address is
        // always passed on to downloadImage.
        if (url == null || !url.equals(holder.image.getImageUrl()))
        {
            holder.image.downloadImage(url);
        }
    }

    @Override
    public int getItemCount()
    {
        return images.size();
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder
    {
        final WebImage image;

        PhotoViewHolder(WebImage image)
        {
            super(image);
            this.image = image;
            image.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The position is read at click time rather than bind time. NO_POSITION, which
                    // occurs while the item is being removed or laid out, is skipped.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && listener != null)
                    {
                        listener.onPhotoClicked(PhotoViewHolder.this.image, position);
                    }
                }
            });
        }
    }
}
