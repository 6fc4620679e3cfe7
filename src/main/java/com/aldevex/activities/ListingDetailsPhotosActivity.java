/*
 * Shows a listing's photos as a grid and opens a full-screen viewer over it. onCreate reads the
 * annotation, builds the grid, and gives the adapter a click listener that calls showPhoto with
 * the tapped position. showPhoto makes the fragment container visible and puts a
 * PhotoViewerFragment on the back stack. onBackPressed treats that container's visibility as the
 * sign that the viewer is open.
 */
package com.aldevex.activities;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.aldevex.R;
import com.aldevex.adapters.GridSpacingDecoration;
import com.aldevex.adapters.PhotoGridAdapter;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.fragments.PhotoViewerFragment;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.widgets.WebImage;

/**
 * All photos of a listing (extra com.aldevex.ANNOTATION) in a two-column grid; a photo opens the
 * full-screen viewer at that photo, and back closes the viewer first.
 */
public class ListingDetailsPhotosActivity extends BaseActivity
{
    /**
     * Set once in onCreate and read again by showPhoto to build the viewer.
     */
    HomeAnnotation annotation;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listing_details_photos);
        annotation = getIntent().getParcelableExtra("com.aldevex.ANNOTATION");
        // Returning here skips the toolbar, the grid and the analytics, so no click can ever reach
        // showPhoto without an annotation.
        if (annotation == null)
        {
            showError("There was an unknown error loading the property photos. Please try again", true);
            return;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The count both chooses the plural form and fills the placeholder, so 1 gives the
        // singular text and 12 the plural one.
        setTitle(getResources().getQuantityString(R.plurals.details_photo_count, annotation.getImageCount(), annotation.getImageCount()));

        // The same span count goes to the layout manager and the decoration, because the
        // decoration splits the gaps by column.
        int spanCount = 2;
        RecyclerView grid = (RecyclerView) findViewById(R.id.photo_grid_view);
        grid.setLayoutManager(new GridLayoutManager(this, spanCount));
        int margin = getResources().getDimensionPixelSize(R.dimen.photo_list_item_margin);
        // With two columns and a margin of 16, the left cell gets 16 on the left and 8 on the
        // right, and the right cell gets 8 and 16, so every gap is 16 wide.
        grid.addItemDecoration(new GridSpacingDecoration(spanCount, margin, margin, true));
        String size = getResources().getString(R.string.listing_details_photo_grid_size);
        grid.setAdapter(new PhotoGridAdapter(annotation.getImages(size), new PhotoGridAdapter.PhotoClickListener()
        {
            @Override
            public void onPhotoClicked(WebImage photo, int position)
            {
                // The adapter position indexes the list from getImages, and the viewer opens at
                // that index.
                showPhoto(position);
            }
        }));
        HsAnalytics.logAnnotatedEvent("ldp", "open photo grid", null, null, null, annotation);
    }

    void showPhoto(int position)
    {
        View container = findViewById(R.id.photo_fragment_container);
        // This visibility is the flag onBackPressed checks, so it must be set whenever a viewer is
        // added.
        container.setVisibility(View.VISIBLE);
        // replace keeps at most one viewer in the container, and addToBackStack lets popBackStack
        // remove it later.
        getFragmentManager().beginTransaction()
                .replace(R.id.photo_fragment_container, PhotoViewerFragment.newInstance(annotation, position), PhotoViewerFragment.TAG)
                .addToBackStack(PhotoViewerFragment.TAG)
                .commit();
    }

    @Override
    public void onBackPressed()
    {
        View container = findViewById(R.id.photo_fragment_container);
        if (container != null && container.getVisibility() == View.VISIBLE)
        {
            // The back stack is popped and the container hidden together, so the next back press
            // falls through to the default, which leaves the activity.
            getFragmentManager().popBackStack();
            container.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // Up always finishes the activity, even while the viewer is open.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
