/*
 * Drives the Share the App flow end to end: share() opens the map screen, taps the drawer entry,
 * presses the dialog's post-online button and waits for the chooser intent the app starts. The
 * tests then read the share intents packed in that chooser. The second test first registers
 * share-capable apps with target(), so the chooser carries one intent per app, then stops the
 * server to see the text the app falls back to.
 */
package com.aldevex.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Parcelable;

import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.activities.MapActivity;
import com.aldevex.views.ContactMenuOption;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Share the App from the drawer menu offers the server's share text and link to the apps that
 * can send it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareAppTest
{
    /**
     * The link the server's share text ends with; the expected texts below append it after a space
     * or a colon.
     */
    private static final String LINK = "http://127.0.0.1:8089/app";

    @Rule
    public StubServerRule stub = new StubServerRule();

    @After
    public void closeScreens()
    {
        Screens.closeAll();
    }

    @Test
    public void serverTextAndLinkAreShared() throws Exception
    {
        // With no share app registered, the single intent inside the chooser carries the server's
        // general share text.
        Intent chooser = share();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Search homes for sale near you with this app: " + LINK, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void eachAppGetsItsTextAndAFailedLoadSharesTheAppMessage() throws Exception
    {
        target("com.twitter.android", "text/plain");
        target("com.example.mail", "text/plain", "text/html");
        Intent chooser = share();
        Intent last = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // With two registered targets, one intent is the chooser's main EXTRA_INTENT and the other
        // its sole initial intent; which app gets which slot is not fixed, so the next two lines
        // pick them apart by package.
        assertEquals(1, others.length);
        Intent twitter = "com.twitter.android".equals(last.getPackage()) ? last : (Intent) others[0];
        Intent mail = twitter == last ? (Intent) others[0] : last;
        assertEquals("Looking for a home? Try this app " + LINK, twitter.getStringExtra(Intent.EXTRA_TEXT));
        // The mail target also accepts text/html, so it gets the HTML type, a subject, and a text
        // without the link.
        assertEquals("text/html", mail.getType());
        assertEquals("A home search app", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Search homes for sale near you with this app.", mail.getStringExtra(Intent.EXTRA_TEXT));

        // With the server stopped the share text cannot be loaded, so the app's own message is
        // shared; it is read with getCharSequenceExtra and converted to a String for the
        // comparison.
        stub.server.stop();
        Intent fallback = share().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Search homes for sale with the Demo Realty app: " + LINK,
                fallback.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    }

    /** Taps Share the App, then the button that shares it online; returns the chooser shown. */
    private static Intent share() throws Exception
    {
        MapActivity activity = Screens.openMap().get();
        Screens.tapMenu(activity, ContactMenuOption.ShareApp);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_post_online).performClick();
        Intent[] started = new Intent[1];
        // nextStarted pops one started intent per call, so any non-chooser intent started first is
        // dropped while waiting; the one-element array carries the match out of the lambda.
        assertTrue(Screens.waitFor(() -> (started[0] = Screens.nextStarted()) != null
                && Intent.ACTION_CHOOSER.equals(started[0].getAction())));
        assertNotNull(started[0].getParcelableExtra(Intent.EXTRA_INTENT));
        return started[0];
    }

    /** An installed app whose share screen takes the given types. */
    private static void target(String packageName, String... types) throws Exception
    {
        ComponentName component = new ComponentName(packageName, packageName + ".ShareActivity");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Registering the activity as exported, with an ACTION_SEND filter for each given MIME
        // type, makes it a share target the package manager can resolve.
        ActivityInfo activity = packages.addActivityIfNotPresent(component);
        activity.exported = true;
        packages.addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        for (String type : types)
        {
            filter.addDataType(type);
        }
        packages.addIntentFilterForActivity(component, filter);
    }
}
