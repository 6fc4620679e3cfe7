/*
 * Reads a listing annotation and a start index from the arguments, derives the photo URL list once
 * in onCreate, and builds the screen in code: a black frame holding a pager of zoomable images and
 * a count text at the bottom. The pager's adapter creates an image view for each page it
 * instantiates and loads that page's URL, while the page listener keeps the count in step. The
 * current page is saved with the instance state and wins over the starting argument when the view
 * is rebuilt.
 */
package com.aldevex.fragments;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.aldevex.R;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.widgets.ZoomImageView;

import java.util.List;
import java.util.Locale;

/**
 * Full-screen photos of a listing: swipe between them, pinch or double-tap to zoom, with an
 * "n of m" count. Starts at the given photo.
 */
public class PhotoViewerFragment extends Fragment
{
    public static final String TAG = "PhotoViewerFragment";

    HomeAnnotation annotation;
    List<String> images;
    ViewPager pager;
    TextView countView;

    public static PhotoViewerFragment newInstance(HomeAnnotation annotation, int position)
    {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putParcelable("annotation", annotation);
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        annotation = getArguments().getParcelable("annotation");
        // The list size sets both the page count and the total shown in the count text.
        images = annotation.getImages(getResources().getString(R.string.listing_details_photo_viewer_image_size));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.setBackgroundColor(Color.BLACK);
        pager = new ViewPager(inflater.getContext());
        // The pager is created in code, so it needs an id for its state to be saved and restored
        // with the view hierarchy.
        pager.setId(R.id.photo_viewer_pager);
        pager.setAdapter(new PhotoPagerAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                showCount(position);
            }
        });
        root.addView(pager, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        countView = new TextView(inflater.getContext());
        countView.setTextColor(Color.WHITE);
        int padding = getResources().getDimensionPixelSize(R.dimen.normal_padding);
        countView.setPadding(padding, padding, padding, padding);
        root.addView(countView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        int position = savedInstanceState != null ? savedInstanceState.getInt("position") : getArguments().getInt("position");
        // Clamps into the page range: a position of 7 with 5 photos becomes 4, and with no photos
        // both bounds give 0.
        position = Math.max(0, Math.min(position, images.size() - 1));
        pager.setCurrentItem(position, false);
        // Sets the count for the starting page here rather than relying on the page listener.
        showCount(position);
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Guards the case where state is saved before any view was created.
        if (pager != null)
        {
            outState.putInt("position", pager.getCurrentItem());
        }
    }

    void showCount(int position)
    {
        // Positions are zero-based, so page 0 of 5 reads "1 of 5"; no photos gives an empty text.
        countView.setText(images.isEmpty() ? "" : String.format(Locale.getDefault(), "%d of %d", position + 1, images.size()));
    }

    class PhotoPagerAdapter extends PagerAdapter
    {
        @Override
        public int getCount()
        {
            return images.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // Each page gets a fresh view; the view itself is the page key, which isViewFromObject
            // compares by identity.
            ZoomImageView image = new ZoomImageView(container.getContext());
            container.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            Picasso.with(container.getContext()).load(images.get(position)).error(R.drawable.no_photo_listview).into(image);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Cancels a load still pending for a page scrolled away before its view is removed.
            Picasso.with(container.getContext()).cancelRequest((ZoomImageView) object);
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }
    }
}
