/*
 * The details activity is opened for a listing with at least one open house date, and its "Add to
 * calendar" text is tapped. The insert intent that Robolectric records in place of launching is
 * then read back field by field.
 */
package com.aldevex.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.CalendarContract;

import com.aldevex.StubServerRule;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.search.HomeAnnotation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * An open house of the details screen goes into the calendar as an event of its day and
 * hours, at the listing's address.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenHouseCalendarTest
{
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void openHouseAddedToCalendar() throws Exception
    {
        HomeAnnotation listing = DetailsScreen.searchListing(home -> !home.getOpenHouseDates().isEmpty());
        ListingDetailsActivity activity = DetailsScreen.openLoaded(listing);

        DetailsScreen.tap(activity, "Add to calendar");
        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        // Both times default to 0 when the extra is missing. Together with the date check, end >
        // begin shows that both were set.
        long begin = insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0);
        long end = insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0);
        // The begin time, formatted as yyyy-MM-dd in the default time zone, must equal the first
        // open house date string. So the event is for the first date listed.
        assertEquals(listing.getOpenHouseDates().get(0), new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(begin)));
        assertTrue(end > begin);
        assertEquals("Open House", insert.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Open House for MLS# " + listing.getMlsNumber(), insert.getStringExtra(CalendarContract.Events.DESCRIPTION));
        assertEquals(listing.getFullAddress(), insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
    }
}
