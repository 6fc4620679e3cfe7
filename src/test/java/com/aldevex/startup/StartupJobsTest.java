package com.aldevex.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.aldevex.BaseApplication;
import com.aldevex.activities.MapActivity;
import com.aldevex.chat.push.PushPreferences;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AgentEvent;
import com.aldevex.events.ErrorEvent;
import com.aldevex.events.MapEvent;
import com.aldevex.events.ServerMessageEvent;
import com.aldevex.fragments.CriteriaFragment;
import com.aldevex.search.CoordinateRegion;
import com.aldevex.search.RangeValue;
import com.aldevex.util.SyncManager;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app's start, its startup sequence, the search configuration and analytics,
 * each from the Application Robolectric creates from the manifest and the launcher activity,
 * against the server stand-in. The app's classes run on Robolectric's clock (instrumentedPackages),
 * so a test can let time pass.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.aldevex")
public class StartupJobsTest extends StartupTestCase
{
    /**
     * The app starts Flurry; its next start loads the brand, brings back the filters and map
     * area, and looks up the advertising id.
     */
    @Test
    public void nextStartRestoresCriteriaAndRegionAndStartsTheSdks() throws Exception
    {
        ActivityController<MapActivity> map = openMap();
        Startup.waitFor("Flurry's session", FlurryAgent::isSessionActive);
        CriteriaFragment filters = (CriteriaFragment) map.get().getFragmentManager()
                .findFragmentByTag(CriteriaFragment.class.getSimpleName());
        filters.getCriteria().setRange("price", new RangeValue(250000, 600000));
        map.pause().stop();
        CoordinateRegion shown = BaseApplication.getMapRegion();
        assertNotNull("the map screen kept no region", shown);

        AdvertisingIdClient.setAdvertisingId("0a-", false);
        final BaseApplication next = Startup.startAgain(app);

        assertEquals("Demo Realty", AppConfig.getInstance().getString("AgencyName"));
        RangeValue price = next.getFilterCriteria().getRange("price");
        assertNotNull("the price filter was not restored", price);
        assertEquals(250000, price.getMinValue(), 0);
        assertEquals(600000, price.getMaxValue(), 0);
        CoordinateRegion restored = BaseApplication.getMapRegion();
        assertNotNull("the map region was not restored", restored);
        assertEquals(shown.getMinLatitude(), restored.getMinLatitude(), 0);
        assertEquals(shown.getMaxLongitude(), restored.getMaxLongitude(), 0);
        assertNotNull(BaseApplication.getGoogleAnalyticsTracker());
        // The advertising id is kept shifted: '0' -> '_', 'a' -> '2', '-' -> '\'.
        Startup.waitFor("the advertising id", () -> "_2\\".equals(BaseApplication.getAdvertisingId()));
    }

    /** The StartupService the launcher starts logs the saved user in and loads everything the app needs. */
    @Test
    public void startupServiceRunsTheWholeSequence() throws Exception
    {
        SharedPreferences prefs = app.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
        prefs.edit().putString("username", "casey.morgan@example.com").putString("password", "harbor5").commit();

        openMap();
        Startup.runStartedService(app);
        Startup.waitFor("the end of startup", () -> events.hasProgress(2) || !events.of(ErrorEvent.class).isEmpty());

        assertTrue(events.of(ErrorEvent.class).isEmpty());
        assertTrue(events.of(ServerMessageEvent.class).isEmpty());
        assertTrue(events.hasProgress(0));
        // saved-user login, which brands the app with the user's agent
        assertTrue(prefs.getBoolean("loggedIn", false));
        assertEquals("Casey Morgan", prefs.getString("fullName", null));
        assertEquals("A102", prefs.getString("agentId", null));
        // the search configuration, downloaded and applied
        File context = new File(app.getFilesDir(), "search0.xml");
        assertTrue(context.exists());
        String region = AppConfig.getInstance().getString("mraMarketDefaultRegion");
        assertTrue(region, new String(Files.readAllBytes(context.toPath()), StandardCharsets.UTF_8).contains(region));
        // MLS names synced, property database loaded
        assertEquals("High Desert MLS", SyncManager.getInstance().getDefaultMlsName());
        assertTrue(BaseApplication.getPropertyDb().isOpen());
        // agent selected
        assertEquals("A102", prefs.getString("selectedAgentId", null));
        List<AgentEvent> agentEvents = events.of(AgentEvent.class);
        assertEquals(1, agentEvents.size());
        assertEquals(AgentEvent.Type.SELECTED, agentEvents.get(0).getType());
        // mortgage rate stored, push token registered with the chat server
        assertTrue(prefs.contains("currentInterestRate"));
        assertTrue(PushPreferences.isTokenSentToServer());
        assertFalse(Startup.standInRecords(stub, "chatPushes").isEmpty());
    }

    /** A changed search context is downloaded, applied, saved, resets the filters and is announced. */
    @Test
    public void changedSearchContextIsAppliedSavedAndAnnounced() throws Exception
    {
        openMap();
        app.getFilterCriteria().setRange("price", new RangeValue(250000, 600000));

        // as the agent roster does when the app takes an agent's search context
        app.processSearchConfiguration("search2", true);
        Startup.waitFor("MapEvent", () -> !events.of(MapEvent.class).isEmpty());

        MapEvent announced = events.of(MapEvent.class).get(0);
        assertEquals("search2", announced.getSearchKey());
        assertTrue(announced.hasChanged());
        assertTrue(new File(app.getFilesDir(), "search2.xml").exists());
        assertEquals(2, AppConfig.getInstance().getInt("mraMarketNumber"));
        assertEquals("search2", BaseApplication.getAppPrefs().getString("searchContext", null));
        assertFalse(app.getFilterCriteria().hasRange("price"));
    }

    /** Coming back to the app after a while logs a launch, which a QA build sends to the chat analytics. */
    @Test
    public void appLaunchReachesTheAnalyticsOfAQaBuild() throws Exception
    {
        Startup.makeQaBuild(app);
        ActivityController<MapActivity> map = openMap();
        map.pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        map.restart().start().resume();

        Startup.waitFor("the launch event at the stand-in", () -> launches().size() > 0);
    }

    private List<Object> launches() throws Exception
    {
        List<Object> launches = new ArrayList<Object>();
        for (Object event : Startup.standInRecords(stub, "chatEvents")) {
            if ("session > app launch".equals(((Map<?, ?>) event).get("event"))) {
                launches.add(event);
            }
        }
        return launches;
    }
}
