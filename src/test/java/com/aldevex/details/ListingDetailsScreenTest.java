/*
 * Each test finds a listing through DetailsScreen.searchListing and opens the details activity
 * against the server held by the rule. The first test reads the loaded screen's tabs and texts.
 * The second stops the server before the screen opens, so the details request fails. It then
 * starts a new server on port 8089 and presses retry.
 */
package com.aldevex.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;

import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.search.HomeAnnotation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import server.StubServer;

/**
 * The details screen loads the listing's details JSON from the stand-in and shows its header,
 * tabs and widgets; a failed load offers a retry.
 */
@RunWith(RobolectricTestRunner.class)
public class ListingDetailsScreenTest
{
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void headerTabsAndWidgetsShown() throws Exception
    {
        HomeAnnotation listing = DetailsScreen.searchListing(home -> home.getBedrooms() > 0);
        ListingDetailsActivity activity = DetailsScreen.openLoaded(listing);

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(4, tabs.getTabCount());
        assertEquals("OVERVIEW", tabs.getTabAt(0).getText().toString());
        assertEquals("NEIGHBORHOOD", tabs.getTabAt(3).getText().toString());
        // header: status and the summary line of the details JSON
        assertNotNull(DetailsScreen.findText(activity, listing.getPropertyStatus()));
        double baths = listing.getBathrooms();
        // Locale.US gives comma grouping, so 1850 square feet reads "1,850". A whole bath count
        // drops its decimal (2.0 gives "2"), while 2.5 stays "2.5". The summary is also the
        // assertion message, so a failure shows the text that was expected.
        String summary = String.format(Locale.US, "%d bd · %s ba · %,d sq ft · %s", listing.getBedrooms(),
                baths == Math.floor(baths) ? String.valueOf((int) baths) : String.valueOf(baths), listing.getSquareFootage(),
                listing.getCity());
        assertNotNull(summary, DetailsScreen.findText(activity, summary));
        assertNotNull(DetailsScreen.findText(activity, "About this home"));
        // the facts widget's rows
        assertNotNull(DetailsScreen.findText(activity, listing.getMlsNumber()));
        assertNotNull(DetailsScreen.findText(activity, "Documents and contacts"));
    }

    @Test
    public void failedLoadOffersRetry() throws Exception
    {
        HomeAnnotation listing = DetailsScreen.searchListing();
        stub.server.stop();
        // The activity is taken as soon as it is built, and the error dialog is then polled for
        // with waitFor.
        ListingDetailsActivity activity = DetailsScreen.open(listing).get();
        assertTrue(DetailsScreen.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());

        // The new server is assigned back to the rule's field, so the rule holds the running
        // instance rather than the stopped one.
        stub.server = new StubServer(8089);
        stub.server.start();
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The retry counts as done once the tab layout reaches its four tabs.
        assertTrue(DetailsScreen.waitFor(() -> ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabCount() == 4));
    }
}
