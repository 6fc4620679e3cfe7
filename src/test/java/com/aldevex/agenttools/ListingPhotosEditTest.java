/*
 * Robolectric tests of the listing photos editor, reached through the same screens an agent uses.
 * openPhotos runs before each test: it shows My Listings, opens the first listing row, and starts
 * each next activity from the intent the previous one recorded, saving each controller in opened.
 * close shuts those controllers in reverse order. The rows helper reads the screen's photo list,
 * and serverPhotos reads the stub server's photo list. The tests upload a picked image, open the
 * edit web page from the upload dialog, and edit, reorder and delete photos, checking both lists
 * after each step.
 */
package com.aldevex.agenttools;

import static com.aldevex.agenttools.AgentApp.serverGet;
import static com.aldevex.agenttools.AgentApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.activities.ListingDetailsActionActivity;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.activities.MapActivity;
import com.aldevex.activities.WebActivity;
import com.aldevex.adapters.PropertyRecyclerAdapter;
import com.aldevex.fragments.ListResultsFragment;
import com.aldevex.fragments.ListingPhotosFragment;
import com.aldevex.views.ContactMenuOption;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The MLS photos of a listing, reached as an agent reaches them: one of the agent's own
 * listings (My Listings) in the map screen's results list, its details screen, the "Edit photos"
 * action. Upload, update, reorder and
 * delete reach the stand-in; the upload dialog also offers the listing's edit page.
 */
@RunWith(RobolectricTestRunner.class)
public class ListingPhotosEditTest
{
    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * Each activity controller is added in the order it was opened; close walks this list
     * backwards, so later screens are closed before the screens that started them.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<ActivityController<? extends Activity>>();
    private String listingKey;
    private ListingDetailsActionActivity photosScreen;
    private ListingPhotosFragment photos;

    @Before
    public void openPhotos() throws Exception
    {
        AgentApp.signIn("jreyes", "sunset42");
        ActivityController<MapActivity> map = AgentApp.openMap();
        opened.add(map);

        // the first of the agent's own listings, shown with the footer's List button
        List<String> before = AgentApp.listedIds(map.get());
        AgentApp.tapMenu(map.get(), ContactMenuOption.MyListings);
        assertTrue(waitFor(() -> !AgentApp.listedIds(map.get()).isEmpty() && !AgentApp.listedIds(map.get()).equals(before)));
        assertTrue(map.get().findViewById(R.id.btn_footer_list).performClick());
        AgentApp.idle();
        View root = map.get().getWindow().getDecorView();
        // Measures and lays out the window at 1080 by 1920. Without a layout pass, the
        // RecyclerView binds no view holders, and findViewHolderForAdapterPosition would return
        // null.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        RecyclerView results = AgentApp.findRecycler(map.get().getFragmentManager().findFragmentByTag(ListResultsFragment.TAG).getView());
        PropertyRecyclerAdapter adapter = (PropertyRecyclerAdapter) results.getAdapter();
        // Position 0 may have no listing annotation, so the row after it is used instead;
        // listingKey stays set for the server calls in every test.
        int row = adapter.getAnnotation(0) != null ? 0 : 1;
        listingKey = adapter.getAnnotation(row).getListingId();
        results.findViewHolderForAdapterPosition(row).itemView.performClick();
        AgentApp.idle();

        // Robolectric only records activity starts. The details activity is therefore built from
        // the recorded intent, and the same is done for each later screen.
        ShadowActivity.IntentForResult details = shadowOf(map.get()).getNextStartedActivityForResult();
        assertNotNull(details);
        ActivityController<ListingDetailsActivity> detailsScreen =
                Robolectric.buildActivity(ListingDetailsActivity.class, details.intent).setup();
        opened.add(detailsScreen);
        assertTrue(waitFor(() -> AgentApp.findText(detailsScreen.get().getWindow().getDecorView(), "Edit photos") != null));
        View action = AgentApp.findText(detailsScreen.get().getWindow().getDecorView(), "Edit photos");
        // The "Edit photos" text may sit inside a clickable container, so the loop climbs parent
        // views until it reaches one with a click listener.
        while (!action.hasOnClickListeners())
        {
            action = (View) action.getParent();
        }
        action.performClick();
        AgentApp.idle();

        Intent edit = shadowOf(detailsScreen.get()).getNextStartedActivity();
        ActivityController<ListingDetailsActionActivity> actionScreen =
                Robolectric.buildActivity(ListingDetailsActionActivity.class, edit).setup();
        opened.add(actionScreen);
        photosScreen = actionScreen.get();
        photos = (ListingPhotosFragment) photosScreen.getFragmentManager().findFragmentById(R.id.action_fragment_container);
        assertNotNull(photos);
        // Setup finishes only once the stub listing's two photos are shown; every test relies on
        // this starting state.
        assertTrue(waitFor(() -> rows().size() == 2));
    }

    @After
    public void close()
    {
        for (int i = opened.size() - 1; i >= 0; i--)
        {
            AgentApp.close(opened.get(i));
        }
    }

    /** The photos' titles and descriptions as the screen lists them. */
    private List<String> rows()
    {
        // Returns an empty list while the fragment has no view, so waitFor conditions can be
        // polled before the screen exists.
        List<String> rows = new ArrayList<String>();
        if (photos.getView() == null)
        {
            return rows;
        }
        ListView list = (ListView) photos.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            // A null convertView makes the adapter build a fresh row, so the values read are those
            // of the current data.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.photo_title)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.photo_description)).getText());
        }
        return rows;
    }

    private void tapInRow(int position, int buttonId)
    {
        ListView list = (ListView) photos.getView().findViewById(android.R.id.list);
        assertTrue(list.getAdapter().getView(position, null, list).findViewById(buttonId).performClick());
        AgentApp.idle();
    }

    /** The stand-in's photos of the listing, "title|description" in its order. */
    private List<String> serverPhotos() throws Exception
    {
        // The stub server's images endpoint for this listing returns an object whose images array
        // holds the photos in display order.
        JSONArray images = new JSONObject(serverGet("/mls-update/images/" + listingKey, "jreyes", "sunset42")).getJSONArray("images");
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < images.length(); i++)
        {
            list.add(images.getJSONObject(i).getString("title") + "|" + images.getJSONObject(i).getString("description"));
        }
        return list;
    }

    private static void fillDetails(String title, String description)
    {
        // Fills the title and description fields of the most recent dialog, confirms it, and idles
        // so that the save runs before the caller checks anything.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.photo_title_field)).setText(title);
        ((TextView) dialog.findViewById(R.id.photo_description_field)).setText(description);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AgentApp.idle();
    }

    @Test
    public void pickedPhotoIsUploaded() throws Exception
    {
        // A small JPEG is written to the cache directory, so the chooser result can point at a
        // real file to upload.
        File picked = new File(photosScreen.getCacheDir(), "picked.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        try (FileOutputStream out = new FileOutputStream(picked))
        {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        // The negative button of the upload dialog starts a chooser for result; the picked file is
        // then returned to the photos activity as if the user had chosen it.
        tapAddPhoto(DialogInterface.BUTTON_NEGATIVE);
        ShadowActivity.IntentForResult chooser = shadowOf(photosScreen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(photosScreen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        AgentApp.idle();

        fillDetails("Back Yard", "Fenced, with a deck");
        assertTrue(waitFor(() -> rows().size() == 3));
        // The screen shows the typed title, but the server-side title is expected to differ while
        // the description matches.
        assertEquals("Back Yard|Fenced, with a deck", rows().get(2));
        assertEquals("yard|Fenced, with a deck", serverPhotos().get(2));
    }

    /** Add photo, then the button of the stand-in's upload dialog. */
    private void tapAddPhoto(int button)
    {
        // Taps Add photo, idles so the upload dialog appears, presses the given button of that
        // dialog, and idles again.
        assertTrue(photos.getView().findViewById(R.id.btn_add_photo).performClick());
        AgentApp.idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        AgentApp.idle();
    }

    /** The upload dialog's other button opens the listing's edit page. */
    @Test
    public void uploadDialogOpensTheEditPage() throws Exception
    {
        // The dialog's positive button starts the web activity, which is built here to read the
        // URL its WebView loaded.
        tapAddPhoto(DialogInterface.BUTTON_POSITIVE);
        Intent web = shadowOf(photosScreen).getNextStartedActivity();
        ActivityController<WebActivity> page = Robolectric.buildActivity(WebActivity.class, web).setup();
        opened.add(page);
        String url = shadowOf((WebView) page.get().findViewById(R.id.web_view)).getLastLoadedUrl();
        assertEquals("http://127.0.0.1:8089/mls-update/edit/" + listingKey, url);
        assertEquals("Edit Listing", page.get().getTitle().toString());
        // Cutting the URL at "/mls-" leaves only the path, which serverGet fetches with the
        // agent's login; the page must contain a link ending in /add.
        assertTrue(serverGet(url.substring(url.indexOf("/mls-")), "jreyes", "sunset42").contains("/add\""));
    }

    @Test
    public void photoIsUpdatedMovedAndDeleted() throws Exception
    {
        // The second photo is edited first, so the move that follows places the edited photo at
        // the top.
        tapInRow(1, R.id.btn_photo_edit);
        fillDetails("Living Room", "Open plan");
        assertTrue(waitFor(() -> rows().get(1).equals("Living Room|Open plan")));
        assertEquals("living|Open plan", serverPhotos().get(1));

        // Moving row 0 down swaps the first two photos, so the edited photo now comes first, on
        // screen and on the server.
        tapInRow(0, R.id.btn_photo_down);
        assertTrue(waitFor(() -> rows().get(0).equals("Living Room|Open plan")));
        assertEquals("[living|Open plan, front|The house from the street]", serverPhotos().toString());

        // After the move, row 0 is the edited photo; deleting it and confirming the dialog leaves
        // only the other photo.
        tapInRow(0, R.id.btn_photo_delete);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> rows().size() == 1));
        assertEquals("[front|The house from the street]", serverPhotos().toString());
    }
}
