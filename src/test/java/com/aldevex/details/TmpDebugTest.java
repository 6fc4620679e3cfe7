package com.aldevex.details;

import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.search.HomeAnnotation;
import com.squareup.picasso.Picasso;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TmpDebugTest
{
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void debug() throws Exception
    {
        HomeAnnotation listing = DetailsScreen.searchListing(home -> home.getImages("m").size() >= 3);
        System.out.println("IMG " + listing.getImages("m"));
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Picasso.with(org.robolectric.RuntimeEnvironment.getApplication()).setLoggingEnabled(true);
        ListingDetailsActivity details = DetailsScreen.openLoaded(listing);
        RecyclerView grid = details.findViewById(R.id.photo_grid_view);
        System.out.println("GRID " + grid.getWidth() + "x" + grid.getHeight() + " children " + grid.getChildCount() + " shown " + grid.isShown());
        for (int i = 0; i < grid.getChildCount(); i++) { android.view.View c = grid.getChildAt(i); System.out.println("CHILD " + c.getLeft() + "," + c.getTop() + " " + c.getWidth() + "x" + c.getHeight()); }
        grid.scrollToPosition(1);
        DetailsScreen.layout(details);
        System.out.println("GRID " + grid.getWidth() + "x" + grid.getHeight() + " children " + grid.getChildCount());
        for (int i = 0; i < grid.getChildCount(); i++) { android.view.View c = grid.getChildAt(i); System.out.println("CHILD " + c.getLeft() + "," + c.getTop() + " " + c.getWidth() + "x" + c.getHeight()); }
    }
}
