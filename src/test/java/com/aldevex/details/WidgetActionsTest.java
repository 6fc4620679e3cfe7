/*
 * Robolectric tests that open a loaded listing details screen, tap its action rows and check what
 * each tap starts: a fragment on the action screen, a web view's loaded URL, a dial intent, a mail
 * chooser, a clipboard copy or a maps intent. Actions that go through the action screen all pass
 * through openAction. It reads the intent the details activity started, checks that it targets
 * ListingDetailsActionActivity, and builds that activity from the same intent, so each test sees
 * the screen as the details activity requested it. shownFragment then reads what that screen put
 * in its fragment container.
 */
package com.aldevex.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.activities.ListingDetailsActionActivity;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.fragments.CommuteTimeFragment;
import com.aldevex.fragments.ListingPhotosFragment;
import com.aldevex.fragments.PdfViewerFragment;
import com.aldevex.search.HomeAnnotation;
import com.github.barteksc.pdfviewer.PDFView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each action of the details screen's widgets opens its target: the disclosure PDF in the
 * viewer, the listing's web page, a call, an email, directions in a maps app, the commute times,
 * the copied MLS number, and for an agent the listing's MLS photos.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetActionsTest
{
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void pdfShownInViewer() throws Exception
    {
        ListingDetailsActivity details = DetailsScreen.openLoaded(DetailsScreen.searchListing());
        ListingDetailsActionActivity action = openAction(details, "Property disclosure");
        // The action screen picks its fragment from the intent it was built with, so a PDF action
        // must land on the PDF viewer.
        assertTrue(shownFragment(action) instanceof PdfViewerFragment);
        PDFView pdf = action.findViewById(R.id.pdf_view);
        // The page count appears only once the document has loaded, so the test polls for both
        // pages. waitFor returns false on timeout, and assertTrue turns that into a failure.
        assertTrue(DetailsScreen.waitFor(() -> pdf.getPageCount() == 2));
        // The indicator text depends on the page count just awaited, so it is checked only after
        // it.
        assertNotNull(DetailsScreen.findText(action, "Page 1 of 2"));
    }

    @Test
    public void linksOpenTheirTargets() throws Exception
    {
        // This one listing object supplies the expected URL, MLS number and address for every
        // check below.
        HomeAnnotation listing = DetailsScreen.searchListing();
        ListingDetailsActivity details = DetailsScreen.openLoaded(listing);

        // the listing's web page
        ListingDetailsActionActivity page = openAction(details, "Listing web page");
        // The web view is read as the container's first child, and its shadow reports the last URL
        // it was asked to load.
        WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.action_fragment_container)).getChildAt(0);
        assertEquals(listing.getListingUrl(), shadowOf(web).getLastLoadedUrl());

        // a call to the listing agent (the row's second line is the number): call or text, then the dialer
        TextView call = DetailsScreen.findTextStarting(details.getWindow().getDecorView(), "Call ");
        // The label and its value share a parent, with the value as child 1, so reordering that
        // row's children breaks this lookup.
        String phone = ((TextView) ((ViewGroup) call.getParent()).getChildAt(1)).getText().toString();
        DetailsScreen.tap(details, call.getText().toString());
        // Tapping the call row first shows a call-or-text dialog; its positive button is taken as
        // the call choice.
        android.app.AlertDialog callOrText = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        callOrText.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A layout pass lets the click's posted work run before the started activity is read.
        DetailsScreen.layout(details);
        Intent dial = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
        // Every non-digit is stripped from the shown number and +1 is prefixed, so a shown
        // 541-555-0172 must dial +15415550172.
        assertEquals("+1" + phone.replaceAll("[^0-9]", ""), dial.getData().getSchemeSpecificPart());

        // an email to the listing agent
        TextView emailRow = DetailsScreen.findTextStarting(details.getWindow().getDecorView(), "Email ");
        String address = ((TextView) ((ViewGroup) emailRow.getParent()).getChildAt(1)).getText().toString();
        DetailsScreen.tap(details, emailRow.getText().toString());
        // The email goes out through a chooser, so the mailto intent itself is the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(details).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:" + address, email.getData().toString());

        // the MLS number row copies it
        DetailsScreen.tap(details, listing.getMlsNumber());
        // The clipboard service is read from the application, so the copy shows up here without
        // going through the activity.
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(listing.getMlsNumber(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // the neighborhood tab: directions in a maps app, and the commute times
        ResolveInfo maps = new ResolveInfo();
        // A resolver entry registered for exactly the expected directions intent lets
        // Robolectric's package manager report an activity that handles it.
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "com.example.maps";
        maps.activityInfo.name = "com.example.maps.Directions";
        // Uri.encode turns spaces into %20 and commas into %2C, and the replace then turns each
        // %20 into +. For example, "12 Oak St, Bend, OR" becomes 12+Oak+St%2C+Bend%2C+OR.
        Intent directions = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr="
                + Uri.encode(listing.getAddress() + ", " + listing.getCity() + ", " + listing.getState()).replace("%20", "+")));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(directions, maps);
        ((ViewPager) details.findViewById(R.id.view_pager)).setCurrentItem(3, false);
        // The pager has just been set to its fourth page with no animation; this layout pass
        // builds that page's rows so the directions action can be found by its text.
        DetailsScreen.layout(details);
        ListingDetailsActionActivity map = openAction(details, "Get directions");
        Intent mapsApp = shadowOf(map).getNextStartedActivity();
        // The action screen hands the same data URI on to the resolved maps activity and then
        // finishes itself.
        assertEquals(directions.getData(), mapsApp.getData());
        assertTrue(map.isFinishing());
        ListingDetailsActionActivity commute = openAction(details, "Add commute time");
        // Unlike directions, commute time stays on the action screen and shows its own fragment.
        assertTrue(shownFragment(commute) instanceof CommuteTimeFragment);
    }

    @Test
    public void agentEditsListingPhotos() throws Exception
    {
        // The agent signs in before the search, so the details are loaded for an agent and include
        // the photo action.
        DetailsScreen.signInAgent("jreyes", "sunset42");
        HomeAnnotation listing = DetailsScreen.searchListing();
        ListingDetailsActivity details = DetailsScreen.openLoaded(listing);
        ListingDetailsActionActivity photos = openAction(details, "Edit photos");
        Fragment shown = shownFragment(photos);
        assertTrue(shown instanceof ListingPhotosFragment);
        // The photos fragment must receive the searched listing's id under the argument key
        // installId.
        assertEquals(listing.getListingId(), shown.getArguments().getString("installId"));
    }

    /** Taps the action and starts the action screen the details screen asks for. */
    private static ListingDetailsActionActivity openAction(ListingDetailsActivity details, String text) throws Exception
    {
        // Under Robolectric a started activity is only recorded, never launched, so this method
        // builds the target activity itself.
        DetailsScreen.tap(details, text);
        Intent intent = shadowOf(details).getNextStartedActivity();
        // Fails here if the tap started some other screen, before the build below could create the
        // wrong activity.
        assertEquals(ListingDetailsActionActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and visible, so the fragment is attached
        // by the time the activity is returned.
        ListingDetailsActionActivity action = Robolectric.buildActivity(ListingDetailsActionActivity.class, intent).setup().get();
        DetailsScreen.layout(action);
        return action;
    }

    private static Fragment shownFragment(Activity activity)
    {
        // Returns null when nothing occupies the container; the callers' instanceof checks then
        // fail instead of throwing.
        return activity.getFragmentManager().findFragmentById(R.id.action_fragment_container);
    }
}
