/*
 * The details activity is opened for a listing with at least three "m" images, and its photo grid,
 * viewer and photos screen are each checked against that count. Each click is followed by idling
 * the main looper, so posted work such as showing the viewer has run. DetailsScreen.layout is
 * called so that recycler positions have view holders. The photos screen is built by hand from the
 * intent the details activity recorded.
 */
package com.aldevex.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.activities.ListingDetailsPhotosActivity;
import com.aldevex.search.HomeAnnotation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The details screen's photo grid (photos downloaded from the stand-in), the full-screen
 * viewer it opens, and the photos screen the photo count opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ListingPhotosTest
{
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void gridViewerAndPhotosScreen() throws Exception
    {
        // At least three images are needed because the photos screen's viewer is opened at
        // position 2.
        HomeAnnotation listing = DetailsScreen.searchListing(home -> home.getImages("m").size() >= 3);
        int count = listing.getImages("m").size();
        ListingDetailsActivity details = DetailsScreen.openLoaded(listing);

        RecyclerView grid = details.findViewById(R.id.photo_grid_view);
        assertEquals(count, grid.getAdapter().getItemCount());
        ImageView first = (ImageView) grid.findViewHolderForAdapterPosition(0).itemView;
        assertTrue("photo downloaded", DetailsScreen.waitFor(() -> isDownloaded(first)));

        // findViewHolderForAdapterPosition returns null for positions that are not laid out, so
        // position 1 is scrolled to and laid out before its holder is read.
        grid.scrollToPosition(1);
        DetailsScreen.layout(details);
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertViewerAt(details, 1, count);
        details.onBackPressed();
        // Back closes the viewer rather than leaving the screen, and the viewer's container ends
        // up GONE.
        assertTrue(DetailsScreen.waitFor(() -> details.findViewById(R.id.photo_fragment_container).getVisibility() == View.GONE));

        // the photo count opens the photos screen
        details.findViewById(R.id.image_count_text).performClick();
        // Robolectric records the started intent instead of launching it, so the photos activity
        // is built from that intent.
        Intent intent = shadowOf(details).getNextStartedActivity();
        assertEquals(ListingDetailsPhotosActivity.class.getName(), intent.getComponent().getClassName());
        ListingDetailsPhotosActivity photos = Robolectric.buildActivity(ListingDetailsPhotosActivity.class, intent).setup().get();
        DetailsScreen.layout(photos);
        // The title is the count followed by " photos", as in "5 photos".
        assertEquals(count + " photos", photos.getTitle().toString());
        RecyclerView photoGrid = photos.findViewById(R.id.photo_grid_view);
        assertEquals(count, photoGrid.getAdapter().getItemCount());
        photoGrid.findViewHolderForAdapterPosition(2).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertViewerAt(photos, 2, count);
    }

    private static void assertViewerAt(Activity activity, int position, int count)
    {
        DetailsScreen.layout(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.photo_fragment_container).getVisibility());
        ViewPager pager = activity.findViewById(R.id.photo_viewer_pager);
        assertEquals(count, pager.getAdapter().getCount());
        assertEquals(position, pager.getCurrentItem());
        // The label is one-based, so position 1 of 5 reads "2 of 5".
        assertTrue(DetailsScreen.findText(activity, (position + 1) + " of " + count) != null);
    }

    /** Picasso has put the downloaded image in place of the placeholder. */
    private static boolean isDownloaded(ImageView image)
    {
        // A null drawable means nothing is shown yet. The class is matched by its simple name, so
        // no Picasso type needs to be referenced here.
        return image.getDrawable() != null && image.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
    }
}
