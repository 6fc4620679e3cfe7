/*
 * Each test drives the running application that StartupTestCase supplies, together with its event
 * recorder and its map screens, and then checks something the app leaves behind. That can be files
 * in the files directory, cookies in the default CookieHandler, dialogs Robolectric recorded as
 * shown, recorded events, or values in the app preferences and AppConfig. Background work is
 * awaited through Startup.waitFor, given a description and a condition. Where a dialog is checked,
 * the map screen is opened before the started service runs, so there is a screen to show it.
 */
package com.aldevex.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.aldevex.BaseApplication;
import com.aldevex.activities.MapActivity;
import com.aldevex.config.AppConfig;
import com.aldevex.events.ErrorEvent;
import com.aldevex.events.EventBusManager;
import com.aldevex.events.ServerMessageEvent;
import com.aldevex.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.net.CookieHandler;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;

/**
 * The rules the start rests on: the search configuration's throttle, the one-time cookie reset,
 * a second event bus registration, the startup's failure and server message paths, the build type
 * that decides whether analytics are sent, and an MLS switch taking effect at the next start. The
 * app's classes run on Robolectric's clock (instrumentedPackages), so a test can let time pass.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.aldevex")
public class StartupRulesTest extends StartupTestCase
{
    /**
     * The first fetch of search1 is at 0 s. A second request at 10 s must download nothing.
     * search2, requested with true as the second argument, must download at once. The last request
     * comes at 26 s, which is 16 s after the refused request and past 15 s from both, so search1
     * must be downloaded again.
     */
    @Test
    public void searchConfigurationIsFetchedAgainOnlyAfterFifteenSecondsOrOnAChange() throws Exception
    {
        final File search1 = new File(app.getFilesDir(), "search1.xml");
        final File search2 = new File(app.getFilesDir(), "search2.xml");
        app.processSearchConfiguration("search1", false);
        Startup.waitFor("search1.xml", search1::exists);
        // Deleting the file lets a later exists() show a fresh download; if delete failed, the old
        // file would make every later check meaningless.
        assertTrue(search1.delete());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        app.processSearchConfiguration("search1", false);
        // A changed context is fetched at once; the downloads run one after another, so a fetch of
        // search1 asked for above would be done by now.
        app.processSearchConfiguration("search2", true);
        Startup.waitFor("search2.xml", search2::exists);
        // Because downloads run in sequence, search2 existing means a search1 fetch queued before
        // it would already have written its file, so its absence means no fetch was made.
        assertFalse("fetched again within 15 s", search1.exists());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
        app.processSearchConfiguration("search1", false);
        Startup.waitFor("search1.xml after 15 s", search1::exists);
    }

    /**
     * A restart with the preferences as they stand keeps the cookie. A restart with
     * "forceCookieReset" removed clears it and stores 1. A cookie set after that survives the next
     * restart, so the reset happens once per missing flag.
     */
    @Test
    public void cookiesAreResetOnceAfterAnUpdate() throws Exception
    {
        URI server = URI.create("http://127.0.0.1:8089/");
        setCookie(server, "PHPSESSID=s1; Path=/");
        Startup.startAgain(app);
        assertEquals("PHPSESSID=s1", cookies(server));

        // an install from before the reset flag
        BaseApplication.getAppPrefs().edit().remove("forceCookieReset").commit();
        Startup.startAgain(app);
        assertNull(cookies(server));
        // getInt defaults to 0 here, so a reset that never wrote the flag fails this check just as
        // a wrong value would.
        assertEquals(1, BaseApplication.getAppPrefs().getInt("forceCookieReset", 0));

        setCookie(server, "PHPSESSID=s2; Path=/");
        Startup.startAgain(app);
        // s2 survives because the flag now holds 1, so this restart does no reset.
        assertEquals("PHPSESSID=s2", cookies(server));
    }

    /**
     * The sticky error is posted while the screen is paused, and the screen is asked to register a
     * second time. After it resumes, exactly one dialog may carry the message, and the sticky
     * event must be gone.
     */
    @Test
    public void mapScreenRegisteredTwiceGetsAStickyErrorOnce() throws Exception
    {
        ActivityController<MapActivity> map = openMap();
        map.pause();
        EventBusManager.postSticky(new ErrorEvent(5, "Property Update Error", "The update failed."));
        // as onActivityResult does before onResume
        EventBusManager.registerIfNeeded(map.get());
        map.resume();
        // The dialog is shown from work posted to the main looper; idle runs that work so the
        // shown dialogs are complete before they are counted.
        shadowOf(Looper.getMainLooper()).idle();

        int shown = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Matching is by message text, not by dialog object, so two separate dialogs with the
            // same text count as 2; String.valueOf turns a null message into "null", which never
            // matches.
            if (dialog instanceof AlertDialog
                    && "The update failed.".equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                shown++;
            }
        }
        assertEquals(1, shown);
        // If the sticky event were left on the bus, a later sticky registration would be handed
        // the same error again.
        assertNull(EventBus.getDefault().getStickyEvent(ErrorEvent.class));
    }

    @Test
    public void serverDownAtStartupPostsErrorAndStops() throws Exception
    {
        openMap();
        stub.server.stop();
        Startup.runStartedService(app);
        Startup.waitFor("an ErrorEvent", () -> !events.of(ErrorEvent.class).isEmpty());

        assertEquals(6, events.of(ErrorEvent.class).get(0).getTask());
        assertFalse(events.hasProgress(0));
        assertFalse(events.hasProgress(2));
    }

    /** The startup stops at a server message; the map screen shows it, and either button lets the startup go on. */
    @Test
    public void unsupportedVersionGetsTheServerMessageAndStartupGoesOnAfterIt() throws Exception
    {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        ActivityController<MapActivity> map = openMap();
        Startup.runStartedService(app);
        Startup.waitFor("the server message", () -> shownDialog("Update required") != null);

        AlertDialog dialog = shownDialog("Update required");
        // While the message is up, the startup must not have gone on: no progress 0 and no
        // "currentInterestRate" in the preferences. The message must have come as exactly one
        // event, and none of it may be left sticky.
        assertEquals(1, events.of(ServerMessageEvent.class).size());
        assertFalse(events.hasProgress(0));
        assertFalse(BaseApplication.getAppPrefs().contains("currentInterestRate"));
        assertNull(EventBus.getDefault().getStickyEvent(ServerMessageEvent.class));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(map.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1:8089/app", opened.getDataString());
        // peekNextStartedService leaves the intent queued, so runStartedService below can still
        // run it; the extra marks that the user has seen the message.
        assertTrue(shadowOf(app).peekNextStartedService().getBooleanExtra("userHasSeenServerMessage", false));
        Startup.runStartedService(app);
        Startup.waitFor("the end of startup", () -> events.hasProgress(2));
        // Progress 0 appears only now, after the button, which shows that the startup resumed from
        // the beginning rather than stopping for good.
        assertTrue(events.hasProgress(0));
    }

    /**
     * Returns the first AlertDialog that Robolectric recorded as shown, is still showing and has
     * this exact title, or null when none does. Dismissed dialogs are skipped here, unlike in the
     * count in the sticky-error test.
     */
    private static AlertDialog shownDialog(String title)
    {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void developmentBuildSendsNoAnalytics() throws Exception
    {
        ActivityController<MapActivity> map = openMap();
        map.pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        map.restart().start().resume();
        // a launch event would have reached the stand-in while the startup sequence ran
        Startup.runStartedService(app);
        Startup.waitFor("the end of startup", () -> events.hasProgress(2));

        assertTrue(Startup.standInRecords(stub, "chatEvents").isEmpty());
    }

    @Test
    public void switchedMlsIsFetchedAtStartupAndAppliedAtTheNextStart() throws Exception
    {
        // The source is chosen before the screen opens and the startup runs. The market number
        // must read 3 both after that startup and after a restart.
        AppPreferences.getInstance().setSelectedSourceId(3);
        openMap();
        Startup.runStartedService(app);
        Startup.waitFor("the end of startup", () -> events.hasProgress(2));
        assertEquals(3, AppConfig.getInstance().getInt("mraMarketNumber"));

        Startup.startAgain(app);
        assertEquals(3, AppConfig.getInstance().getInt("mraMarketNumber"));
    }

    /**
     * CookieHandler.getDefault() is null when no handler is installed, so this helper and
     * cookies() depend on the app having installed one.
     */
    private static void setCookie(URI uri, String cookie) throws Exception
    {
        Map<String, List<String>> headers = Collections.singletonMap("Set-Cookie", Collections.singletonList(cookie));
        CookieHandler.getDefault().put(uri, headers);
    }

    /**
     * The handler is asked with no request headers. The result is null when its answer has no
     * "Cookie" entry, and otherwise only the first value of that list.
     */
    private static String cookies(URI uri) throws Exception
    {
        List<String> cookie = CookieHandler.getDefault()
                .get(uri, Collections.<String, List<String>>emptyMap()).get("Cookie");
        return cookie == null ? null : cookie.get(0);
    }
}
