package com.aldevex.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.widgets.PropertyListSortView;
import com.aldevex.widgets.WebImagePager;

/**
 * A row of the property list: a listing row (photos, favorite button, overlay text), a row for a
 * listing on another MLS (title and count), or the sort header. Taps are passed to the listener
 * with the row's adapter position.
 */
public class PropertyViewHolder extends RecyclerView.ViewHolder {

    public interface ViewHolderListener {
        void onItemClick(View view, int position);

        void onFavoriteClick(View view, int position);

        void onSortClick(View view, int position);
    }

    public final View view;
    public final WebImagePager imagePager;
    public final View favoriteView;
    public final TextView titleView;
    public final TextView countView;

    public PropertyViewHolder(View view, final ViewHolderListener listener) {
        super(view);
        this.view = view;

        imagePager = (WebImagePager) view.findViewById(R.id.property_image_pager);
        favoriteView = view.findViewById(R.id.btn_favorite);
        titleView = (TextView) view.findViewById(R.id.title_text);
        countView = (TextView) view.findViewById(R.id.count_text);

        if (view instanceof PropertyListSortView) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onSortClick(v, getAdapterPosition());
                }
            });
            return;
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(v, getAdapterPosition());
            }
        });

        // The pager takes the touches over its photos, so a tap on a photo selects the row too.
        if (imagePager != null) {
            imagePager.setOnImageClickListener(new WebImagePager.OnImageClickListener() {
                @Override
                public void onImageClick(WebImagePager pager, int index) {
                    listener.onItemClick(PropertyViewHolder.this.view, getAdapterPosition());
                }
            });
        }

        if (favoriteView != null) {
            favoriteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onFavoriteClick(v, getAdapterPosition());
                }
            });
        }
    }
}
