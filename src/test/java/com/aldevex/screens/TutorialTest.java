/*
 * Hands a tutorial deep link to an already running map screen through newIntent, the way a
 * notification would. It then checks that the dialog shown loads the server's tutorial page into
 * its WebView, and that its Done button dismisses it.
 */
package com.aldevex.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.activities.MapActivity;
import com.aldevex.models.DeepLink;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * A tutorial link handed to the running map screen shows the tutorial page until Done.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest
{
    @Rule
    public StubServerRule stub = new StubServerRule();

    @After
    public void closeScreens()
    {
        Screens.closeAll();
    }

    @Test
    public void tutorialLinkShowsTheTutorialPage() throws Exception
    {
        ActivityController<MapActivity> map = Screens.openMap();
        // newIntent delivers the intent to the existing activity instead of opening another; the
        // idle lets its handling and the dialog display run.
        map.newIntent(linkIntent("aldevex://tutorial"));
        Screens.idle();

        Dialog tutorial = ShadowDialog.getLatestDialog();
        WebView page = (WebView) tutorial.findViewById(R.id.web_view);
        assertEquals("http://127.0.0.1:8089/info/tutorial", shadowOf(page).getLastLoadedUrl());
        tutorial.findViewById(R.id.btn_tutorial_done).performClick();
        Screens.idle();
        assertFalse(tutorial.isShowing());
    }

    /** The intent a notification hands the map screen, with the link. */
    private static Intent linkIntent(String link)
    {
        Application app = RuntimeEnvironment.getApplication();
        // The link travels as a DeepLink parcel under the chatDeepLink extra key.
        return new Intent(app, MapActivity.class).putExtra("chatDeepLink", new DeepLink(Uri.parse(link)));
    }
}
