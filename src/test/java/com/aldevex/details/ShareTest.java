/*
 * Clicking the share button on the loaded details screen records a chooser intent, and the wrapped
 * send intent carries the share text. The email helper is then called directly, and its wrapped
 * intent is checked for the recipient.
 */
package com.aldevex.details;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.ListingShareUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The details screen's share button offers the listing's address and web page to the apps
 * that can send text.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest
{
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void shareOffersListingPage() throws Exception
    {
        HomeAnnotation listing = DetailsScreen.searchListing();
        ListingDetailsActivity activity = DetailsScreen.openLoaded(listing);

        activity.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT, which is where the action and
        // the text are found.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // Only the start is compared: the address, a space and the listing URL. Text after that
        // may vary, and the full text is used as the failure message.
        assertTrue(text, text.startsWith(listing.getFullAddress() + " " + listing.getListingUrl()));

        // an email about the listing is addressed to its recipient
        Intent email = ListingShareUtils.getEmailIntent(listing, "casey.morgan@example.com", false);
        // getEmailIntent also returns a wrapper, and the recipient array is on the intent inside
        // it.
        assertArrayEquals(new String[] { "casey.morgan@example.com" },
                ((Intent) email.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
