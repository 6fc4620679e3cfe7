/*
 * A listing without open house dates is opened, and its request widget reveals the form. The form
 * is submitted twice: first empty, to see the on-screen errors and that nothing reaches the
 * server, and then filled in. The list from DetailsScreen.serverData is read before and after.
 */
package com.aldevex.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.search.HomeAnnotation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.List;
import java.util.Map;

/**
 * The request widget opens the showing request form; a form with an empty required field is
 * refused on the screen, a filled one reaches the stand-in and is thanked for.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestFormTest
{
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void showingRequestSubmitted() throws Exception
    {
        // The same list is expected to be empty after the refused submit and to hold one request
        // after the accepted one. So it reflects requests received after it was fetched.
        List<Map<String, String>> requests = DetailsScreen.serverData(stub, "listingRequests");
        // Without open house dates the day field starts unchosen, which is what makes "Please
        // choose a day." appear on the first submit.
        HomeAnnotation listing = DetailsScreen.searchListing(home -> home.getOpenHouseDates().isEmpty());
        ListingDetailsActivity activity = DetailsScreen.openLoaded(listing);
        DetailsScreen.tap(activity, "Request a showing");
        View form = activity.findViewById(R.id.request_info_container);
        assertTrue(DetailsScreen.waitFor(() -> form.getVisibility() == View.VISIBLE));

        DetailsScreen.tap(activity, "Request showing");
        assertNotNull(DetailsScreen.findText(form, "Please enter your name."));
        assertNotNull(DetailsScreen.findText(form, "Please choose a day."));
        // With no progress text, the form was stopped before any request began.
        assertNull(DetailsScreen.findText(form, "Submitting Form..."));
        assertTrue(requests.isEmpty());

        withHint(form, "Name").setText("Robin Hale");
        withHint(form, "Email").setText("robin.hale@example.com");
        DetailsScreen.tap(activity, "Choose a day");
        // The popup is not drawn, so the third day item is chosen by calling its click listener
        // directly. Its title is kept to compare with the date that is sent.
        PopupMenu days = ShadowPopupMenu.getLatestPopupMenu();
        String day = days.getMenu().getItem(2).getTitle().toString();
        shadowOf(days).getOnMenuItemClickListener().onMenuItemClick(days.getMenu().getItem(2));
        DetailsScreen.tap(activity, "Request showing");
        assertTrue(DetailsScreen.waitFor(() -> DetailsScreen.findText(form, "Thank you. Your request has been sent.") != null));
        assertEquals(1, requests.size());
        Map<String, String> sent = requests.get(0);
        assertEquals("showing", sent.get("request_type"));
        assertEquals(listing.getListingId(), sent.get("listing_id"));
        assertEquals("Robin Hale", sent.get("name"));
        assertEquals("robin.hale@example.com", sent.get("email"));
        assertEquals(day, sent.get("showing_date"));
    }

    private static EditText withHint(View root, String hint)
    {
        // String.valueOf turns a missing hint into "null", so a view without a hint does not match
        // a real hint.
        if (root instanceof EditText && hint.equals(String.valueOf(((EditText) root).getHint())))
        {
            return (EditText) root;
        }
        // Children are searched in order, depth first, and the first match wins. If hints repeat,
        // the topmost box is returned.
        if (root instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
            {
                EditText found = withHint(((ViewGroup) root).getChildAt(i), hint);
                if (found != null)
                {
                    return found;
                }
            }
        }
        // Null when nothing matches; setText on the result then throws, and the test fails.
        return null;
    }
}
