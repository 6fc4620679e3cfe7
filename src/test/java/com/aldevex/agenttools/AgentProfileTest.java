/*
 * Drives the agent's profile screen through the map screen's contact menu, with the agent jreyes
 * signed in before each test and the map closed after it. One test checks that the agent's name
 * shows in both the profile and the map's header, and that the profile's web view loads the
 * agent's page from the stub server. The other writes a real JPEG to the cache, hands it back as
 * the chooser's result, saves it from the crop dialog, and then asks the stub server over HTTP
 * whether the roster now points at the uploaded photo.
 */
package com.aldevex.agenttools;

import static com.aldevex.agenttools.AgentApp.serverGet;
import static com.aldevex.agenttools.AgentApp.text;
import static com.aldevex.agenttools.AgentApp.waitFor;
import static com.aldevex.agenttools.AgentApp.waitForFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.activities.MapActivity;
import com.aldevex.fragments.AgentHeaderFragment;
import com.aldevex.fragments.AgentProfileFragment;
import com.aldevex.views.ContactMenuOption;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The agent's profile from the contact menu, and a new profile photo: picked, cropped and
 * uploaded from the Edit Profile entry.
 */
@RunWith(RobolectricTestRunner.class)
public class AgentProfileTest
{
    /**
     * The tag the crop dialog is added under; waitForFragment and AgentApp.fragment find it only
     * by this tag.
     */
    private static final String CROP_TAG = "s";

    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * Set in signIn and closed in closeMap; AgentApp.close ignores null, so a failed openMap does
     * not break the teardown.
     */
    private ActivityController<MapActivity> map;

    @Before
    public void signIn() throws Exception
    {
        // Sign-in comes first so that the map screen is created with the agent's prefs and session
        // already in place.
        AgentApp.signIn("jreyes", "sunset42");
        map = AgentApp.openMap();
    }

    @After
    public void closeMap()
    {
        AgentApp.close(map);
    }

    @Test
    public void profileShowsTheAgentsPage() throws Exception
    {
        AgentApp.tapMenu(map.get(), ContactMenuOption.ShowAgentProfile);
        // waitForFragment returns null after eight seconds without the fragment, so this assertion
        // is what reports a timeout.
        Fragment profile = waitForFragment(map.get(), AgentProfileFragment.TAG);
        assertNotNull(profile);
        assertEquals("Jordan Reyes", text(profile, R.id.agent_name));
        assertEquals("Jordan Reyes", ((TextView) map.get().findViewById(R.id.agent_header_name)).getText().toString());

        WebView page = (WebView) profile.getView().findViewById(R.id.agent_page_view);
        // The page loads asynchronously, so the URL is compared only once the shadow has recorded
        // a load.
        assertTrue(waitFor(() -> shadowOf(page).getLastLoadedUrl() != null));
        assertEquals("http://127.0.0.1:8089/agents/A101/page", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void newPhotoIsCroppedAndUploaded() throws Exception
    {
        AgentApp.tapMenu(map.get(), ContactMenuOption.EditProfile);
        Fragment profile = waitForFragment(map.get(), AgentProfileFragment.TAG);
        assertNotNull(profile);

        // A real 120 by 160 JPEG is written so that the crop dialog has an image it can decode.
        File picked = new File(map.get().getCacheDir(), "portrait.jpg");
        Bitmap bitmap = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picked))
        {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        AgentApp.click(profile, R.id.btn_change_photo);
        // Robolectric records the chooser instead of launching it; receiveResult then delivers the
        // file's URI as if the user had picked it.
        ShadowActivity.IntentForResult chooser = shadowOf(map.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(map.get()).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        DialogFragment crop = waitForFragment(map.get(), CROP_TAG);
        assertNotNull(crop);
        assertTrue(crop.getDialog().findViewById(R.id.btn_save_photo).performClick());

        // The upload finishes off the main thread, and the empty default means no photo URL has
        // been stored yet.
        assertTrue(waitFor(() -> !BaseApplication.getAppPrefs().getString("agentPhoto", "").isEmpty()));
        String url = BaseApplication.getAppPrefs().getString("agentPhoto", "");
        assertTrue(waitFor(() -> AgentApp.fragment(map.get(), CROP_TAG) == null));

        JSONArray roster = new JSONArray(serverGet("/agentroster/demo", "jreyes", "sunset42"));
        assertEquals("A101", roster.getJSONObject(0).getString("agent_id"));
        assertEquals(url, roster.getJSONObject(0).getString("photo_url"));
        assertFalse(serverGet(url.substring(url.indexOf("/agentportal/")), "jreyes", "sunset42").isEmpty());

        Fragment header = map.get().getFragmentManager().findFragmentByTag(AgentHeaderFragment.TAG);
        assertEquals(View.VISIBLE, header.getView().getVisibility());
    }
}
